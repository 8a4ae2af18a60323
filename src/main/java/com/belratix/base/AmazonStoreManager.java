/*
 * Bridges the in-app purchasing SDK to the main activity. setContext stores the activity and
 * registers one observer with PurchasingManager. The SDK later calls onSdkAvailable, which sets
 * the availability flag from Storm8MainActivity.enableIap. buyItem then starts single-unit
 * purchases, and onPurchaseResponse checks each result before passing user id, token and SKU to
 * the activity. setContext must run first, since until then buyItem returns false and no responses
 * are received.
 */
package com.belratix.base;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

public class AmazonStoreManager {
	private Storm8MainActivity context;
	private AmazonPurchasingObserver observer;
	/**
	 * Starts false and changes only in onSdkAvailable, where it takes the value of enableIap
	 * rather than simply true; isIAPSupported and buyItem both follow it.
	 */
	private boolean sdkAvailable = false;
	
	private class AmazonPurchasingObserver extends BasePurchasingObserver {
	    AmazonPurchasingObserver(Context context) {
	        super(context);
	    }

	    @Override
	    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	    	debugLog("onPurchaseResponse called");
	        if (purchaseResponse == null) {
	        	debugLog("onPurchaseResponse - Failure: purchaseResponse == null");
	            showFailureResponse();
	            return;
	        }
	        
	        PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
	        // Any status other than SUCCESSFUL, including none, ends here with only a log line, so
	        // the activity is never told about failed purchases.
	        if ((status == null) || (status != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)) {
	        	if (status == null) debugLog("onPurchaseResponse - Failure: purchase request status == null");
	        	else debugLog("onPurchaseResponse - Failure: purchase request status != SUCCESSFUL.  Status=" + status.ordinal());
	        	
	            showFailureResponse();
	            return;
	        }
	        
	        Receipt receipt = purchaseResponse.getReceipt();
	        if (receipt == null) {
	        	debugLog("onPurchaseResponse - Failure: receipt == null");
	            showFailureResponse();
	            return;
	        }

	        String amazonUserId = purchaseResponse.getUserId();
	        String purchaseToken = receipt.getPurchaseToken();
	        String sku = receipt.getSku();
	        String requestId = purchaseResponse.getRequestId();
	        
	        // All four values are required; each missing one is logged separately, then the whole
	        // response is dropped.
	        if ((amazonUserId == null) || (purchaseToken == null) || (sku == null) || (requestId == null)) {
	        	if (amazonUserId == null) debugLog("onPurchaseResponse - Failure: amazonUserId == null");
	        	if (purchaseToken == null) debugLog("onPurchaseResponse - Failure: purchaseToken == null");
	        	if (sku == null) debugLog("onPurchaseResponse - Failure: sku == null");
	        	if (requestId == null) debugLog("onPurchaseResponse - Failure: requestId == null");
	        	
	            showFailureResponse();
	            return;
	        }	        
	        processPurchaseResponse(amazonUserId, requestId, purchaseToken, sku, status.ordinal());
	    };

	    @Override
	    public void onSdkAvailable(final boolean isSandboxMode) {
	    	debugLog("Amazon IAP SDK available, isSandbox=" + isSandboxMode);
	    	sdkAvailable = Storm8MainActivity.enableIap;
	    };
	}
	
	public void setContext(Storm8MainActivity context) {
		debugLog("setContext(" + context.toString() + " " + context.hashCode() + ")");
		// Only the first call stores the activity and registers an observer; later calls, even
		// with a different activity, leave the first one in place.
		if (observer == null) {
			this.context = context;
			observer = new AmazonPurchasingObserver(context);
			debugLog("PurchasingManager.registerObserver(" + observer.hashCode() + ")");
			PurchasingManager.registerObserver(observer);
		}
	}
	
	public void resetIAPSupported() {};
	public boolean isIAPSupported() {
		return sdkAvailable;
	}
	
	protected boolean buyItem(String itemId, int quantity) {
		debugLog("buyItem(" + itemId + ", " + quantity + ")");
		// Returns true as soon as the request is issued, not when it completes; the outcome
		// arrives later through onPurchaseResponse. Quantity 2, for example, returns false without
		// contacting the SDK.
		if (quantity == 1 && observer != null && sdkAvailable) {
			debugLog("PurchasingManager.initiatePurchaseRequest(" + itemId + ")");
			// The returned id is only logged and not kept, so responses are not matched back to
			// their request.
			String requestId = PurchasingManager.initiatePurchaseRequest(itemId);
			debugLog("RequestID = " + requestId);
			return true;
		} else {
			return false;
		}
	}
	
    private void showFailureResponse() {
    	debugLog("Amazon IAP Failed");
    }

    private void processPurchaseResponse(String amazonUserId, String requestId, String purchaseToken, String sku, int status) {
    	debugLog(String.format("processPurchaseResponse(amazonUserId=%s, requestId=%s, purchaseToken=%s, sku=%s, status=%d)", 
    			amazonUserId, requestId, purchaseToken, sku, status));
    	debugLog("Dispatching purchase information to server.");
    	// context is non-null here because the observer that leads to this call exists only after
    	// setContext has stored it. requestId and status are not passed on.
    	context.processAmazonMarketTransaction(amazonUserId, purchaseToken, sku);
    }
    
    private void debugLog(String str) {}
}
