/*
 * Keeps the set of enabled features in a lazily created singleton. Construction seeds the list
 * from the app version and, for MAPTRIP, the developer-options setting. The first hasFeature query
 * made once the API is initialized then merges in features named by the licence. setFeature keeps
 * the list free of duplicates, and hasFeatureApi adds API-readiness and truck-data checks on top
 * of hasFeature. getFeatureList renders the enabled features as comma-separated names.
 */
package de.velravik.feature;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Licence;
import de.velravik.android.maptripapi.LicenceFeature;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.external.valterex.ValteRexListener;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.ApiAppHelper;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.List;

import mobi.valterex.sdk.Valterex;

public class FeatureManager {
	/**
	 * Dropped by reset(), so the next Instance() rebuilds the list from the current app version
	 * and settings.
	 */
	private static FeatureManager instance = null;
	/**
	 * The first four names are matched exactly, the last three only as prefixes of the licence
	 * feature name.
	 */
	private final String csLicensedFeature_TRUCK = "Truck";
	private final String csLicensedFeature_FOLLOWME = "FOLLOW_ME";
	private final String csLicensedFeature_OPENLR = "OPENLR";
	private final String csLicensedFeature_REFROUTE = "REFROUTE";
	private final String csLicensedFeature_TRAFFICEVENTS = "TrafficEvents";
	private final String csLicensedFeature_BLUELIGHT = "BlueLightRouting";
	private final String csLicensedFeature_EVAC = "GetawayRouting";
	/**
	 * A list rather than a set; setFeature checks contains before adding so each feature appears
	 * at most once.
	 */
	private List<Feature> featureList = new ArrayList<Feature>();
	/**
	 * Becomes true only after initLicensedFeatures runs with the API initialized; until then every
	 * hasFeature call retries the licence load.
	 */
	private boolean hasLicensedFeaturesLoaded = false;

	public static FeatureManager Instance() {
		if (instance == null) {
			instance = new FeatureManager();
		}
		return instance;
	}

	public static void reset() {
		instance = null;
	}

	private FeatureManager() {
		initBaseFeatures();
	}
	
