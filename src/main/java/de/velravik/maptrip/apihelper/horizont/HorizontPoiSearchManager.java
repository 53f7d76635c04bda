/*
 * A lazily created singleton reuses the inherited POI search machinery for horizon POIs, creating
 * a HorizontPoiSearcher for each search. Both search entry points return silently unless the
 * HORIZONT feature is present, horizon warnings are enabled in the settings and the NOMPP config
 * is absent. The navigation and route callbacks are overridden with empty bodies, so those events
 * trigger nothing in this manager.
 */
package de.velravik.maptrip.apihelper.horizont;

import android.graphics.Bitmap;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcher;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManager;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;

public class HorizontPoiSearchManager extends PoiSearcherManager {
	private static HorizontPoiSearchManager instance = null;

	/**
	 * Drops the singleton; the next Instance() call builds a new one with the constructor's
	 * settings.
	 */
	public static void reset() {
		instance = null;
	}

	public static HorizontPoiSearchManager Instance() {
		if (instance == null) {
			instance = new HorizontPoiSearchManager();
		}
		return instance;
	}

	private HorizontPoiSearchManager() {
		super();
		// Set after super(), so the base constructor still sees the inherited values;
		// Integer.MAX_VALUE ms is about 24.8 days.
		DEFAULT_SEARCH_PERIOD_MILLISECONDS = Integer.MAX_VALUE;
		WAIT_DURATION_ON_ERROR_MILLISECONDS = 3 * 1000;
	}

	// override this to prevent the search for Horizont data
	@Override
	public void startSearchingPeriodically(int searchPeriod) {
		// The three gates are checked on every call, so a refused search must be started again
		// once the feature, setting or config changes.
		if (!FeatureManager.Instance().hasFeature(Feature.HORIZONT))
			return;

		if (!AppSettingsManager.Instance().isHorizontWarningEnabled())
			return;

		if (AppConfigManager.Instance().hasConfig(AppConfig.NOMPP))
			return;

		super.startSearchingPeriodically(searchPeriod);
	}

	@Override
	public void searchNow() {
		if (!FeatureManager.Instance().hasFeature(Feature.HORIZONT))
			return;

		if (!AppSettingsManager.Instance().isHorizontWarningEnabled())
			return;

		if (AppConfigManager.Instance().hasConfig(AppConfig.NOMPP))
			return;

		super.searchNow();
	}

	@Override
	protected PoiSearcher getNewCurrentPoiSearcher(boolean currentlySearchingAlongRoute) {
		// The flag is ignored; every search uses a new HorizontPoiSearcher.
		return new HorizontPoiSearcher();
	}

	// ###########################
	// overridden methods
	// ###########################

	@Override
	public void destinationReached(int index) {}

	@Override
	public void navigationStarted() {}

	@Override
	public void onNavigationStopped() {}

	@Override
	public void rerouting(Task<Void> task) {}

	@Override
	public void reroutingFinished(BaseTask task) {}

	@Override
	public void routeUpdate(RouteComparison routeComparison) {}

	@Override
	public void routeUpdateNewRoute() {}

	@Override
	public void signpostReceived(String text, SignpostType type, Bitmap bm) {}

	@Override
	public void destinationInfoReceived(double secondsToDestination, double metersToDestination, double energyToDestination) {}

}
