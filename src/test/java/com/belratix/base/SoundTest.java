/*
 * Checks sounds requested in a page's query string: invokeSoundCAF names a raw sound and
 * invokeTapSound plays the tap. One mediaPlayer field holds the sound that is playing and is
 * cleared when it ends.
 */
package com.belratix.base;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

// Sounds named in the page's URL
public class SoundTest extends GameHarness {

    @Test
    public void pagesPlayOneSoundAtATime() {
        // the device's part: the raw sound lasts 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The media info provider must be set before launch so the player sees a 100 ms sound.
        launch();
        activity.loadPage("/fight.php?invokeSoundCAF=tap");
        MediaPlayer playing = activity.mediaPlayer;
        assertNotNull(playing);
        assertTrue(playing.isPlaying());

        activity.loadPage("/home.php?invokeTapSound=true");
        // While a sound plays, a new request keeps the same player rather than starting another.
        assertSame(playing, activity.mediaPlayer);
        // Idling 200 ms runs past the 100 ms sound, so completion clears the field.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(activity.mediaPlayer);

        activity.loadPage("/fight.php?invokeSoundCAF=nosuchsound");
        // An unknown sound name plays nothing and leaves the field null.
        assertNull(activity.mediaPlayer);
        activity.loadPage("/home.php?invokeTapSound=true");
        assertNotNull(activity.mediaPlayer);
    }
}
