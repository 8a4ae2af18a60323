/*
 * Checks two startup features of the game activity. Launching sends a C2DM register request, and
 * the push service's token is then appended once, as dt, to a later home.php URL. A banner ad sits
 * at the end of the content layout and fills in on a page callback. With the enable_admob metadata
 * flag false, there is no banner at all.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.belratix.game.R;
import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// The push token and the banner
public class PushAndAdsTest extends GameHarness {

    @Test
    public void pushTokenGoesOnceWithTheNextGamePage() {
        launch();
        // The register request is read back as the next service the application started, so it
        // must follow launch; its action and sender extra are pinned.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("push@belratix.com", register.getStringExtra("sender"));

        // the push service's reply
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
            .addCategory("com.belratix.game").putExtra("registration_id", "token 1"));
        // Idling lets the broadcast reach its receiver, so the token is known before any page
        // loads.
        idle();
        activity.loadPage("/bank.php");
        // bank.php carries no token although one is waiting: only home.php takes it.
        assertFalse(lastUrl(), lastUrl().contains("dt="));
        activity.loadPage("/home.php");
        // The space in "token 1" arrives form-encoded as a plus, followed by a ts parameter.
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/home.php?dt=token+1&ts="));
        activity.loadPage("/home.php");
        // A second home.php has no dt, so the token goes out once.
        assertFalse(lastUrl(), lastUrl().contains("dt="));
    }

    @Test
    public void bannerReloadsWithEachPage() {
        launch();
        LinearLayout content = activity.findViewById(R.id.content);
        // The banner is expected as the last child of the content layout.
        AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("", banner.getText().toString());
        activity.urlCallback("http://localhost/register.php");
        idle();
        // The AdView here sets placeholder text in loadAd, so non-empty text means the
        // register.php callback loaded an ad.
        assertTrue(banner.getText().length() > 0);
        // The same register.php callback also hides the tab bar.
        assertEquals(View.GONE, activity.tabBar.getVisibility());
    }

    @Test
    public void noBannerWithoutAdMob() {
        // The flag is changed before launch; afterwards no child of the content layout may be an
        // AdView.
        metaData().putBoolean("enable_admob", false);
        launch();
        LinearLayout content = activity.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            assertFalse(content.getChildAt(i) instanceof AdView);
        }
    }
}
