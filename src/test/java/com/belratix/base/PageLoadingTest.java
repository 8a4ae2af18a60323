/*
 * Checks how the activity signs, routes and shows pages through Storm8WebViewClient, and how
 * intercepted form data gets posted. The helpers split a signed URL at &hash= into the hashed part
 * and the URL-encoded hash. Each test can then recompute the hash with the client's own
 * computeHash and compare.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.CookieManager;

import com.belratix.game.R;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

// Pages through Storm8WebViewClient, and form posts
public class PageLoadingTest extends GameHarness {

    private Storm8WebViewClient client() {
        return (Storm8WebViewClient) activity.webViewClient;
    }

    private static String unsigned(String url) {
        return url.substring(0, url.indexOf("&hash="));
    }

    private static String hash(String url) {
        return url.substring(url.indexOf("&hash=") + "&hash=".length());
    }

    private static double ts(String url) {
        // The index of "ts=" is taken on the full URL but used on the prefix. That works because
        // ts is the last parameter before &hash=, so the rest is the timestamp.
        return Double.parseDouble(unsigned(url).substring(url.indexOf("ts=") + 3));
    }

    @Test
    public void pagesAreSignedWithTheTimeAndTheSessionToken() {
        launch();
        CookieManager.getInstance().setCookie("localhost", "st=token1");
        activity.loadPage("/home.php");
        String url = lastUrl();
        assertTrue(url, url.startsWith("http://localhost/home.php?ts="));
        // Above 1e12 means the time is in milliseconds since the epoch.
        assertTrue(ts(url) > 1e12);
        assertEquals(URLEncoder.encode(client().computeHash(unsigned(url))), hash(url));
        // Changing the session cookie changes the recomputed hash, so the hash covers the st
        // token.
        CookieManager.getInstance().setCookie("localhost", "st=token2");
        assertNotEquals(URLEncoder.encode(client().computeHash(unsigned(url))), hash(url));

        // A path that already has a query gets &ts= appended rather than ?ts=.
        activity.loadPage("/profile.php?next=/home.php");
        url = unsigned(lastUrl());
        assertTrue(url, url.startsWith("http://localhost/profile.php?next=/home.php&ts="));
        // computeHash equals the API hash of the current token, the page name without its slash,
        // the query string and an empty extra part.
        assertEquals(client().calculateNewApiHash("token2", "profile.php", url.substring(url.indexOf('?') + 1), ""),
            client().computeHash(url));

        // The serverTime parameter is stored in preferences, and later ts values follow it rather
        // than the device clock, within a window of 60000.
        activity.loadPage("/index.php?serverTime=1000");
        assertEquals(1000, activity.getPreferences().getInt("serverTime", 0));
        assertTrue(lastUrl(), ts(lastUrl()) >= 1000 && ts(lastUrl()) < 61000);
    }

    @Test
    public void marketStopLoadAndRestartUrlsAreNotLoaded() {
        launch();
        // Takes the splash off the queue so that the next started activity is the market one.
        shadowOf(activity).getNextStartedActivity(); // the splash
        client().shouldOverrideUrlLoading(webView, "market://details?id=com.belratix.game");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.belratix.game", market.getDataString());
        client().shouldOverrideUrlLoading(webView, "http://localhost/home.php?stopLoad=true");
        // A stopLoad URL loads nothing.
        assertTrue(webView.loaded.isEmpty());

        // restartApp loads the login page again.
        client().shouldOverrideUrlLoading(webView, "http://localhost/home.php?restartApp=true");
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/aindex.php?version=1.0&asid=abc&"));
    }

    @Test
    public void backgroundFollowsThePage() {
        launch();
        // Each path with the background it should get; paths without a background of their own get
        // the default.
        Object[][] pages = {
            {"/missions.php", R.drawable.bg_missions}, {"/fight.php", R.drawable.bg_fight},
            {"/equipment.php", R.drawable.bg_equipment}, {"/bank.php", R.drawable.bg_bank},
            {"/hospital.php", R.drawable.bg_hospital}, {"/group.php", R.drawable.bg_default},
            {"/profile.php", R.drawable.bg_default}};
        for (Object[] page : pages) {
            activity.loadPage((String) page[0]);
            idle();
            assertEquals((String) page[0], page[1], shadowOf(webView.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void progressDialogShowsForSlowPagesAndPurchases() throws InterruptedException {
        launch();
        // Keeps the page unfinished so that the loading dialog can appear.
        webView.progress = 50;
        activity.loadPage("/bank.php");
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The dialog only appears after a delay, which 2.6 s of real time covers.
        Thread.sleep(2600);
        idle();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        assertTrue(loading.isShowing());
        // Finishing the page dismisses the dialog.
        client().onPageFinished(webView, lastUrl());
        assertFalse(loading.isShowing());

        // A purchase page shows "Processing..." straight away, with no delay.
        activity.loadPage("/android_market.php?&id=1");
        assertEquals("Processing...", shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void networkErrorOffersRetry() {
        launch();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client().onReceivedError(webView, -2, "host lookup", "http://localhost/home.php");
        assertEquals("Network Problem", title(latestDialog()));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The dialog's retry starts over from the login page.
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/aindex.php?"));
    }

    @Test
    public void formDataIsPostedToTheCurrentPage() {
        launch();
        activity.loadPage("/bank.php");
        String page = lastUrl();
        // Form data goes unchanged to the page already loaded and signed.
        activity.interceptFormData("a=1&b=2");
        idle();
        assertEquals(page, webView.postedUrl);
        assertEquals("a=1&b=2", new String(webView.postedData));

        // a page not signed yet is signed with the form data
        webView.loadUrl("http://localhost/bank.php?x=1");
        activity.interceptFormData("deposit=5 gold");
        idle();
        String posted = webView.postedUrl;
        assertTrue(posted, posted.startsWith("http://localhost/bank.php?x=1&ts="));
        assertEquals(URLEncoder.encode(client().computeHash(unsigned(posted))), hash(posted));
        // Clearing the stored form data changes the recomputed hash, so the hash covers the form
        // data.
        activity.currentFormData = null;
        assertNotEquals(URLEncoder.encode(client().computeHash(unsigned(posted))), hash(posted));
    }
}
