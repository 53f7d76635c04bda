// Stand-in for the native engine's entry points (libmaptripApi) in api.internal.NativeHelper.
package de.velravik.stubs;

import de.velravik.android.api.internal.NativeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Takes the system paths the app gives the engine before it is initialised and the GPS fixes
 * (handed to the position processing, {@link ShadowGps}), passes the engine's timers on when they
 * run out, writes the crash dumps asked for, and brings the stand-in's callbacks onto the GL thread
 * the way the engine does: through the app's NativeHelper.threadSync, which calls
 * threadSyncCallback back there.
 */
@Implements(value = NativeHelper.class, isInAndroidSdk = false)
public class ShadowNativeHelper {

	private static final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();
	private static int nextFunction = 1;

	@Implementation
	protected static void setSystemPaths(String systemPath, String cachePath, String dataPath) {
		ShadowApi.setSystemPaths(systemPath, cachePath, dataPath);
	}

	/**
	 * A GPS fix, as the app's location manager passes it: speed in m/s, bearing (-1 for none),
	 * accuracy in metres, time in seconds. Ignored while a simulated guidance drives the position.
	 */
	@Implementation
	protected static void gpsUpdate(double latitude, double longitude, double altitude, double speed,
			double bearing, double accuracy, long timeSeconds) {
		if (ShadowNavigation.isSimulating())
			return;
		ShadowGps.position(latitude, longitude, altitude, speed * 3.6, bearing, accuracy, timeSeconds * 1000);
	}

	/** A timer of the engine's (NativeHelper.registerTimer) ran out, on the GL thread. */
	@Implementation
	protected static void apiTimerTimeout(int apiID,
			@ClassName("de.velravik.android.api.internal.ApiTimer") Object timer) {
		if (!ShadowNavigation.timerTimeout(apiID))
			ShadowFollowMeRoute.timerTimeout(apiID);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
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

	/** Where the engine's crash handler writes its dumps (a directory), or null when it is off. */
	private static String dumpDirectory;

	@Implementation
	protected static synchronized void enableBreakpad(String path, boolean value) {
		dumpDirectory = value ? path : null;
	}

	/**
	 * A dump of the running app on request, as the engine's crash handler writes it: a file named
	 * by a new id in the dump directory (a minidump mark and the threads' stacks), reported to the
	 * app through NativeHelper.nativeCrashed as a requested dump.
	 */
	@Implementation
	protected static void writeBreakpadDump() {
		String directory;
		synchronized (ShadowNativeHelper.class) {
			directory = dumpDirectory;
		}
		if (directory == null)
			return;
		File dump = new File(directory, UUID.randomUUID() + ".dmp");
		try (PrintStream out = new PrintStream(new FileOutputStream(dump), false, "UTF-8")) {
			out.println("MDMP");
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				out.println(thread.getKey().getName());
				for (StackTraceElement frame : thread.getValue())
					out.println("  at " + frame);
			}
		} catch (IOException e) {
			return;
		}
		NativeHelper.nativeCrashed(dump.getPath(), true);
	}

	@Resetter
	public static void reset() {
		synchronized (pending) {
			pending.clear();
		}
		synchronized (ShadowNativeHelper.class) {
			dumpDirectory = null;
		}
	}
}
