/*
 * Stand-in for Amazon's in-app purchasing SDK (a billing service that can't be had here): the
 * observer that PurchasingManager answers, with only the callbacks AmazonStoreManager overrides.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }
}
