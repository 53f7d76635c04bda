// Stand-in for the native map viewer (libmaptripApi) in maptripapi.Mapviewer.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.MapviewerListener;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.TrafficLayer;

import java.io.File;
import java.util.Calendar;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * A map viewer that draws nothing: it starts and stops, takes its frame and renders only while
 * the engine is initialised and the viewer started, and keeps the camera (centre, viewing
 * distance, day / night mode, perspective), whether truck attributes are shown as set and the
 * directory of the vehicle icon (taken when it is there); in
 * automatic day / night mode it is night from 20:00 to 6:00. Routes and catchment polygons are
 * shown without a picture. The
 * viewing distance is the ground (metres) shown across the frame's width, seen from above; frame
 * coordinates map to the ground through it. Gestures move and zoom the camera and are reported
 * to the MapviewerListener. What it shows besides (POI categories, layers, traffic, route
 * comparisons) is kept by the stand-ins of those parts.
 */
@Implements(value = Mapviewer.class, isInAndroidSdk = false)
public class ShadowMapviewer {

	private static boolean started;
	private static int frameWidth, frameHeight;
	private static Position center = new Position(0, 0);
	private static double viewingDistance = 1000;
	private static DayNightMode dayNightMode = DayNightMode.DAY_MODE;
	private static boolean showExtendedVehicleAttributes;
	private static MapPerspective perspective = MapPerspective.PERSPECTIVE_3D;
	private static String vehicleIconPath;

