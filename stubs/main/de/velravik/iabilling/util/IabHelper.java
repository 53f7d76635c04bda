/*
 * Stand-in for the app store billing client (de.velravik.iabilling.util.IabHelper), whose store
 * service can't be had here. Set-up succeeds; the store lists no products and owns nothing, and a
 * purchase flow ends unpaid. Only a test's own call to recordPurchase makes a product owned.
 * Callbacks come on the main thread, after the call returns, as from the store.
 */
package de.velravik.iabilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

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

    /** Purchases recorded by tests, by SKU. */
    private static final Map<String, Purchase> recordedPurchases = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: makes the store own this purchase from now on.
     */
    public static synchronized void recordPurchase(Purchase purchase) {
        recordedPurchases.put(purchase.getSku(), purchase);
    }

    /**
     * For tests only: the store owns nothing again (a new device; called between tests).
     */
    public static synchronized void forgetPurchases() {
        recordedPurchases.clear();
    }

    private static synchronized Purchase findPurchase(String sku) {
        return recordedPurchases.get(sku);
    }

    public void enableDebugLogging(boolean enable) {
        // nothing to log
    }

    /**
     * Setup is never required here: the other calls run without it, whereas IabHelper throws
     * IllegalStateException from them until setup has finished.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    /**
     * Unlike IabHelper, which reports every owned purchase and uses the SKU list only to fetch
     * details when querySkuDetails is true, this finds only purchases of the listed SKUs, ignores
     * querySkuDetails and throws on a null list.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            Purchase purchase = findPurchase(sku);
            if (purchase != null) {
                inventory.addPurchase(purchase);
            }
        }
        handler.post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        finishPurchase(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        finishPurchase(sku, listener);
    }

    private void finishPurchase(String sku, final OnIabPurchaseFinishedListener listener) {
        final Purchase purchase = findPurchase(sku);
        final IabResult result = purchase != null
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable, " + sku + " not bought");
        handler.post(() -> listener.onIabPurchaseFinished(result, purchase));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        synchronized (IabHelper.class) {
            recordedPurchases.remove(purchase.getSku());
        }
        handler.post(() -> listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())));
    }

    /**
     * No purchase activity is ever started here, so no result is ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
