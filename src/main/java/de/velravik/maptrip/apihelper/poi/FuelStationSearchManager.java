/*
 * Keeps a lazily created singleton that runs fuel station searches through the inherited
 * PoiSearcherManager logic and answers nearest, cheapest and price-comparison queries from the
 * results. Each search is done by a FuelStationSearcher made in getNewCurrentPoiSearcher. Without
 * the background feature, searchNow and startSearchingPeriodically start nothing, and without the
 * route feature searches stay around the position. The cheapest station depends on the preferred
 * fuel type in the app settings, which is tracked so that a change triggers a new pick.
 */
package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.CompareWaypointByPreferredPrice;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

/**
 * Manages the search of all {@link PoiSearcher}s along the current route or around own position.
 */
public class FuelStationSearchManager extends PoiSearcherManager {
    private static FuelStationSearchManager instance = null;
    
    /**
     * Fuel type the current best waypoint was picked for; Diesel until the settings can be read.
     */
    private Fueltype currentCheapestStationFuelType = Fueltype.Diesel;

    /**
     * Constructor.
     */
    private FuelStationSearchManager() {
        // Settings may not exist yet when the singleton is built; Diesel then stays until
        // getCheapestFuelstation compares it with the settings.
        if (AppSettingsManager.Instance() != null) {
        	currentCheapestStationFuelType = AppSettingsManager.Instance().getPreferredFueltype();
        }
        restartSearchOnCrosswayTypeChange = true;
        // 30 * 60 * 1000 = 1800000 ms between periodic searches.
        DEFAULT_SEARCH_PERIOD_MILLISECONDS = 30 * 60 * 1000; // 30 min
        WAIT_DURATION_ON_ERROR_MILLISECONDS = 3000;
        currentBestWaypointComparator = new CompareWaypointByPreferredPrice();
    }
    
    /**
     * Drops the singleton so the next Instance call builds a new one and reads the settings again.
     */
    public static void reset() {
    	instance = null;
    }

    /**
     * Retrieve singleton instance.
     * @return The singleton instance of <code>this</code>.
     */
    public static FuelStationSearchManager Instance() {
        if (instance == null) {
            instance = new FuelStationSearchManager();
        }
        return instance;
    }

    @Override
    public boolean searchOnlyAroundPos() {
        // Only search around position if there is no clevertanken route feature.
        return !FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_ROUTE);
    }

    public Waypoint getNearestFuelstation() {
        return getNearestWaypoint();
    }

    public Waypoint getCheapestFuelstation() {
        // Calls getBestWaypoint again when the preferred fuel type has changed since the last pick
        // or nothing has been picked yet; otherwise the cached currentBestWaypoint is returned.
        if (currentCheapestStationFuelType != AppSettingsManager.Instance().getPreferredFueltype() || currentBestWaypoint == null) {
        	currentCheapestStationFuelType = AppSettingsManager.Instance().getPreferredFueltype();
        	getBestWaypoint();
        }
        return currentBestWaypoint;
    }

    @Override
    public void startSearchingPeriodically(int searchPeriodMilliSeconds) {
        // Background searching only with the clevertanken background feature
        if(FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_BACKGROUND)) {
            super.startSearchingPeriodically(searchPeriodMilliSeconds);
        }
    }

    @Override
    public void searchNow() {
        // Background searching only with the clevertanken background feature
        if(FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_BACKGROUND)) {
            super.searchNow();
        }
    }

    // Difference between the average preferred fuel price of the other stations and the price of the given station.
    public double getPriceDifference(Waypoint fuelstop, double[] originalprice) {
        Log.i("FuelStationSearchManager", "getPriceDifference");
        // Both the return value and originalprice[0] stay -1 when the station has no positive
        // price or no other station has one.
        double diff = -1;
        originalprice[0] = -1;

        String refId = getId(fuelstop);
        // An empty id turns off the self-exclusion below, so the station can count toward its own
        // average.
        if (refId.length() == 0)
        {
            refId = null;
        }

        double summedfuelprice = 0.0;
        double thisfuelprice = WaypointHelper.getPreferredFuelPrice(fuelstop);
        if (thisfuelprice <= 0.0)
        {
            return diff;
        }

        int count = 0;
        Iterable<Waypoint> iterable = getAllWaypoints();
        for (Waypoint wpt : iterable) {
            double price = WaypointHelper.getPreferredFuelPrice(wpt);
            if (price > 0.0)
            {
                if (refId != null && refId.equals(getId(wpt)))
                {
                    // Do not take into account the reference station itself
                    continue;
                }
                count++;
                summedfuelprice += price;
            }
        }

        if ( count == 0 ) {
            Log.w("FuelStationSearchManager", "getPriceDifference no fuelstations");
            return diff;
        }

        // Example: a station at 1.80 and others at 1.70, 1.90 and 2.00 give an average of 1.8667
        // and a difference of about 0.0667; a positive value means the station is cheaper than the
        // average.
        originalprice[0] = summedfuelprice / count;
        diff = originalprice[0] - thisfuelprice;

        return diff;
    }

    private String getId(Waypoint wpt) {
        return UserAttributeHelper.getString(wpt, "id");
    }

    public void onPoiCategoriesBecomingAvailable(PoiHandlingCallbackType iCbType, Iterable<PoiCategory> affectedPoiCategories) {
    	// Goes through the overridden searchNow, so nothing is searched without the background
    	// feature.
    	searchNow();
	}

	@Override
	//Must be implemented by inheriting classes
	protected PoiSearcher getNewCurrentPoiSearcher(boolean searchAlongRoute) {
		return new FuelStationSearcher(searchAlongRoute);
	}

}
