/*
 * Maps horizon item types to the app's string and drawable resources, and trims or disables types
 * depending on the running app version. getAvailableTypes only filters the array it returns.
 * disableNonEHorizonAppTypes switches types off in the shared HorizontController and
 * RouteDataManager singletons, so its effect stays for later users of those objects. Each lookup
 * returns -1 for null or for a type it has no resource for, and callers must test for that before
 * using the value as a resource ID.
 */
package de.velravik.maptrip.apihelper.horizont;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.apihelper.route.RouteDataType;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HorizontHelper {

	/**
	 * Keeps enum declaration order; for MAPTRIP_EHORIZON the plain curve types and GRADIENT are
	 * dropped, giving 21 of the 24 constants, and every other version gets all 24.
	 */
	public static HorizontItemType[] getAvailableTypes() {
		ArrayList<HorizontItemType> list = new ArrayList<HorizontItemType>();
		list.addAll(Arrays.asList(HorizontItemType.values()));

		final AppVersion appVersion = MaptripApplication.getAppVersion();
		switch (appVersion) {
		case MAPTRIP_EHORIZON:
			list.remove(HorizontItemType.CURVE_LEFT);
			list.remove(HorizontItemType.CURVE_RIGHT);
			list.remove(HorizontItemType.GRADIENT);
			break;
		default:
			break;
		}

		HorizontItemType[] arr = new HorizontItemType[list.size()];
		list.toArray(arr);
		return arr;
	}

	/**
	 * Only ever sets flags to disabled and never re-enables one, so a type switched off earlier
	 * stays off after this runs.
	 */
	public static void disableNonEHorizonAppTypes() {
		final AppVersion appVersion = MaptripApplication.getAppVersion();

		// Applied for every app version, before the version-specific branches.
		RouteDataManager.Instance().setTypeDisabled(RouteDataType.GRADIENT, true);
		HorizontController.Instance().setTypeDisabled(HorizontItemType.CURVE_LEFT, true);
		HorizontController.Instance().setTypeDisabled(HorizontItemType.CURVE_RIGHT, true);

		// Every version except MAPTRIP_STORE also loses flow-based jam route data and the hard
		// jam-end item.
		if (appVersion != AppVersion.MAPTRIP_STORE) {
			RouteDataManager.Instance().setTypeDisabled(RouteDataType.TRAFFIC_JAM_FLOW_BASED, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.HARD_TRAFFIC_JAM_END, true);
		}

		// The e-horizon version only changes the curve limit. All other versions lose the flow,
		// speed-limit and sharp-curve items and every POI type except POI_TRAFFIC_DANGER, leaving
		// WRONG_WAY_DRIVER and POI_TRAFFIC_DANGER among the active items.
		if (appVersion == AppVersion.MAPTRIP_EHORIZON) {
			RouteDataManager.Instance().setCurveLimit(0.0001);
		} else {
			HorizontController.Instance().setTypeDisabled(HorizontItemType.FLOW_GREEN_RED, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.FLOW_GREEN_YELLOW, true);

			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_ALDI, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_BLITZER, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_BURGERKING, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_EDEKA, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_FUELSTOP, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_LIDL, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_MCDONALDS, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_REWE, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_STARBUCKS, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_SUBWAY, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_TRAFFIC_ACCIDENT, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_TRAFFIC_JAM, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.POI_TRAFFIC_ROADWORK, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.SPEEDLIMIT, true);

			HorizontController.Instance().setTypeDisabled(HorizontItemType.SHARP_CURVE_LEFT, true);
			HorizontController.Instance().setTypeDisabled(HorizontItemType.SHARP_CURVE_RIGHT, true);
			// Route data for curves and speed limits is switched off too, alongside the matching
			// horizon items.
			RouteDataManager.Instance().setTypeDisabled(RouteDataType.CURVE, true);
			RouteDataManager.Instance().setTypeDisabled(RouteDataType.SPEEDLIMIT, true);
		}
	}

	/**
	 * A null waypoint and a waypoint with a null type both end as -1, the latter through the
	 * overload.
	 */
	public static int getHorizontTitle(HorizontWaypoint wpt) {
		if (wpt == null)
			return -1;
		HorizontItemType type = wpt.type;
		return getHorizontTitle(type);
	}

	/**
	 * CURVE_LEFT, CURVE_RIGHT and GRADIENT have no title and yield -1; the sharp curve types reuse
	 * the plain curve strings.
	 */
	public static int getHorizontTitle(HorizontItemType type) {
		if (type == null)
			return -1;
		switch (type) {
		case FLOW_GREEN_RED:
			return R.string.horizont_flow_green_red;
		case FLOW_GREEN_YELLOW:
			return R.string.horizont_flow_green_yellow;
		case SHARP_CURVE_LEFT:
			return R.string.horizont_curve_left;
		case SHARP_CURVE_RIGHT:
			return R.string.horizont_curve_right;
		case WRONG_WAY_DRIVER:
			return R.string.horizont_wrong_way_driver;
		case POI_TRAFFIC_ACCIDENT:
			return R.string.horizont_traffic_accident;
		case POI_TRAFFIC_ROADWORK:
			return R.string.horizont_traffic_roadwork;
		// Falls through, so a hard jam end is shown with the same text as an ordinary jam.
		case POI_TRAFFIC_JAM:
		case HARD_TRAFFIC_JAM_END:
			return R.string.horizont_traffic_jam;
		case POI_TRAFFIC_DANGER:
			return R.string.horizont_danger;
		case SPEEDLIMIT:
			return R.string.horizont_speedlimit;
		case POI_FUELSTOP:
			return R.string.horizont_poi_fuelstation;
		case POI_BLITZER:
			return R.string.horizont_poi_blitzer;
		case POI_ALDI:
			return R.string.poi_aldi;
		case POI_LIDL:
			return R.string.poi_lidl;
		case POI_EDEKA:
			return R.string.poi_edeka;
		case POI_REWE:
			return R.string.poi_rewe;
		case POI_MCDONALDS:
			return R.string.poi_mcdonalds;
		case POI_BURGERKING:
			return R.string.poi_burgerking;
		case POI_SUBWAY:
			return R.string.poi_subway;
		case POI_STARBUCKS:
			return R.string.poi_starbucks;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Covers the same types as the titles except SPEEDLIMIT, which has no icon and so returns -1
	 * along with the plain curves and GRADIENT.
	 */
	public static int getHorizontIcon(HorizontWaypoint wpt) {
		if (wpt == null || wpt.type == null)
			return -1;
		HorizontItemType type = wpt.type;
		switch (type) {
		// FLOW_GREEN_RED reuses the traffic jam icon rather than a drawable of its own.
		case FLOW_GREEN_RED:
			return R.drawable.ic_horizont_traffic_jam;
		case FLOW_GREEN_YELLOW:
			return R.drawable.ic_horizont_flow_green_yellow;
		case SHARP_CURVE_LEFT:
			return R.drawable.ic_horizont_curve_left;
		case SHARP_CURVE_RIGHT:
			return R.drawable.ic_horizont_curve_right;
		case WRONG_WAY_DRIVER:
			return R.drawable.ic_horizont_wrong_way_driver;
		case POI_TRAFFIC_ACCIDENT:
			return R.drawable.ic_horizont_traffic_accident;
		case POI_TRAFFIC_ROADWORK:
			return R.drawable.ic_horizont_traffic_roadwork;
		case POI_TRAFFIC_JAM:
		case HARD_TRAFFIC_JAM_END:
			return R.drawable.ic_horizont_traffic_jam;
		case POI_TRAFFIC_DANGER:
			return R.drawable.ic_horizont_danger;
		case POI_FUELSTOP:
			return R.drawable.ic_horizont_poi_fuelstop;
		case POI_BLITZER:
			return R.drawable.ic_horizont_poi_blitzer;
		case POI_ALDI:
			return R.drawable.ic_horizont_poi_aldi;
		case POI_LIDL:
			return R.drawable.ic_horizont_poi_lidl;
		case POI_EDEKA:
			return R.drawable.ic_horizont_poi_edeka;
		case POI_REWE:
			return R.drawable.ic_horizont_poi_rewe;
		case POI_MCDONALDS:
			return R.drawable.ic_horizont_poi_mcdonalds;
		case POI_BURGERKING:
			return R.drawable.ic_horizont_poi_burgerking;
		case POI_SUBWAY:
			return R.drawable.ic_horizont_poi_subway;
		case POI_STARBUCKS:
			return R.drawable.ic_horizont_poi_starbucks;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Only the flow, sharp curve, wrong-way, accident, roadwork, jam and danger types have a
	 * warning image; SPEEDLIMIT, POI_FUELSTOP, POI_BLITZER and the chain POIs return -1.
	 */
	public static int getHorizontWarningImage(HorizontItemType type) {
		if (type == null)
			return -1;
		switch (type) {
		// FLOW_GREEN_RED again shares the traffic jam image.
		case FLOW_GREEN_RED:
			return R.drawable.horizont_warning_traffic_jam;
		case FLOW_GREEN_YELLOW:
			return R.drawable.horizont_warning_flow_green_yellow;
		case SHARP_CURVE_LEFT:
			return R.drawable.horizont_warning_curve_left;
		case SHARP_CURVE_RIGHT:
			return R.drawable.horizont_warning_curve_right;
		case WRONG_WAY_DRIVER:
			return R.drawable.horizont_warning_wrong_way_driver;
		case POI_TRAFFIC_ACCIDENT:
			return R.drawable.horizont_warning_accident;
		case POI_TRAFFIC_ROADWORK:
			return R.drawable.horizont_warning_traffic_roadwork;
		case POI_TRAFFIC_JAM:
		case HARD_TRAFFIC_JAM_END:
			return R.drawable.horizont_warning_traffic_jam;
		case POI_TRAFFIC_DANGER:
			return R.drawable.horizont_warning_danger;
		default:
			break;
		}
		return -1;
	}

}
