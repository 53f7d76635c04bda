/*
 * Static native interface for following a GPS path: start, pause, continue, stop, recording events
 * and simulation. One FollowMeRouteListener is held, and its result methods mirror these calls.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.FmrStopMode;

public final class FollowMeRoute {
	/**
	 * Only one listener is kept. Registering again overwrites it, and the field is set before
	 * initFollowMeRouteCallbacks runs.
	 */
	private static FollowMeRouteListener followmerouteListener;

	public static void registerListener(FollowMeRouteListener listener) {
		followmerouteListener = listener;
		initFollowMeRouteCallbacks();
	}

	private static native void initFollowMeRouteCallbacks();
	public native static int startFollowGpsPath(String nmeaRoute);
	public native static int pauseFollowGpsPath();
	public native static int continueFollowGpsPath();
	public native static int stopFollowGpsPath();
	public native static int isFollowMeRoutePaused();
	public native static int addFollowMeEventToRecord(String userData);
	/**
	 * Takes the FmrStopMode constant itself rather than an int code.
	 */
	public native static int setStopMode(FmrStopMode stopModeParam);
	public native static int startFollowMeSimulation(String referenceRoute);
	public native static int getFollowMeRouteFile();
	

}
