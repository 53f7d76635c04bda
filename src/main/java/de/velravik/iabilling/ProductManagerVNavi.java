/*
 * Builds the catalog for a separate navigation app from three groups. The first group is hidden
 * legacy products that getProduct can still find by id. The second is hidden store-independent
 * business licences for three map regions, and the third is one visible DACH subscription with
 * five features. The constructor adds them in that order, which is also the order getAllProducts
 * returns. getProduct scans for the first matching id or returns null, while getDefaultMapProduct
 * returns null for every input.
 */
package de.velravik.iabilling;

import android.content.Context;

import de.velravik.feature.Feature;

import java.util.ArrayList;
import java.util.List;

public class ProductManagerVNavi extends ProductManager {
	private List<NaviProduct> products = null;
	
	protected ProductManagerVNavi(Context context) {
	    products = new ArrayList<NaviProduct>();
		// The list must be created first, since both helpers add to it; the outdated entries end
		// up at the front of the list.
		addOutdatedProducts();
	    addBusinessCustomerProducts();
	    
	    // The only product not marked hidden: a DACH subscription with navigation and five
	    // features, sold through the store since setPlaystoreIndependent is false.
	    NaviProduct naviProd = new NaviProductSubscription();
	    naviProd.setProductId("vnavi.dach.navi.blitzer.traffic");
	    naviProd.setPriority(200);
	    naviProd.setMapContent("DACH");
	    naviProd.setNavigation(true);
	    // Same sizes as the other DACH entries: 340 MB to download, 400 MB stored.
	    naviProd.setDownloadSizeInMB(340);
	    naviProd.setStorageSizeInMB(400);
	    naviProd.addFeature(Feature.TRAFFIC_EVENTS);
	    naviProd.addFeature(Feature.TRAFFIC_FLOW);
	    naviProd.addFeature(Feature.BLITZER_FIXED);
	    naviProd.addFeature(Feature.BLITZER_MOBILE);
	    naviProd.addFeature(Feature.FILIALISTEN);
	    naviProd.setPlaystoreIndependent(false);
	    products.add(naviProd);
	}
		
	
	/**
	 * Adds three hidden, navigation-enabled licences, one per region (DACH, WESTEU, EURUS), with
	 * priorities 100 to 102 and the same sizes as the legacy products for those regions.
	 */
	private void addBusinessCustomerProducts() {
		// business customer products, independent of the play store
		{
		    NaviProduct naviProd = new NaviProduct();
		    naviProd.setProductId("vnavi.dach.navi.noplaystore");
		    naviProd.setPriority(100);
		    naviProd.setMapContent("DACH");
		    naviProd.setNavigation(true);
		    naviProd.setPlaystoreIndependent(true);
		    naviProd.setHidden(true);
		    naviProd.setDownloadSizeInMB(340);
		    naviProd.setStorageSizeInMB(400);			    
		    products.add(naviProd);
		}
	    
		{
			NaviProduct naviProd = new NaviProduct();
			naviProd.setProductId("vnavi.westeu.navi.noplaystore");
			naviProd.setPriority(101);
			naviProd.setMapContent("WESTEU");
			naviProd.setNavigation(true);
			naviProd.setHidden(true);
			naviProd.setDownloadSizeInMB(1830);
		    naviProd.setStorageSizeInMB(2210);
			naviProd.setPlaystoreIndependent(true);
			products.add(naviProd);		
		}
		
		{
			NaviProduct naviProd = new NaviProduct();
			naviProd.setProductId("vnavi.eurus.navi.noplaystore");
			naviProd.setPriority(102);
			naviProd.setMapContent("EURUS");
			naviProd.setNavigation(true);
			naviProd.setHidden(true);
			naviProd.setDownloadSizeInMB(2655);
		    naviProd.setStorageSizeInMB(3312);
			naviProd.setPlaystoreIndependent(true);
			products.add(naviProd);		
		}	
	}


