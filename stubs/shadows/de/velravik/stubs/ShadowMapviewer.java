// Stand-in for the native map viewer (libmaptripApi) in maptripapi.Mapviewer.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.Orientation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A map viewer that draws nothing: it starts and stops, takes its frame and renders only while
 * the engine is initialised and the viewer started, and keeps the camera (centre, viewing
 * distance, day / night mode) as set.
 */
@Implements(value = Mapviewer.class, isInAndroidSdk = false)
public class ShadowMapviewer {

	private static boolean started;
	private static int frameWidth, frameHeight;
	private static Position center = new Position(0, 0);
	private static double viewingDistance = 1000;
	private static DayNightMode dayNightMode = DayNightMode.DAY_MODE;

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

	@Implementation
	protected static synchronized ApiError setCenterPointNative(Position pos) {
		if (pos == null)
			return ApiError.WRONG_PARAM;
		center = new Position(pos.getXCoord(), pos.getYCoord());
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
		return viewMode == null ? ApiError.WRONG_PARAM : ApiError.OK;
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

	/** In automatic mode the stand-in shows the day colours. */
	@Implementation
	protected static synchronized DayNightMode getActiveDayNightStatusNative() {
		return dayNightMode == DayNightMode.NIGHT_MODE ? DayNightMode.NIGHT_MODE : DayNightMode.DAY_MODE;
	}

	@Resetter
	public static synchronized void reset() {
		started = false;
		frameWidth = frameHeight = 0;
		center = new Position(0, 0);
		viewingDistance = 1000;
		dayNightMode = DayNightMode.DAY_MODE;
	}
}
