/*
 * Wraps the Play billing service's bind, inventory, buy and consume calls behind listener
 * callbacks. startSetup must run first: its connection fills service and setupDone, which the
 * other methods read. queryInventoryAsync and consumeAsync call the service on a new thread and
 * post their listener onto the main looper through handler. launchPurchaseFlow opens the Play buy
 * screen and stores the listener and request code; handleActivityResult later matches the
 * activity's result against them and clears them. instance() keeps one helper and builds a new one
 * whenever the main activity changes.
 */
package com.belratix.base.util.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.belratix.base.Storm8MainActivity;

import java.util.ArrayList;

import org.json.JSONException;

// Google Play in-app billing (API version 3) for the activity: one helper for the running
// activity, which binds the Play Store's billing service, lists the owned purchases, buys and
// consumes. Signatures are not checked here: the activity sends them to the game server.
public class IabHelper {
    /**
     * Response codes this class produces or tests for; IabResult counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Keys of the bundles and result intents that the billing service hands back.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Sent with every service call.
     */
    public static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static IabHelper instance;

    /**
     * Compares by identity with the current main activity, so a recreated activity gets a fresh
     * helper with no bound service and setupDone false, and startSetup has to run again for it.
     */
    public static IabHelper instance() {
        Storm8MainActivity activity = Storm8MainActivity.instance();
        if (instance == null || instance.context != activity) {
            instance = new IabHelper(activity);
        }
        return instance;
    }

    private Context context;
    private String packageName;
    /**
     * Bound to the main looper so results computed on the background threads reach listeners on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and set back to null on disconnect.
     */
    private IInAppBillingService service;
    /**
     * True only after isBillingSupported answered 0; launchPurchaseFlow refuses to buy without it.
     */
    private boolean setupDone = false;
    /**
     * The pending purchase: set by launchPurchaseFlow, then read and cleared by
     * handleActivityResult, so only one purchase is tracked at a time.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    private IabHelper(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }

    /**
     * The listener is called from onServiceConnected, each time the service connects, or right
     * away when bindService returns false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            // Clearing setupDone makes launchPurchaseFlow report billing unavailable until the
            // service connects again.
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                setupDone = false;
            }

            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // Stays 3 (unavailable) when asInterface gives back null.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                // For example, a response of 3 leaves setupDone false, and the listener gets an
                // IabResult whose isFailure() is true.
                setupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response));
            }
        };

        // setPackage limits the bind to the Play Store package; Android refuses to bind implicit
        // service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind fails, no connection callback will ever come, so the failure is reported
        // here.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Pages through getPurchases: a null token asks for the first page, and each reply may carry a
     * token for the next one, until it is null or empty. A non-zero response stops the loop, and
     * the listener gets that code along with the purchases gathered so far.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                int response = BILLING_RESPONSE_RESULT_OK;
                try {
                    String continuationToken = null;
                    do {
                        Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP,
                            continuationToken);
                        response = owned.getInt(RESPONSE_CODE);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            break;
                        }
                        ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The data and signature lists are paired by index.
                        for (int i = 0; i < data.size(); i++) {
                            inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                        }
                        continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                    } while (continuationToken != null && continuationToken.length() > 0);
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                } catch (JSONException e) {
                    // A purchase string that is not valid JSON fails the Purchase constructor and
                    // turns the whole query into an error.
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                final IabResult result = new IabResult(response);
                // Runs the listener on the main thread, after the background thread is done.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Only with setupDone does it ask for a buy intent, with an empty developer payload. On 0 it
     * starts the Play screen and returns, and the listener hears back later through
     * handleActivityResult. In every other case the listener is called at once with the code and a
     * null purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
        OnIabPurchaseFinishedListener listener) {
        int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        try {
            if (setupDone) {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku,
                    ITEM_TYPE_INAPP, "");
                response = buyIntentBundle.getInt(RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    // Stored before the screen starts, so that handleActivityResult can recognise
                    // the result it returns.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    // The activity has to pass its onActivityResult on to handleActivityResult, or
                    // the listener is never called.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (RemoteException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        } catch (IntentSender.SendIntentException e) {
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        // Also drops any earlier pending listener.
        purchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    /**
     * Returns false when the result does not belong to the pending purchase, so the caller can
     * handle it itself. Otherwise it calls the listener exactly once and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // Cleared before the callback, so a second result with the same request code returns
        // false.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as 0. Success needs RESULT_OK, a data intent and
        // the purchase data.
        if (resultCode == Activity.RESULT_OK && data != null &&
            data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) == BILLING_RESPONSE_RESULT_OK &&
            data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA) != null)
        {
            try {
                Purchase purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                    data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
                return true;
            } catch (JSONException e) {
                // reported as a failure below
            }
        }
        // Every other case is reported as error 6 with a null purchase, including a user cancel
        // (RESULT_CANCELED).
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR), null);
        return true;
    }

    /**
     * Consumes on a new thread. The listener is optional: with null, the result is dropped.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // The token is the purchase JSON's purchaseToken, or an empty string when the
                    // JSON has none.
                    response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                } catch (RemoteException e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                final IabResult result = new IabResult(response);
                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        }).start();
    }
}