	@Implementation
	protected static synchronized ApiError startNative() {
		if (!ShadowApi.isInitialized())
			return ApiError.OPERATION_INVALID;
		started = true;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized ApiError stopNative() {
		started = false;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized ApiError setFrame(int x, int y, int width, int height, Orientation orientation) {
		if (width <= 0 || height <= 0)
			return ApiError.WRONG_PARAM;
		frameWidth = width;
		frameHeight = height;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized ApiError render() {
		return started && ShadowApi.isInitialized() && frameWidth > 0 && frameHeight > 0 ? ApiError.OK
				: ApiError.OPERATION_INVALID;
	}

	/** The centre, given in WGS84 or internal coordinates ({@link ShadowProjection#internal}). */
	@Implementation
	protected static synchronized ApiError setCenterPointNative(Position pos) {
		if (pos == null)
			return ApiError.WRONG_PARAM;
		Position internal = ShadowProjection.internal(pos);
		center = new Position(internal.getXCoord(), internal.getYCoord());
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized Position getCenterPointNative() {
		return new Position(center.getXCoord(), center.getYCoord());
	}

	@Implementation
	protected static synchronized ApiError setViewingDistanceNative(double distanceInMeters) {
		if (distanceInMeters <= 0)
			return ApiError.WRONG_PARAM;
		viewingDistance = distanceInMeters;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized double getViewingDistance() {
		return viewingDistance;
	}

	@Implementation
	protected static synchronized ApiError setPerspectiveNative(MapPerspective viewMode) {
		if (viewMode == null)
			return ApiError.WRONG_PARAM;
		perspective = viewMode;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized MapPerspective getPerspectiveNative() {
		return perspective;
	}

	/** Metres of ground per pixel of the frame. */
	@Implementation
	protected static synchronized double getGroundResolutionNative() {
		return frameWidth > 0 ? viewingDistance / frameWidth : 0;
	}

	/** The viewing distance that shows the region between two positions (internal coordinates) in the frame. */
	@Implementation
	protected static synchronized double getViewingDistanceForRegionNative(Position pos1, Position pos2) {
		double scale = MapRoads.scale(pos1);
		double width = Math.abs(pos2.getXCoord() - pos1.getXCoord()) * scale;
		double height = Math.abs(pos2.getYCoord() - pos1.getYCoord()) * scale;
		return Math.max(width, frameHeight > 0 ? height * frameWidth / frameHeight : height);
	}

	/** The ground position (internal coordinates) at a frame position (pixels, y down). */
	@Implementation
	protected static synchronized Position getGeoCoordFromFrameCoordNative(Position frame) {
		double perUnit = getGroundResolutionNative() / MapRoads.scale(center);
		return new Position(center.getXCoord() + (frame.getXCoord() - frameWidth / 2.0) * perUnit,
				center.getYCoord() - (frame.getYCoord() - frameHeight / 2.0) * perUnit);
	}

	private static MapviewerListener listener() {
		return ReflectionHelpers.getStaticField(Mapviewer.class, "mapviewerListener");
	}

	/** A drag on the map by (dx, dy) pixels: the ground moves with the finger. */
	static void move(double dx, double dy) {
		synchronized (ShadowMapviewer.class) {
			double perUnit = getGroundResolutionNative() / MapRoads.scale(center);
			center = new Position(center.getXCoord() - dx * perUnit, center.getYCoord() + dy * perUnit);
		}
		MapviewerListener listener = listener();
		if (listener != null)
			listener.mapCenterChange((int) Math.round(dx), (int) Math.round(dy));
	}

	/** A pinch by the given factor (above 1 spreads the fingers: closer). */
	static void zoom(double factor) {
		synchronized (ShadowMapviewer.class) {
			viewingDistance /= factor;
		}
		MapviewerListener listener = listener();
		if (listener != null)
			listener.mapZoomed();
	}

	/** The start (true) or end of a motion of the map by the user. */
	static void motion(boolean start) {
		MapviewerListener listener = listener();
		if (listener != null) {
			if (start)
				listener.mapMotionStart();
			else
				listener.mapMotionStop();
		}
	}

	@Implementation
	protected static synchronized ApiError setDayNightModeNative(DayNightMode mode) {
		dayNightMode = mode;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized DayNightMode getDayNightModeNative() {
		return dayNightMode;
	}

	/** In automatic mode by the time of day: night from 20:00 to 6:00. */
	@Implementation
	protected static synchronized DayNightMode getActiveDayNightStatusNative() {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return dayNightMode == DayNightMode.NIGHT_MODE || dayNightMode == DayNightMode.AUTOMATIC_DAY_NIGHT_MODE
				&& (hour >= 20 || hour < 6) ? DayNightMode.NIGHT_MODE : DayNightMode.DAY_MODE;
	}

	@Implementation
	protected static ApiError showRouteNative(Navigation route, long color, long borderColor) {
		return route == null ? ApiError.WRONG_PARAM : ApiError.OK;
	}

	@Implementation
	protected static ApiError hideRouteNative(Navigation route) {
		return route == null ? ApiError.WRONG_PARAM : ApiError.OK;
	}

	@Implementation
	protected static ApiError showCatchmentPolygonNative(Navigation route, long color, long borderColor) {
		return route == null ? ApiError.WRONG_PARAM : ApiError.OK;
	}

	@Implementation
	protected static ApiError hideCatchmentPolygonNative(Navigation route) {
		return route == null ? ApiError.WRONG_PARAM : ApiError.OK;
	}

	@Implementation
	protected static synchronized ApiError setShowExtendedVehicleAttributesNative(boolean attributesEnabled) {
		showExtendedVehicleAttributes = attributesEnabled;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized boolean getShowExtendedVehicleAttributes() {
		return showExtendedVehicleAttributes;
	}

	/** The directory of the vehicle icon (a company's car icon), taken when it is there. */
	@Implementation
	protected static synchronized ApiError setVehicleIconPathNative(String path) {
		if (path == null || !new File(path).exists())
			return ApiError.WRONG_PATH;
		vehicleIconPath = path;
		return ApiError.OK;
	}

	// POI categories shown ({@link ShadowPoiCategory}), layers, traffic and route comparisons ({@link ShadowTraffic})

	@Implementation
	protected static ApiError showPoisOfCategoryNative(PoiCategory category) {
		return ShadowPoiCategory.show(category, true);
	}

	@Implementation
	protected static ApiError hidePoisOfCategoryNative(PoiCategory category) {
		return ShadowPoiCategory.show(category, false);
	}

	@Implementation
	protected static boolean isPoiCategoryVisible(PoiCategory category) {
		return ShadowPoiCategory.isShown(category);
	}

	@Implementation
	protected static ApiError setLayerVisibleNative(String layerName) {
		return ShadowTraffic.showLayer(layerName, true);
	}

	@Implementation
	protected static ApiError setLayerInvisibleNative(String layerName) {
		return ShadowTraffic.showLayer(layerName, false);
	}

	@Implementation
	protected static boolean isLayerVisibleNative(String layerName) {
		return ShadowTraffic.isLayerShown(layerName);
	}

	@Implementation
	protected static ApiError showTrafficInfoNative(TrafficLayer layer) {
		return ShadowTraffic.showTrafficInfo(layer);
	}

	@Implementation
	protected static ApiError showRouteComparisonNative(RouteComparison comparison, long colorOldRoute,
			long borderColorOldRoute, long colorNewRoute, long borderColorNewRoute) {
		return ShadowTraffic.showComparison(comparison);
	}

	@Implementation
	protected static ApiError hideRouteComparisonNative(RouteComparison comparison) {
		return ShadowTraffic.showComparison(comparison);
	}

	@Resetter
	public static synchronized void reset() {
		started = false;
		frameWidth = frameHeight = 0;
		center = new Position(0, 0);
		viewingDistance = 1000;
		dayNightMode = DayNightMode.DAY_MODE;
		showExtendedVehicleAttributes = false;
		perspective = MapPerspective.PERSPECTIVE_3D;
		vehicleIconPath = null;
	}
}
