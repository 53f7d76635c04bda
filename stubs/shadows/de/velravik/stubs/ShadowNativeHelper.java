// Stand-in for the native engine's entry points (libmaptripApi) in api.internal.NativeHelper.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.GpsListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Takes the system paths the app gives the engine before it is initialised and the GPS fixes
 * (which become the current position, reported back to the GpsListener without map matching),
 * and brings the stand-in's callbacks onto the GL thread the way the engine does: through the
 * app's NativeHelper.threadSync, which calls threadSyncCallback back there.
 */
@Implements(value = NativeHelper.class, isInAndroidSdk = false)
public class ShadowNativeHelper {

	private static final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();
	private static int nextFunction = 1;
	/** The previous fix: latitude, longitude, time in ms. */
	private static double[] lastFix;

	@Implementation
	protected static void setSystemPaths(String systemPath, String cachePath, String dataPath) {
		ShadowApi.setSystemPaths(systemPath, cachePath, dataPath);
	}

	@Implementation
	protected static void gpsUpdate(double latitude, double longitude, double altitude, double horizontalAccuracy,
			double verticalAccuracy, double heading, long timestamp) {
		double speed = 0;
		synchronized (ShadowNativeHelper.class) {
			if (lastFix != null && timestamp > lastFix[2])
				speed = distance(lastFix[0], lastFix[1], latitude, longitude) / (timestamp - lastFix[2]) * 3600;
			lastFix = new double[] { latitude, longitude, timestamp };
		}
		ShadowWaypoint.setCurrentGpsPosition(
				ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(latitude, longitude)));
		GpsListener listener = ReflectionHelpers.getStaticField(Gps.class, "gpsListener");
		if (listener != null)
			listener.positionUpdate(latitude, longitude, altitude, speed, heading, horizontalAccuracy, new Date(timestamp));
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Runs job on the GL thread (at once when already there), without waiting for it. */
	static void post(Runnable job) {
		int function;
		synchronized (pending) {
			function = nextFunction++;
			pending.put(function, job);
		}
		NativeHelper.threadSync(0, function, 0, 0);
	}

	@Implementation
	protected static void threadSyncCallback(int apiId, int functionId, int param) {
		Runnable job;
		synchronized (pending) {
			job = pending.remove(functionId);
		}
		if (job != null)
			job.run();
	}

	@Resetter
	public static void reset() {
		synchronized (pending) {
			pending.clear();
		}
		synchronized (ShadowNativeHelper.class) {
			lastFix = null;
		}
	}
}