	/**
	 * Adds seven hidden products: two without map content that require a license server update,
	 * then five map products with priorities 1, 3, 4, 6 and 7.
	 */
	private void addOutdatedProducts() {
	    // -- outdated products, hidden from the UI --
	    {
		    NaviProduct naviProd = new NaviProductSubscription();
		    naviProd.setProductId("vnavi.android.subscription.traffic.germany");
		    naviProd.addFeature(Feature.TRAFFIC_EVENTS);
		    naviProd.addFeature(Feature.TRAFFIC_FLOW);
		    naviProd.setMustUpdateLicenseServer(true);
		    naviProd.setHidden(true);
		    products.add(naviProd);
	    }
	    
	    {
		    NaviProduct naviProd = new NaviProductConsumeable();
		    naviProd.setProductId("vnavi.navigation.5");
		    // The variable is declared as NaviProduct, so the next line casts it to reach
		    // setExecuteConsume on the consumable subtype.
		    naviProd.setMustUpdateLicenseServer(true);
		    ((NaviProductConsumeable) naviProd).setExecuteConsume(true);
		    naviProd.setHidden(true);
		    products.add(naviProd);
	    }

	    // germany
	    {
	    	// Map-only, like vnavi.dach below; neither calls setNavigation, unlike the later navi
	    	// variants.
	    	NaviProduct naviProd = new NaviProduct();
		    naviProd.setProductId("vnavi.deu");
		    naviProd.setPriority(1);
		    naviProd.setMapContent("DEU");
		    naviProd.setDownloadSizeInMB(265);
		    naviProd.setStorageSizeInMB(320);
		    naviProd.setHidden(true);
		    products.add(naviProd);		    
	    }

	    // dach
	    {
	    	NaviProduct naviProd = new NaviProduct();
		    naviProd.setProductId("vnavi.dach");
		    naviProd.setPriority(3);
		    naviProd.setMapContent("DACH");
		    naviProd.setDownloadSizeInMB(340);
		    naviProd.setStorageSizeInMB(400);
		    naviProd.setHidden(true);
		    products.add(naviProd);
	    }
		    
	    // dach & navi
	    {
	    	NaviProduct naviProd = new NaviProduct();
		    naviProd.setProductId("vnavi.dach.navi");
		    naviProd.setPriority(4);
		    naviProd.setMapContent("DACH");
		    naviProd.setNavigation(true);
		    naviProd.setDownloadSizeInMB(340);
		    naviProd.setStorageSizeInMB(400);
		    naviProd.setHidden(true);
		    products.add(naviProd);
	    }
	    
	    // westeurope
	    {
	    	NaviProduct naviProd = new NaviProduct();
		    naviProd.setProductId("vnavi.westeu.navi");
		    naviProd.setPriority(6);
		    naviProd.setMapContent("WESTEU");
		    naviProd.setNavigation(true);
		    naviProd.setDownloadSizeInMB(1830);
		    naviProd.setStorageSizeInMB(2210);
		    naviProd.setHidden(true);
		    products.add(naviProd);			    
	    }
	    
	    // eu & russia
	    {
	    	NaviProduct naviProd = new NaviProduct();
		    naviProd.setProductId("vnavi.eurus.navi");
		    naviProd.setPriority(7);
		    naviProd.setMapContent("EURUS");
		    naviProd.setNavigation(true);
		    naviProd.setDownloadSizeInMB(2655);
		    naviProd.setStorageSizeInMB(3312);
		    naviProd.setHidden(true);
		    products.add(naviProd);
	    }

	}

	@Override
	public void addProduct(NaviProduct product) {
		// not implemented for this app
	}	
	
	@Override
	public NaviProduct getProduct(String androidMarketId) {
		// Product ids are distinct across all three groups, so list order does not change which
		// product is found; null means no id matched.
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
		// Returns the internal list itself, hidden entries included, not a copy.
		return products;
	}	
	
	@Override
	public NaviProduct getDefaultMapProduct(String countryGroup) {
		// not implemented for this app
		return null;
	}
}
