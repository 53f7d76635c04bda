/*
 * Provides a one-product catalog: a monthly TomTom DACH subscription built in the constructor,
 * with title, description and price unit taken from string resources. Lookups by product id and by
 * map content scan the list and return the first match or null, and getAllProducts returns the
 * internal list.
 */
package de.velravik.iabilling;

import android.content.Context;

import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.List;

public class ProductManagerMapTripEHorizon extends ProductManager {
	
	private List<NaviProduct> products = null;
	
	protected ProductManagerMapTripEHorizon(Context context) {
		products = new ArrayList<NaviProduct>();

		ArrayList<String> screenshots = new ArrayList<String>();
		screenshots.add("screenshot_1");
		screenshots.add("screenshot_2");
		screenshots.add("screenshot_3");
		screenshots.add("screenshot_4");
		screenshots.add("screenshot_5");
		screenshots.add("screenshot_6");
		screenshots.add("screenshot_7");
		
		// The sole product; it has no data asset, data set or feature list, only store texts, a
		// price unit and the map content that getDefaultMapProduct compares against.
		NaviProduct defaultProduct = new NaviProductSubscription();
		defaultProduct.setProductId("maptrip.horizon.dach");
		defaultProduct.setPriority(0);
		defaultProduct.setMapContent("TOMTOM_DACH");
		defaultProduct.setExtendedTitle(context.getString(R.string.iap_title_maptrip_horizon_dach));
		defaultProduct.setExtendedDescription(context.getString(R.string.iap_description_maptrip_horizon_dach));
		defaultProduct.setPriceUnit(context.getString(R.string.iap_month));
		
		products.add(defaultProduct);
		
	}

	@Override
	public void addProduct(NaviProduct product) {
		// not implemented for this app
	}	
	
	@Override
	public NaviProduct getProduct(String androidMarketId) {
		NaviProduct targetProduct = null;
		
		for (NaviProduct naviProduct : products) {
			if (naviProduct.getProductId().equals(androidMarketId)){
				targetProduct = naviProduct;
				break;
			}
		}
		
		return targetProduct;
	}

	@Override
	public List<NaviProduct> getAllProducts() {
		return products;
	}	
	
	@Override
	public NaviProduct getDefaultMapProduct(String countryGroup) {
		// Only "TOMTOM_DACH" finds the one product; any other group returns null.
		NaviProduct targetProduct = null;
		
		for (NaviProduct naviProduct : products) {
			if (naviProduct.getMapContent().equals(countryGroup)){
				targetProduct = naviProduct;
				break;
			}
		}
		
		return targetProduct;
	}
}
