/*
 * Drives route guidance in native code. It builds a destination list from coordinates or from
 * Geocoder geocodeIds, starts navigation, simulation or file-based routes, and queries the list.
 * One NavigationListener is held, and it is set before the native callbacks are initialised.
 */
package de.velravik.android.mti;

public final class Navigation {
	private static NavigationListener navigationListener;

	public static void registerListener(NavigationListener listener) {
		navigationListener = listener;
		initNavigationCallbacks();
	}

	private static native void initNavigationCallbacks();

	public native static int startNavigation();
	public native static int stopNavigation();
	public native static int startRouteFromFile(String filename);
	public native static int startSimulation();
	/**
	 * geocodeId is the value delivered by GeocoderListener.geocodeAddressResult.
	 */
	public native static int insertGeocodedDestination(int position, int geocodeId);
	public native static int appendGeocodedDestination(int geocodeId);
	/**
	 * Coordinates go longitude first, then latitude, as in every coordinate call here. position
	 * selects where in the destination list the point is inserted.
	 */
	public native static int insertDestinationCoordinate(int position, double longitude, double latitude);
	public native static int appendDestinationCoordinate(double longitude, double latitude);
	public native static int getDestinationCoordinate(int destinationPosition);

	public native static int getReferenceRouteFile();
	public native static int markDestinationCoordinateAsViaPoint(int index, int viaPointState);
	public native static int getDestinationCoordinateCount();
	public native static int removeAllDestinationCoordinates();
	public native static int getCurrentDestination();
	public native static int startReferenceRoute(String filename, boolean doReplayOnly);

}
