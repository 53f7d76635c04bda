/*
 * Specializes PoiSearcherManager for prepark POIs as a lazily created singleton that searches with
 * PreparkSearcher and ranks results by preferred price. Feature flags decide whether route-based
 * searches, background periodic searches and searchNow are allowed, and the settings give the
 * refresh period. It also announces the nearest prepark by text-to-speech and switches the
 * category's warning distance on or off.
 */
package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.CompareWaypointByPreferredPrice;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MaptripTTSManager;

public class PreparkSearchManager extends PoiSearcherManager {
	// warning distance for prepark pois
	private final static int WARNING_DISTANCE_PREPARK = 200;
	private static PreparkSearchManager instance = null;
	private static String lastAnnouncedName = "?";

	public static void reset() {
		// Only the reference is dropped; the next Instance call builds a new manager, which
		// registers with NavigationController again.
		instance = null;
	}

	public static PreparkSearchManager Instance() {
		if (instance == null) {
			instance = new PreparkSearchManager();
		}
		return instance;
	}

	private PreparkSearchManager() {
		DEFAULT_SEARCH_PERIOD_MILLISECONDS = 1800000; // every 30 minutes
		WAIT_DURATION_ON_ERROR_MILLISECONDS = 3000; // 3 seconds
		if (AppSettingsManager.Instance() != null) {
			// The settings value is in minutes, so a refresh time of 15 becomes 900000 ms.
			DEFAULT_SEARCH_PERIOD_MILLISECONDS = AppSettingsManager.Instance().getPreparkRefreshTime() * 60 * 1000;
		}
		currentBestWaypointComparator = new CompareWaypointByPreferredPrice();
	}

	public boolean searchOnlyAroundPos() {
		// Route-based searches are allowed only with the PREPARK_ROUTE feature; without it every
		// search is around the position.
		return !FeatureManager.Instance().hasFeature(Feature.PREPARK_ROUTE);
	}

	// !Note: Timer not started when in FollowMe mode!
	@Override
	public void startSearchingPeriodically(int searchPeriod) {
		// Because this overrides the base method, the feature check also gates the retries and
		// rescheduling that onSearchFinished starts.
		if (FeatureManager.Instance().hasFeature(Feature.PREPARK_BACKGROUND)) {
			super.startSearchingPeriodically(searchPeriod);
		}
	}

	public void searchNow() {
		// Gates the no-argument searchNow calls from the base callbacks through dynamic dispatch.
		// The delayed calls used in simulation go to the base's private searchNow(int) and skip
		// this check.
		if (FeatureManager.Instance().hasFeature(Feature.PREPARK_BACKGROUND)
				|| FeatureManager.Instance().hasFeature(Feature.PREPARK_MENU)) {
			super.searchNow();
		}
	}

	public void stopSearchingPeriodically() {
		super.stopSearchingPeriodically();
	}

    public void onPoiCategoriesBecomingAvailable(PoiHandlingCallbackType iCbType, Iterable<PoiCategory> affectedCategories) {
        // The warner setting is applied only for a NEW callback with the feedback feature, but a
        // search is requested in every case.
        if ((iCbType == PoiHandlingCallbackType.NEW) && FeatureManager.Instance().hasFeature(Feature.PREPARK_FEEDBACK)) {
            setWarnerEnabled(AppSettingsManager.Instance().isPreparkStationWarner());
        }
        searchNow();
    }

    protected PoiSearcher getNewCurrentPoiSearcher(boolean alongRoute) {
		return new PreparkSearcher(alongRoute);
	}

	public void setSearchPeriod(int minutes) {
		// The new period is applied by restarting the timer only while periodic search runs;
		// otherwise the value is discarded. For example, 10 minutes becomes 600000 ms.
		if (isSearchingPeriodically()) {
			stopSearchingPeriodically();
			DEFAULT_SEARCH_PERIOD_MILLISECONDS = minutes * 60 * 1000;
			startSearchingPeriodically();
		}
	}

	public void setAnnounceItemCount(int val) {
	}

	public void explainNearestPrepark() {
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
			// The nearest waypoint is computed twice, once for the check and once for the
			// announcement.
			if (getNearestWaypoint() != null) {
				explainPreparkPOI(getNearestWaypoint());
			} else if (!lastAnnouncedName.isEmpty()) {
				if (!MaptripTTSManager.Instance().isInitialized()) {
					MaptripTTSManager.Instance().enableTTS(MaptripApplication.Instance().getApplicationContext());
				}
				String text = MaptripApplication.Instance().getApplicationContext().getResources()
						.getString(R.string.no_prepark_found);
				MaptripTTSManager.Instance().speak(text, false);
				lastAnnouncedName = "";
			}
		}
	}

	public void explainPreparkPOI(Waypoint wpt) {
		// Splits the distance into whole kilometres and the following hundreds of metres: 12345 m
		// gives 12 and 3, spoken as "12 Komma 3".
		int distancekm = (int) (wpt.getDistance() / 1000);
		int distancehm = (int) ((wpt.getDistance() - (distancekm * 1000)) / 100);
		String distancetext = Integer.toString(distancekm) + " Komma " + Integer.toString(distancehm);
		String sParkplatz = MaptripApplication.Instance().getApplicationContext().getResources()
				.getString(R.string.poi_prepark);

		String sDistance = MaptripApplication.Instance().getApplicationContext().getResources()
				.getString(R.string.distance);
		String text = sParkplatz + " " + wpt.getPoiName() + " " + wpt.getName() + " " + sDistance + " " + distancetext;
		if (!MaptripTTSManager.Instance().isInitialized()) {
			MaptripTTSManager.Instance().enableTTS(MaptripApplication.Instance().getApplicationContext());
		}
		MaptripTTSManager.Instance().speak(text, false);
		lastAnnouncedName = wpt.getName();
	}
	
	public void setWarnerEnabled(boolean enabled) {
		PoiCategory cat = PoiCategoryHelper.getPoiCategory(PoiType.PREPARK);
		if (cat != null) {
			// Sets the category to 200 m when enabled and -1 when disabled; nothing changes if the
			// prepark category is not found.
			cat.setWarningDistance(enabled ? WARNING_DISTANCE_PREPARK : -1);
		}
	}
}
