/*
 * Covers both store paths through the activity. With Google Play, each owned purchase and each new
 * one is sent to android_market.php and then consumed. With Amazon, a purchase URL goes out only
 * once the paid answer names a user. Billing is a fake service that Robolectric hands back when
 * the activity binds the Play Store, and settle waits for IabHelper's threads.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.belratix.base.util.iap.IabHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// Google Play and Amazon purchases
public class PurchaseTest extends GameHarness {

    private static String json(String orderId, String token) {
        // Purchase JSON for product gems60; Purchase reads its orderId and purchaseToken.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"gems60\",\"purchaseToken\":\"" + token + "\"}";
    }

    // Google Play's part: owns one purchase on each of two pages of the inventory
    static class Billing extends IInAppBillingService.Stub {
        /**
         * Tokens in the order the consume threads reach the service.
         */
        List<String> consumed = new ArrayList<String>();
        String boughtSku;

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // 0 makes setup succeed.
            return 0;
        }

        /**
         * A real PendingIntent lets Robolectric record the intent-sender request. The bundle has
         * no RESPONSE_CODE, and getInt reads a missing key as 0, which means OK.
         */
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            boughtSku = sku;
            Bundle bundle = new Bundle();
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // A null token gets page 1 plus the continuation "page2"; page 2 has no token, which
            // ends IabHelper's loop after two pages.
            String n = continuationToken == null ? "1" : "2";
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(json("o" + n, "t" + n))));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("s" + n)));
            if (continuationToken == null) {
                bundle.putString("INAPP_CONTINUATION_TOKEN", "page2");
            }
            return bundle;
        }

        /**
         * Synchronized because each consumeAsync call runs on its own thread.
         */
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    private static void sentToServer(String url, String orderId, String token, String signature) {
        // Expects the order id, the URL-encoded JSON and the raw signature, followed by ts.
        assertTrue(url, url.startsWith("http://localhost/android_market.php?&id=" + orderId + "&data="
            + URLEncoder.encode(json(orderId, token)) + "&signature=" + signature + "&ts="));
    }

    private Billing billing() {
        Billing billing = new Billing();
        // Registers the fake so that binding the Play Store service hands back its binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    @Test
    public void ownedAndBoughtPurchasesGoToTheServerAndAreConsumed() throws InterruptedException {
        Billing billing = billing();
        launch();
        settle();
        // Both owned purchases are sent, in page order, and nothing else is loaded.
        assertEquals(2, webView.loaded.size());
        sentToServer(webView.loaded.get(0), "o1", "t1", "s1");
        sentToServer(webView.loaded.get(1), "o2", "t2", "s2");

        // Returns false once the Play purchase screen has started.
        assertFalse(activity.iapCallback("gems60"));
        assertEquals("gems60", billing.boughtSku);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", json("o3", "t3")).putExtra("INAPP_DATA_SIGNATURE", "s3");
        // Plays back Play's answer under the request code that the activity used.
        shadowOf(activity).callOnActivityResult(
            shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
        settle();
        sentToServer(lastUrl(), "o3", "t3", "s3");
        // Every purchase that was sent has also been consumed: the two owned ones first, then the
        // new one.
        assertEquals(Arrays.asList("t1", "t2", "t3"), billing.consumed);
    }

    @Test
    public void withoutBillingServiceNothingIsBought() throws InterruptedException {
        // With no fake bound, setup fails: nothing is sent and no buy screen opens.
        launch();
        settle();
        activity.iapCallback("gems60");
        settle();
        assertTrue(webView.loaded.isEmpty());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void cancelledOrForeignResultsLoadNothing() throws InterruptedException {
        Billing billing = billing();
        launch();
        settle();
        webView.loaded.clear();
        activity.iapCallback("gems60");
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // A foreign request code is not handled, and the purchase stays pending.
        assertFalse(IabHelper.instance().handleActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent()));
        // A cancel is reported as an error, and nothing is loaded for it.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        settle();
        assertTrue(webView.loaded.isEmpty());
        // The pending purchase was cleared by the cancel, so the same code is not handled again.
        assertFalse(IabHelper.instance().handleActivityResult(requestCode, Activity.RESULT_OK, new Intent()));
        // Only the two owned purchases were consumed.
        assertEquals(Arrays.asList("t1", "t2"), billing.consumed);
    }

    @Test
    public void amazonPurchasesAreSentOnlyWhenPaid() {
        // Selects the Amazon store path for this launch.
        metaData().putString("market_source", "amazon");
        launch();
        idle();
        activity.iapCallback("gems60");
        idle();
        // Before any paid answer, a purchase request loads nothing.
        assertTrue(webView.loaded.isEmpty());

        PurchasingManager.answerPaid("user1");
        // buyItem returns false and still loads nothing; only iapCallback sends the
        // amazon_market.php URL with the user id.
        assertFalse(activity.buyItem("gems60", 2));
        idle();
        assertTrue(webView.loaded.isEmpty());
        activity.iapCallback("gems60");
        assertTrue(lastUrl(), lastUrl().startsWith("http://localhost/amazon_market.php?amazonid=user1&token="));
        assertTrue(lastUrl(), lastUrl().contains("&sku=gems60&ts="));
    }
}
