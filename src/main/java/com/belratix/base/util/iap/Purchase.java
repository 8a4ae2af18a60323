package com.belratix.base.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Google Play signed it. The signature is checked by the game server, not here.
public class Purchase {
    private String originalJson;
    private String signature;
    private String orderId;
    private String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject o = new JSONObject(originalJson);
        orderId = o.optString("orderId");
        token = o.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
