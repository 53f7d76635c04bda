/*
 * Controls the map view through native code: viewing height in metres, the centre point given as
 * longitude then latitude, and showing or hiding named layers. Only one listener is held.
 */
package de.velravik.android.mti;

public final class Mapviewer {
	private static MapviewerListener mapviewerListener;

	public static void registerListener(MapviewerListener listener) {
		mapviewerListener = listener;
		initMapviewerCallbacks();
	}

	private static native void initMapviewerCallbacks();

	public native static int setViewingHeight(double metres);
	public native static int setCenterPoint(double longitude, double latitude);
	public native static int showDynamicLayer(String layerName, String layerData);
	public native static int hideLayer(String layerName);
	
}
