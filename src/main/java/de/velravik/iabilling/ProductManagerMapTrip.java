/*
 * Builds a fixed catalog of navigation products once, in the constructor, and answers lookups over
 * it. The catalog holds a hidden OSM default product that is already marked purchased and two
 * monthly TomTom subscriptions, one for DACH and one for Europe. A TTS language-pack offer is
 * added depending on the device language and installed apps. getProduct matches on product id and
 * getDefaultMapProduct on map content; each scans the list in insertion order and returns the
 * first match or null. getAllProducts hands out the list itself.
 */
package de.velravik.iabilling;

import android.content.Context;

import de.velravik.feature.Feature;
import de.velravik.maptripapplib.R;
import de.velravik.settings.SystemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductManagerMapTrip extends ProductManager {
	
	/**
	 * Filled only by the constructor, because addProduct leaves it untouched, so its contents and
	 * order stay as built there.
	 */
	private List<NaviProduct> products = null;
	
	protected ProductManagerMapTrip(Context context) {
		products = new ArrayList<NaviProduct>();

		// Screenshot names for the DACH subscription; only the first two entries differ from the
		// Europe set below.
		ArrayList<String> screenshots_dach = new ArrayList<String>();
		screenshots_dach.add("screenshot_1_dach");
		screenshots_dach.add("screenshot_2_dach");
		screenshots_dach.add("screenshot_3");
		screenshots_dach.add("screenshot_4");
		screenshots_dach.add("screenshot_5");
		screenshots_dach.add("screenshot_6");
		screenshots_dach.add("screenshot_7");
		
		ArrayList<String> screenshots_eu = new ArrayList<String>();
		screenshots_eu.add("screenshot_1_eu");
		screenshots_eu.add("screenshot_2_eu");
		screenshots_eu.add("screenshot_3");
		screenshots_eu.add("screenshot_4");
		screenshots_eu.add("screenshot_5");
		screenshots_eu.add("screenshot_6");
		screenshots_eu.add("screenshot_7");
		
		
		// This one list object is passed to setFeatures of both TomTom subscriptions.
		ArrayList<Feature> featureListAll = new ArrayList<Feature>();
		featureListAll.add(Feature.BLITZER_MOBILE);
		featureListAll.add(Feature.CLEVER_TANKEN_ROUTE);
		featureListAll.add(Feature.TRAFFIC_FLOW);
		featureListAll.add(Feature.TRAFFIC_EVENTS);
		featureListAll.add(Feature.PREPARK_ROUTE);
		featureListAll.add(Feature.MAP_TOMTOM);
		featureListAll.add(Feature.HYBRID_ROUTING);
		featureListAll.add(Feature.HORIZONT);
		featureListAll.add(Feature.FUEL_SAVER);
		featureListAll.add(Feature.RANKING);
		featureListAll.add(Feature.BRIROTO);
		
		// Marked hidden, purchased and default up front, unlike the subscriptions, which carry a
		// price unit, store texts and screenshots instead.
		NaviProduct defaultProduct = new NaviProduct();
		defaultProduct.setProductId("maptrip.osm.deu");
		defaultProduct.setPriority(0);
		defaultProduct.setMapContent("OSM_DEU");
		defaultProduct.setDataAssetFile("data_osm.zip");
		defaultProduct.setDataSetName("full_OSM_UNVC_DEU");
		defaultProduct.setNavigation(true);
		defaultProduct.setHidden(true);
		defaultProduct.setDefaultProduct(true);
		defaultProduct.setPurchased(true);
				
		NaviProduct naviProd1 = new NaviProductSubscription();
		naviProd1.setProductId("maptrip.tomtom.dach.car.all");
		naviProd1.setPriority(1);
		naviProd1.setMapContent("TOMTOM_DACH");
		naviProd1.setDataSetName("full_TomTom_Countrywise_EUROPE");
		// These filters narrow the Europe-wide data set to Germany, Austria and Switzerland; the
		// EU product names the same data set but adds no filters.
		naviProd1.addDataSetCountryFilter("deu");
		naviProd1.addDataSetCountryFilter("aut");
		naviProd1.addDataSetCountryFilter("che");
		naviProd1.setNavigation(true);
		naviProd1.setFeatures(featureListAll);
		naviProd1.setDataAssetFile("data_tomtom.zip");
		naviProd1.setResourceAssetFile("res_complete.zip");
		naviProd1.setPriceUnit(context.getString(R.string.iap_month));
		naviProd1.setScreenshots(screenshots_dach);
		naviProd1.setExtendedTitle(context.getString(R.string.iap_title_maptrip_tomtom_dach_car_all));
		naviProd1.setExtendedDescription(context.getString(R.string.iap_description_maptrip_tomtom_dach_car_all));
		// Only the DACH subscription gets a 14-day test period; the EU subscription sets none.
		naviProd1.setTestPeriod(14, context);
		
		NaviProduct naviProd3 = new NaviProductSubscription();
		naviProd3.setProductId("maptrip.tomtom.eu.car.all");
		naviProd3.setPriority(3);
		naviProd3.setMapContent("TOMTOM_EU");
		naviProd3.setDataSetName("full_TomTom_Countrywise_EUROPE");
		naviProd3.setNavigation(true);
		naviProd3.setFeatures(featureListAll);
		naviProd3.setDataAssetFile("data_tomtom_eu.zip");
		naviProd3.setResourceAssetFile("res_complete_eu.zip");
		naviProd3.setPriceUnit(context.getString(R.string.iap_month));
		naviProd3.setScreenshots(screenshots_eu);
		naviProd3.setExtendedTitle(context.getString(R.string.iap_title_maptrip_tomtom_eu_car_all));
		naviProd3.setExtendedDescription(context.getString(R.string.iap_description_maptrip_tomtom_eu_car_all));
				
		//	TTS Products
		NaviProduct naviProdTTS = null;
		// Only the language part of the default locale counts, so de_AT and de_DE both yield "de".
		Locale loc = Locale.getDefault();
		String language = loc.getLanguage();
		String packageNamePrefixTTS = "de.velravik.maptrip.languagepack.";
		
		// The TTS offer is built only for de, fr, en or es, and only while the language-pack app
		// for that language is not installed; otherwise naviProdTTS stays null.
		if ((language.equals("de") || language.equals("fr") || language.equals("en") || language.equals("es")) && !SystemManager.Instance().isAppInstalled(packageNamePrefixTTS+language)){
			naviProdTTS = new NaviProduct();
			naviProdTTS.setProductId("maptrip.tts");
			naviProdTTS.setPriority(0);
			naviProdTTS.setPrice("2.99");
			naviProdTTS.setExtendedTitle(context.getString(R.string.iap_title_tts));
			naviProdTTS.setExtendedDescription(context.getString(R.string.iap_description_tts));
			// The store link is the language-pack package name, e.g.
			// "de.velravik.maptrip.languagepack.de" for German.
			naviProdTTS.setPlayStoreLink(packageNamePrefixTTS+language);
			naviProdTTS.setPlaystoreIndependent(true);	
		}
		
		// Insertion order fixes the order getAllProducts returns and which entry wins in the
		// first-match lookups below.
		products.add(defaultProduct);
	    products.add(naviProd1);
	    products.add(naviProd3);
	    // Skipped when the condition above failed, leaving three entries instead of four.
	    if(naviProdTTS != null){
	    	products.add(naviProdTTS);
	    }
	}

	@Override
	public void addProduct(NaviProduct product) {
		// not implemented for this app
	}	
	
	@Override
	public NaviProduct getProduct(String androidMarketId) {
		// A null argument matches nothing, because String.equals returns false for null.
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
		// Returns the internal list, not a copy, so changes a caller makes show up in later
		// lookups.
		return products;
	}		
	
	@Override
	public NaviProduct getDefaultMapProduct(String countryGroup) {
		// For example, "TOMTOM_DACH" fails on the default product's "OSM_DEU" and stops at
		// naviProd1.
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
