/*
 * Empty catalog for app versions without their own product set. Lookups return null and the list
 * is always empty, so every catalog loop here and in PlayStoreManager does nothing.
 */
package de.velravik.iabilling;

import java.util.ArrayList;
import java.util.List;

public class ProductManagerEmpty extends ProductManager {


    @Override
    public void addProduct(NaviProduct product) {
        // DO nothing here.
    }

    @Override
    public NaviProduct getProduct(String androidMarketId) {
        return null;
    }

    @Override
    public List<NaviProduct> getAllProducts() {
        return new ArrayList<>();
    }

    @Override
    public NaviProduct getDefaultMapProduct(String countryCode) {
        return null;
    }
}
