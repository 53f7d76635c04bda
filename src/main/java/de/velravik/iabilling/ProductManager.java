/*
 * Holds the app's product catalog behind a singleton whose concrete subclass depends on the app
 * version, and keeps purchase state consistent across the catalog. purchase and refund set a
 * product's purchased flag and disable or re-enable products up to its priority. For map products
 * they store the purchased map product with the highest priority as the pending active product in
 * AppSettingsManager. PlayStoreManager drives these calls from billing results, and
 * createProductManager must run before either class is used.
 */
package de.velravik.iabilling;

import android.content.Context;

import de.velravik.iabilling.util.Purchase;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

import java.util.List;

public abstract class ProductManager {

    /**
     * Singleton instance.
     */
    private static ProductManager instance;

    /**
     * Returns singleton instance.
     */
    public static ProductManager Instance() {
        return instance;
    }

    /**
     * Create singleton instance.
     */
    public static ProductManager createProductManager(Context context) {
        // Later calls ignore their context and return the first instance.
        if (instance != null) {
            return instance;
        }

        // Two AppVersion cases share one subclass, and any version without a case gets the empty
        // catalog.
        AppVersion appVersion = MaptripApplication.getAppVersion();
        switch (appVersion) {
            case VNAVI_AMAZON:
            case VNAVI:
                instance = new ProductManagerVNavi(context);
                break;
            case MAPTRIP_STORE:
                instance = new ProductManagerMapTrip(context);
                break;
            case MAPTRIP_EHORIZON:
                instance = new ProductManagerMapTripEHorizon(context);
                break;
            case MAPTRIP_IDRIVE:
                instance = new ProductManagerMapTripIDrive(context);
                break;
            default:
                instance = new ProductManagerEmpty();
        }

        // init runs on every newly created instance, including the empty one.
        instance.init();

        return instance;
    }

    public void init() {
        List<NaviProduct> products = getAllProducts();
        if (products != null) {
            for (NaviProduct product : products) {
                // Only products with an expiry date are touched: their purchased flag is set from
                // isStillActive, so a lapsed product starts out unpurchased. Other products keep
                // their stored state.
                if (product.getActiveUntil() != null) {
                    product.setPurchased(product.isStillActive());
                }
            }
        }
    }

    /**
     * Add new product.
     */
    public abstract void addProduct(NaviProduct product);

    /**
     * Returns NaviProduct with give Android ProductId if present in ProductManager.
     *
     * @param androidMarketId android market id
     * @return product NaviProduct or null if there is no NaviProduct with given androidMarketId in ProductManager
     */
    public abstract NaviProduct getProduct(String androidMarketId);

    public abstract List<NaviProduct> getAllProducts();

    public NaviProduct getProduct(Purchase _purchase) {
        // Looks up the product by the purchase's sku; a null purchase or sku gives null.
        if (_purchase != null) {
            String boughtProductId = _purchase.getSku();
            if (boughtProductId != null) {
               return getProduct(boughtProductId);
            }
        }
        return null;
    }

    /**
     * Starts test period handling for all NavProduct's.
     */
    public void startTestPeriodHandling() {
        for (NaviProduct product : getAllProducts()) {
            product.startTestPeriodHandling();
        }
    }

    public NaviProduct getActiveProduct() {
        String id = AppSettingsManager.Instance().getActiveProduct();
        return getProduct(id);
    }

    public NaviProduct getDefaultProduct() {
        // The first product flagged as default is returned; if none is flagged, the result is
        // null.
        for (NaviProduct product : Instance().getAllProducts()) {
            if (product.isDefaultProduct()) {
                return product;
            }
        }
        return null;
    }

    /**
     * Returns default navi product for country or null otherwise
     */
    public abstract NaviProduct getDefaultMapProduct(String countryCode);

    /**
     * Returns true when there is a subscription product.
     *
     * @return Returns true when there is a subscription product.
     */
    public boolean containsSubscription() {
        for (NaviProduct product : Instance().getAllProducts()) {
            if (product.isSubscription()) {
                return true;
            }
        }
        return false;
    }