	private void initBaseFeatures(){
		// Every version starts with these two; MAPTRIP_EHORIZON removes both again below, since
		// setFeature with false deletes the entry.
		setFeature(Feature.COMP_MAP, true);
		setFeature(Feature.NAVIGATION, true);

		AppVersion appVersion = MaptripApplication.getAppVersion();
		// Versions without a case keep only the two base features; a null version would make this
		// switch throw NullPointerException.
		switch (appVersion) {
			case ROSENBAUER:
				setFeature(Feature.NUANCE_TTS, true);
				setFeature(Feature.HYBRID_ROUTING, true);

				break;
			case TORMAXX:
				setFeature(Feature.NUANCE_TTS, true);
				setFeature(Feature.COMP_TRAFFIC, true);
				setFeature(Feature.INTENT_API, true);

				break;
			case MAPTRIP:
				setFeature(Feature.DISPATCHER, true);
				setFeature(Feature.BLITZER_FIXED, true);
				setFeature(Feature.BLITZER_MOBILE, true);
				setFeature(Feature.CLEVER_TANKEN, true);
				setFeature(Feature.CLEVER_TANKEN_BACKGROUND, true);
				setFeature(Feature.CLEVER_TANKEN_ROUTE, true);
				setFeature(Feature.PREPARK, true);
				setFeature(Feature.PREPARK_ROUTE, true);
				setFeature(Feature.PREPARK_MENU, true);
				setFeature(Feature.PREPARK_FEEDBACK, true);
				setFeature(Feature.PREPARK_BACKGROUND, true);
				setFeature(Feature.HYBRID_ROUTING, true);
				setFeature(Feature.NUANCE_TTS, true);
				setFeature(Feature.INTENT_API, true);
				setFeature(Feature.HORIZONT, true);
				setFeature(Feature.COMP_TRAFFIC, true);
				setFeature(Feature.FUEL_SAVER, true);

				// Read only at construction; if developer options are switched on later,
				// applyDevOptionFeatures adds these features.
				if (AppSettingsManager.Instance() != null && AppSettingsManager.Instance().isDevOptionsEnabled()) {
					setFeature(Feature.MYSPIN, true);
					setFeature(Feature.BRIROTO, true);
					setFeature(Feature.RANKING, true);
					setFeature(Feature.CALENDAR, true);
					setFeature(Feature.VALTEREX, true);
				}

				break;
			case MAPTRIP_IDRIVE:
				setFeature(Feature.DISPATCHER, true);
				setFeature(Feature.NUANCE_TTS, true);

				break;
			case MAPTRIP_FLUCHT:
				setFeature(Feature.NUANCE_TTS, true);
				setFeature(Feature.EVACUATION, true);

				break;
			case MAPTRIP_BLAULICHT:
				setFeature(Feature.NUANCE_TTS, true);
				setFeature(Feature.BLAULICHT, true);
				setFeature(Feature.HYBRID_ROUTING, true);

				break;
			case MAPTRIP_STORE:
				setFeature(Feature.DISPATCHER, true);
				setFeature(Feature.MAP_OSM, true);
				setFeature(Feature.BOSCH, true);
				setFeature(Feature.BLITZER_FIXED, true);
				setFeature(Feature.CLEVER_TANKEN, true);
				setFeature(Feature.CLEVER_TANKEN_BACKGROUND, true);
				setFeature(Feature.PREPARK, true);
				setFeature(Feature.COMP_TRAFFIC, true);
				setFeature(Feature.GOOGLE_PLACES_ADDRESS, true);
				setFeature(Feature.W3W_ADDRESS, true);
				setFeature(Feature.GECO_OFFBOARD_STRUCTURED, true);
				setFeature(Feature.NUANCE_TTS, true);

				break;
			case MAPTRIP_EHORIZON:
				setFeature(Feature.MAP_TOMTOM, true);
				setFeature(Feature.BLITZER_FIXED, true);
				setFeature(Feature.BLITZER_MOBILE, true);
				setFeature(Feature.CLEVER_TANKEN, true);
				setFeature(Feature.CLEVER_TANKEN_BACKGROUND, true);
				setFeature(Feature.CLEVER_TANKEN_ALWAYS_ROUTE, true);
				setFeature(Feature.CLEVER_TANKEN_MPP, true);
				setFeature(Feature.COMP_TRAFFIC, true);
				setFeature(Feature.HORIZONT, true);
				setFeature(Feature.COMP_TRAFFIC_HORIZON_VIEW, true);
				setFeature(Feature.COMP_MAP, false);
				setFeature(Feature.NAVIGATION, false);

				break;
		}

		// Runs after the switch so a VALTEREX flag set above is visible.
		setValterexListener();
	}

	/**
	 * With the parking detection on (a developer option), its events go to the app's listener.
	 */
	private void setValterexListener() {
		// hasFeature here may already load licence features during construction, if the API is
		// initialized by then.
		if (hasFeature(Feature.VALTEREX)) {
			Valterex.getInstance(MaptripApplication.Instance().getApplicationContext())
					.setListener(new ValteRexListener(
										MaptripApplication.Instance().getApplicationContext()));
		}
	}

	/**
	 * Only adds features and never removes them, so turning developer options off leaves them
	 * enabled until reset(). For MAPTRIP it also enables W3W_ADDRESS and REPORT_FUELSTATIONS,
	 * which construction does not set. Repeated calls add no duplicates, but each installs a fresh
	 * Valterex listener when VALTEREX is on.
	 */
	public void applyDevOptionFeatures() {
		if (AppSettingsManager.Instance() != null && AppSettingsManager.Instance().isDevOptionsEnabled()) {
			AppVersion appVersion = MaptripApplication.getAppVersion();
			switch (appVersion) {
				case MAPTRIP:
					setFeature(Feature.MYSPIN, true);
					setFeature(Feature.BRIROTO, true);
					setFeature(Feature.RANKING, true);
					setFeature(Feature.W3W_ADDRESS, true);
					setFeature(Feature.REPORT_FUELSTATIONS, true);
					setFeature(Feature.CALENDAR, true);
					setFeature(Feature.VALTEREX, true);

					break;
				case MAPTRIP_STORE:
					setFeature(Feature.MYSPIN, true);
					setFeature(Feature.REPORT_FUELSTATIONS, true);

					break;
			}
			setValterexListener();
		}
	}

