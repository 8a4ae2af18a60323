package com.belratix.base.util.iap;

// The outcome of a billing call: Google Play's response code.
public class IabResult {
    private int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