    public void refund(NaviProduct _product) {
        // Default products are never refunded, and refunding a product that is not purchased does
        // nothing.
        if(!_product.isDefaultProduct()) {
            Log.v("ProductManager", "refund " + _product.getProductId());
            if (_product.isPurchased()) {
                Log.i("ProductManager", "do refund " + _product);
                _product.setPurchaseToken(null);
                _product.setPurchased(false);
                if (!_product.isConsumable()) {
                    for (NaviProduct product : getAllProducts()) {
                        // Re-enables every product whose priority is at or below the refunded one.
                        // For example, refunding a priority-3 product re-enables the products at
                        // priorities 1, 2 and 3.
                        if (product.getPriority() <= _product.getPriority()) {
                            product.setDisabled(false);
                        }
                    }

                    // For a map product, the purchased map product with the highest priority among
                    // those left becomes pending, unless it is already active; the refunded
                    // product's flag was cleared above, so it is no longer a candidate. With none
                    // left, AppSettingsManager's default becomes pending.
                    if (_product.getMapContent() != null && _product.getMapContent().length() != 0) { // is map product
                        NaviProduct highestPriorityProduct = getPurchasedHighestPriorityProduct();
                        if (highestPriorityProduct != null) {
                            String currentActiveProduct = AppSettingsManager.Instance().getActiveProduct();
                            if (!currentActiveProduct.equals(highestPriorityProduct.getProductId())) {
                                Log.i("ProductManager", "refund setNewActiveProduct " + highestPriorityProduct);
                                AppSettingsManager.Instance().setNewActiveProduct(highestPriorityProduct.getProductId());
                            }
                        } else {
                            AppSettingsManager.Instance().setDefaultNewNaviProduct();
                        }
                    }

                }
            }
        }
    }

    public boolean purchase(NaviProduct _product, String _purchaseToken) {
        // Returns whether a new active product should be activated. Default products and products
        // that are already purchased return false; for the latter the call only sets the flag
        // again.
        boolean activateNewProduct = false;
        if(!_product.isDefaultProduct()) {
            Log.v("ProductManager", "purchase " + _product.getProductId());
            if (_product.isPurchased()) {
                _product.setPurchased(true);
            } else {
                _product.setPurchased(true);
                Log.i("ProductManager", "do purchase " + _product);
                _product.setPurchaseToken(_purchaseToken);

                // Consumables skip all priority and map handling and always ask for activation.
                if (_product.isConsumable()) {
                    activateNewProduct = true;
                } else {
                    for (NaviProduct product : getAllProducts()) {
                        // Disables every product whose priority is at or below the bought one, the
                        // bought product included. For example, buying a priority-3 product
                        // disables the products at priorities 1, 2 and 3.
                        if (product.getPriority() <= _product.getPriority()) {
                            product.setDisabled(true);
                        }
                    }

                    // For a map product, the purchased map product with the highest priority
                    // becomes pending. That can be an earlier purchase with a higher priority
                    // rather than this one. A non-map product simply asks for activation.
                    if (_product.getMapContent() != null && _product.getMapContent().length() != 0) { // is map product
                        NaviProduct highestPriorityProduct = getPurchasedHighestPriorityProduct();
                        if (highestPriorityProduct != null) {
                            Log.i("ProductManager", "purchase setNewActiveProduct " + highestPriorityProduct);
                            AppSettingsManager.Instance().setNewActiveProduct(highestPriorityProduct.getProductId());
                            activateNewProduct = true;
                        } else {
                            Log.i("ProductManager", "purchase no highestProduct");
                        }
                    } else {
                        activateNewProduct = true;
                    }
                }
            }
        }
        return activateNewProduct;
    }

    public NaviProduct getPurchasedHighestPriorityProduct() {
        NaviProduct highestPriorityProduct = null;
        for (NaviProduct product : getAllProducts()) {
            // Only purchased, non-consumable products with non-empty map content count. When
            // priorities are equal the first in list order stays: priorities 2, 5, 5 give the
            // first 5.
            if (!product.isConsumable() && product.getMapContent() != null && product.getMapContent().length() != 0) { // is non consumable map product
                if (product.isPurchased()) {
                    if (highestPriorityProduct == null) {
                        highestPriorityProduct = product;
                    } else {
                        if (highestPriorityProduct.getPriority() < product.getPriority()) {
                            highestPriorityProduct = product;
                        }
                    }
                }
            }
        }
        if (highestPriorityProduct != null) {
            Log.i("ProductManager", "getPurchasedHighestPriorityProduct " + highestPriorityProduct.getProductId());
        } else {
            Log.i("ProductManager", "getPurchasedHighestPriorityProduct no product");
        }
        return highestPriorityProduct;
    }


}
