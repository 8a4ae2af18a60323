/*
 * Gives the Robolectric tests a shared base. The @Before resets static device state that tests
 * change: the Android id, the push token and the Amazon paid answer. launch swaps in
 * RecordingWebView between create and start. The helpers drain the main looper, wait for billing
 * threads, and read dialogs and loaded URLs.
 */
package com.belratix.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.belratix.game.GameActivity;
import com.google.android.c2dm.C2DMBaseReceiver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts GameActivity as Android does, giving it after onCreate a web view of the test's own that
// records posts and reports its page as loaded (Robolectric's web view does neither).
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    protected GameActivity activity;
    protected RecordingWebView webView;

    /**
     * Keeps every loaded URL and the latest post, and reports whatever progress the test sets.
     */
    static class RecordingWebView extends WebView {
        List<String> loaded = new ArrayList<String>();
        String postedUrl;
        byte[] postedData;
        /**
         * 100 makes each page look finished; PageLoadingTest sets 50 to keep a page loading.
         */
        int progress = 100;

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
            // Still calls super, so the shadow's getLastLoadedUrl sees the URL too.
            super.loadUrl(url);
        }

        @Override
        public void postUrl(String url, byte[] data) {
            postedUrl = url;
            // Records the post without calling super, so nothing is actually posted.
            postedData = data;
        }

        @Override
        public int getProgress() {
            return progress;
        }
    }

    @Before
    public void device() {
        // "abc" shows up as asid and udid in the expected login URLs.
        setAndroidId("abc");
        C2DMBaseReceiver.deviceToken = null;
        PurchasingManager.answerPaid(null);
    }

    protected static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
            Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Meta-data that the activity reads; tests must change it before launch.
     */
    protected static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData;
    }

    protected GameActivity launch() {
        return launch(GameActivity.class);
    }

    protected GameActivity launch(Class<? extends GameActivity> game) {
        // Loads made during onCreate reach the layout's web view; later ones reach the recording
        // view.
        ActivityController<? extends GameActivity> controller = Robolectric.buildActivity(game).create();
        activity = controller.get();
        webView = new RecordingWebView(activity);
        activity.webView = webView;
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    protected static void idle() {
        // Runs the main-looper tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for the billing helper's own threads, which answer on the main looper
    protected static void settle() throws InterruptedException {
        // 30 rounds of 25 ms give about 750 ms of real time; a billing thread slower than that
        // makes the test fail.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    protected String lastUrl() {
        // Idles first so that posted loads have run.
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        // Idles so that work posted by the click runs before the test checks.
        idle();
    }

    protected static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
