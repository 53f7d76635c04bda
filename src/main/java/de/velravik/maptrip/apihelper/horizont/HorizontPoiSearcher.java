/*
 * Configures a POI search that feeds the Horizont: it always searches along the route, keeps POIs
 * within 50 m of it and accepts them without custom data. The category list is built once, here,
 * from the Horizont item types that HorizontController reports as enabled, so toggling a type
 * later does not change an existing instance. The base PoiSearcher uses this list because poiCat
 * is left null.
 */
package de.velravik.maptrip.apihelper.horizont;

import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.poi.PoiSearcher;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.PoiType;

import java.util.ArrayList;
import java.util.Collections;

public class HorizontPoiSearcher extends PoiSearcher {
	
    public HorizontPoiSearcher() {
    	// Passing true makes PoiSearcher.startSearch use the along-route search instead of the
    	// search around the GPS position, so SEARCH_RADIUS_METERS is not used here.
    	super(true);
    	
        MAX_METERS_FROM_ROUTE = 50;
        MUST_HAVE_CUSTOM_DATA = false;

        // Only a positive route data length replaces the inherited along-route limit; with 0 or
        // less the base default of 200000 m stays.
        if (RouteDataManager.Instance().getMaxRouteDataLength() > 0) {
        	MAX_METERS_ALONG_ROUTE = RouteDataManager.Instance().getMaxRouteDataLength();
        }
        
        // A non-null list, even an empty one, lets startSearch go ahead; after all the checks
        // below, any entry that PoiCategoryHelper returned as null is removed.
        poiCatList = new ArrayList<>();
        
        // Select the POI categories that should be evaluated by the Horizont
        
        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_BLITZER)) {
	        // The single POI_BLITZER item type enables both the BLITZER_MOBILE and BLITZER_STATIC
	        // categories.
	        poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.BLITZER_MOBILE));
	        poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.BLITZER_STATIC));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_FUELSTOP)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.CLEVER_TANKEN));
        }

        // TRAFFIC_DANGEROUS serves two item types, so it is added once if either one is enabled
        // and left out only when both are disabled.
        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_TRAFFIC_DANGER) ||
        	!HorizontController.Instance().isTypeDisabled(HorizontItemType.WRONG_WAY_DRIVER)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.TRAFFIC_DANGEROUS));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_TRAFFIC_ROADWORK)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.TRAFFIC_ROADWORK));
        }
        
        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_TRAFFIC_JAM)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.TRAFFIC_JAM));
        }
        
        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_TRAFFIC_ACCIDENT)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.TRAFFIC_ACCIDENT));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_MCDONALDS)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.MCDONALDS));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_BURGERKING)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.BURGERKING));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_ALDI)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.ALDI));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_LIDL)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.LIDL));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_REWE)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.REWE));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_EDEKA)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.EDEKA));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_SUBWAY)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.SUBWAY));
        }

        if (!HorizontController.Instance().isTypeDisabled(HorizontItemType.POI_STARBUCKS)) {
        	poiCatList.add(PoiCategoryHelper.getPoiCategory(PoiType.STARBUCKS));
        }
        
        // remove possible null values
        poiCatList.removeAll(Collections.singleton(null));
    }
}
