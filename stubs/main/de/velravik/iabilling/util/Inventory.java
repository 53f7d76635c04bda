/*
 * Part of the stand-in for the app store billing client (de.velravik.iabilling.util): the products
 * owned and the store listings found by an inventory query.
 */
package de.velravik.iabilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
