// Stand-in for the native engine's position processing (libmaptripApi) in maptripapi.Gps.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.GpsListener;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.GpsFileType;
import de.velravik.android.maptripapi.enums.LocationProcessingMode;

import java.util.Date;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Takes each position (a GPS fix or a simulated one): it becomes the current position, the map is
 * centred on it while the location processing mode says so (car icon and centred map at start),
 * the GpsListener hears of it, then map matching, the guidance, the GPS loggers ({@link GpsLogs})
 * and a follow-me route. Keeps the simulation speed factor.
 */
@Implements(value = Gps.class, isInAndroidSdk = false)
public class ShadowGps {

	private static final int DEFAULT_MODE = LocationProcessingMode.CAR_ICON.getIntVal()
			| LocationProcessingMode.CENTER_MAP.getIntVal();
	private static int mode = DEFAULT_MODE;
	private static double simulationSpeed = 1;

	@Implementation
	protected static synchronized ApiError setLocationProcessingModeNative(int newMode) {
		if (newMode < 0 || newMode > DEFAULT_MODE)
			return ApiError.WRONG_PARAM;
		mode = newMode;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized int getLocationProcessingModeNative() {
		return mode;
	}

	@Implementation
	protected static synchronized ApiError setGPSSimulationSpeedNative(double factor) {
		if (factor <= 0)
			return ApiError.WRONG_PARAM;
		simulationSpeed = factor;
		return ApiError.OK;
	}

	static synchronized double getSimulationSpeed() {
		return simulationSpeed;
	}

	/** A new position (WGS84), speed in km/h, heading in degrees, time in ms. */
	static void position(double latitude, double longitude, double altitude, double speedKmh, double heading,
			double accuracy, long timeMs) {
		Position internal = ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(latitude, longitude));
		ShadowWaypoint.setCurrentGpsPosition(internal);
		ShadowVehicleProfile.checkRestrictions(latitude, longitude);
		boolean center;
		synchronized (ShadowGps.class) {
			center = (mode & LocationProcessingMode.CENTER_MAP.getIntVal()) != 0;
		}
		if (center)
			ShadowMapviewer.setCenterPointNative(internal);
		GpsListener listener = ReflectionHelpers.getStaticField(Gps.class, "gpsListener");
		if (listener != null)
			listener.positionUpdate(latitude, longitude, altitude, speedKmh, heading, accuracy, new Date(timeMs));
		ShadowNavigation.positionChanged(internal);
		GpsLogs.position(latitude, longitude, speedKmh, heading, timeMs);
		ShadowFollowMeRoute.positionChanged(internal);
		LivePois.positionChanged(internal, heading);
	}

	@Implementation
	protected static int startLoggingNative(String fileName, GpsFileType type) {
		return GpsLogs.start(fileName, type);
	}

	@Implementation
	protected static ApiError stopLoggingNative(int loggerId) {
		return GpsLogs.stop(loggerId);
	}

	@Implementation
	protected static ApiError addActionToLogNative(FmrActionType action, String text) {
		return GpsLogs.note(GpsLogs.ACTION, action.getIntVal(), text);
	}

	@Implementation
	protected static ApiError addEventToLogNative(int eventType, String text) {
		return GpsLogs.note(GpsLogs.EVENT, eventType, text);
	}

	@Resetter
	public static synchronized void reset() {
		GpsLogs.reset();
		mode = DEFAULT_MODE;
		simulationSpeed = 1;
	}
}
