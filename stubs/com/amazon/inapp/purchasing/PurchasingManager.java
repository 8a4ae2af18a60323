/*
 * Stand-in for Amazon's in-app purchasing SDK. There is no Appstore here: the SDK reports itself
 * available in sandbox mode, and every purchase request is answered FAILED, with no receipt
 * (unpaid). Only a test's own call to answerPaid makes it answer SUCCESSFUL.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {
    private static BasePurchasingObserver observer;
    private static String paidUserId;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                purchasingObserver.onSdkAvailable(true);
            }
        });
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        final PurchaseResponse response = paidUserId == null
            ? new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED, null)
            : new PurchaseResponse(requestId, paidUserId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                new Receipt(sku, UUID.randomUUID().toString()));
        final BasePurchasingObserver answered = observer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                answered.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    // For tests only: purchases answer paid for this user, or unpaid again with null.
    public static void answerPaid(String userId) {
        paidUserId = userId;
    }
}
