/*
 * Provides a two-product catalog with no store prices or texts: a default navigation product with
 * a 14-day test period and a traffic add-on that carries two features. Both products are marked
 * store-independent and have empty map content. Lookups scan the list in insertion order and
 * return the first match or null.
 */
package de.velravik.iabilling;

import android.content.Context;

import de.velravik.feature.Feature;

import java.util.ArrayList;
import java.util.List;

public class ProductManagerMapTripIDrive extends ProductManager {
	
	private List<NaviProduct> products = null;
	
	protected ProductManagerMapTripIDrive(Context context) {
		products = new ArrayList<NaviProduct>();

		NaviProduct defaultProduct = new NaviProduct();
		defaultProduct.setProductId("maptrip.idrive");
		defaultProduct.setPriority(1);
		defaultProduct.setMapContent("");
		defaultProduct.setNavigation(true);
		defaultProduct.setDefaultProduct(true);
		defaultProduct.setTestPeriod(14, context);
		defaultProduct.setPlaystoreIndependent(true);
		
		// Carries features only, without setNavigation or a test period.
		NaviProduct naviProd1 = new NaviProduct();
		naviProd1.setProductId("maptrip.idrive.traffic");
		naviProd1.setPriority(2);
		naviProd1.setMapContent("");
		naviProd1.setPlaystoreIndependent(true);
		naviProd1.addFeature(Feature.COMP_TRAFFIC);
		naviProd1.addFeature(Feature.HYBRID_ROUTING);
		
		products.add(defaultProduct);
	    products.add(naviProd1);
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
		// Both products have empty map content, so only "" matches; getDefaultMapProduct("")
		// returns defaultProduct because it was added first, and "DACH" returns null.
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
