/*
 * Part of the stand-in for the app store billing client (de.velravik.iabilling.util): one purchase,
 * read from the store's purchase JSON.
 */
package de.velravik.iabilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final int purchaseState;
    private final String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseState = o.optInt("purchaseState");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(type " + itemType + "): " + originalJson;
    }
}
