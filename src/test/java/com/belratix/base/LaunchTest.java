/*
 * Checks the login request that GameActivity makes on launch. It covers the aindex.php URL built
 * from device ids, the cleared session cookie and the splash started for a result. It also covers
 * the points-page login when meta-data sets point_package_value, and the failure dialog when no
 * device id can be found.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.belratix.game.GameActivity;
import com.belratix.game.R;
import com.belratix.game.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// Launch and log in
public class LaunchTest extends GameHarness {

    private static String loginUrl(GameActivity activity) {
        // Reads the layout's web view, not the harness's, because the login is loaded during
        // onCreate, before launch swaps the views.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void logsInWithTheDeviceAndStartsTheSplash() {
        // A stale session cookie, to show that launch resets st to empty.
        CookieManager.getInstance().setCookie("localhost", "st=old");
        launch();
        String url = loginUrl(activity);
        // With the Android id set, asid and udid both carry "abc" and adid is empty.
        assertTrue(url, url.startsWith("http://localhost/aindex.php?version=1.0&asid=abc&adid=&udid=abc"
            + "&pf=15b1671b18957a2ef7c8fffab954ca4a&model="));
        assertTrue(url, url.contains("&sn=Android&sv=15&source=google&ts="));
        assertEquals("st=", CookieManager.getInstance().getCookie("localhost"));
        assertEquals(SplashActivity.class.getName(),
            shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pointPackageLogsInThroughThePointsPage() {
        // Added before launch so that onCreate sees it.
        metaData().putInt("point_package_value", 5);
        launch();
        String url = loginUrl(activity);
        assertTrue(url, url.startsWith("http://localhost/apoints.php?fpts=5&version=1.0&asid=abc"));
        assertTrue(url, url.contains("&pf=7201f824f98c18af8cea0139a31bc2a6&"));
    }

    @Test
    public void deviceIdStandsInForAMissingAndroidIdElseTheLoginFails() {
        TelephonyManager telephony = (TelephonyManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With no Android id, the telephony device id fills asid, adid and udid.
        setAndroidId(null);
        shadowOf(telephony).setDeviceId("dev1");
        String url = loginUrl(launch());
        assertTrue(url, url.contains("?version=1.0&asid=dev1&adid=dev1&udid=dev1&pf=950554f8b46916e47926ada960fa62cb&"));

        // With neither id, no URL is loaded, a failure dialog appears, and its positive button
        // finishes the activity.
        shadowOf(telephony).setDeviceId(null);
        launch();
        assertNull(loginUrl(activity));
        assertEquals("Failure To Connect", title(latestDialog()));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
