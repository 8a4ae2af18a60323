/*
 * Shows the splash image as its only view and finishes itself after SPLASH_MILLIS; GameActivity
 * starts it for a result, so the game gets control back when it finishes.
 */
package com.belratix.game;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

public class SplashActivity extends Activity {

    public static final long SPLASH_MILLIS = 2000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splash = new ImageView(this);
        splash.setImageResource(R.drawable.splash);
        setContentView(splash);

        // A Handler built on the main thread posts back to it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, SPLASH_MILLIS);
    }
}
