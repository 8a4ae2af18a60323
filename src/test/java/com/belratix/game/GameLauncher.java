/*
 * Runs the real GameActivity under Robolectric as a host rather than as a check: there are no
 * assertions. It sets a secure ANDROID_ID, builds the activity through its lifecycle and drains
 * the main looper. It then prints the web view's last URL, every tab label and the title of any
 * dialog still showing. Finally it draws the window's decor view into a bitmap saved as
 * target/screen.png, with native graphics mode giving real pixels.
 */
package com.belratix.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

// Starts the game under Robolectric, its host here: `mvn test -Dtest=GameLauncher`.
// Prints what the player would see and writes the screen to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLauncher {

    @Test
    public void start() throws Exception {
        // The android.id system property, when given, replaces the fixed default, so a run can act
        // as another device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, System.getProperty("android.id", "5a3c9e0d1b2f4e67"));
        // setup takes the activity through create, start, postCreate, resume and visible.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Work posted during startup runs here, before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("URL: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        ViewGroup tabBar = activity.findViewById(R.id.tab_bar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            System.out.println("Tab: " + ((TextView) tabBar.getChildAt(i).findViewById(R.id.tab_button_label)).getText());
        }
        // The latest dialog may be null or already dismissed, hence both checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out during setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, the project root under Maven,
        // and the target folder must already exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
