/*
 * Replaces the store hooks of ProductsActivity so nothing registers with or buys from
 * PlayStoreManager. The inherited list, back-key handling and callbacks stay unchanged.
 */
package de.velravik.maptrip;

import de.velravik.iabilling.NaviProduct;
import de.velravik.util.Log;

/**
 * The store of the flavour sold in the Amazon app store. No client of that store is in the
 * build, so the products are listed but none can be bought: a purchase ends unpaid and the
 * screen says the store can't be reached.
 */
public class ProductsActivityAmazon extends ProductsActivity {

	@Override
	protected void connectStore() {
		// no store to connect to
	}

	@Override
	protected void purchase(NaviProduct product) {
		Log.i("ProductsActivityAmazon", "purchase " + product.getProductId() + ": no store");
		showStoreUnavailable();
	}
}