	/**
	 * Does nothing while the API is uninitialized, leaving the loaded flag false so a later
	 * hasFeature retries. Licence features are only added, never removed.
	 */
	public void initLicensedFeatures(){
		if (ApiHelper.isInitialized()) {
			Log.i("FeatureManager", "initLicensedFeatures");
			Iterable<LicenceFeature> ilf = Licence.getFeatures();
			if (ilf!=null) {
				// Counts entries so an empty licence iterable can be logged.
				int i=0;
				for (LicenceFeature lf : ilf) {
					i++;
					String name = lf.getName();
					lf.getAdditionalData();

					Log.i("FeatureManager", "API LicenseFeature " + name);

					// The first matching branch wins and unknown names are ignored; e.g. any name
					// starting with "TrafficEvents" enables TRAFFIC_EVENTS. A null name would
					// throw NullPointerException.
					if (name.equals(csLicensedFeature_FOLLOWME)) setFeature(Feature.API_FOLLOWME,true);
					else if (name.equals(csLicensedFeature_OPENLR)) setFeature(Feature.API_OPENLR,true);
					else if (name.equals(csLicensedFeature_REFROUTE)) setFeature(Feature.API_REFROUTE,true);
					else if (name.equals(csLicensedFeature_TRUCK)) setFeature(Feature.TRUCK,true);
					else if (name.startsWith(csLicensedFeature_TRAFFICEVENTS)) setFeature(Feature.TRAFFIC_EVENTS,true);
					else if (name.startsWith(csLicensedFeature_BLUELIGHT)) setFeature(Feature.API_BLUELIGHT_ROUTING,true);
					else if (name.startsWith(csLicensedFeature_EVAC)) setFeature(Feature.API_EVAC_ROUTING,true);
				}
				if (i==0) {
					Log.w("FeatureManager", "initLicensedFeatures empty iterator");
				}
			} else {
				Log.w("FeatureManager", "initLicensedFeatures no api iterator");
			}
			// Set even when the iterable was null or empty, so no further load is attempted.
			hasLicensedFeaturesLoaded = true;
		}
	}

	public boolean hasFeatureApi(Feature feature) {
		boolean result = false;
		if (ApiHelper.isInitialized() && hasFeature(feature)) {
			switch (feature) {
				// Both conditions must hold to refuse; with truck data missing but offboard
				// computation, the result stays true.
				case TRUCK:
					// truck routing is unavailable when computing onboard without truck data
					if (!ApiAppHelper.isTruckDataAvailable() && ApiHelper.Instance().getNavigationInit() == ComputationSite.ONBOARD)
						result = false;
					else
						result = true;
					break;

				default:
					result = true;
					break;
			}
		}
		return result;
	}

	public boolean hasFeature(Feature feature) {
		if (!hasLicensedFeaturesLoaded)
			initLicensedFeatures();

		// Linear search over the enabled list.
		return featureList.contains(feature);
	}

	/**
	 * Removing an absent feature is a no-op; adding a present one is skipped.
	 */
	public void setFeature(Feature feature, boolean value) {
		if (!value)
			featureList.remove(feature);
		else {
			if (!featureList.contains(feature)) {
				featureList.add(feature);
			}
		}
	}
	
	/**
	 * A null list is ignored; otherwise each entry is applied in order.
	 */
	public void setFeatures(List<Feature> features, boolean value) {
		if (features != null) {
			for (Feature feature : features) {
				setFeature(feature, value);
			}
		}
	}
	
	/**
	 * Walks features in enum declaration order, not enable order, e.g. with only COMP_MAP and
	 * NAVIGATION enabled it returns "COMP_MAP,NAVIGATION"; with none it returns an empty string.
	 * Each hasFeature call may trigger a licence load.
	 */
	public String getFeatureList() {
		String featureString = "";
		
		for (Feature f : Feature.values()) {
			if (hasFeature(f)) {
				// Places a separator before every name except the first.
				if (!featureString.isEmpty())
					featureString = featureString + ",";
				
				featureString = featureString + f.name();
			}
		}
		return featureString;
	}
}
