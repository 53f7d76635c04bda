/*
 * Manages named POI layers in native code. A layer is added with an nltdCatalog string, items are
 * added to a named layer with data and coordinates, and layers or items can be removed.
 */
package de.velravik.android.mti;

public final class Poi {
	private static PoiListener poiListener;

	public static void registerListener(PoiListener listener) {
		poiListener = listener;
		initPoiCallbacks();
	}

	private static native void initPoiCallbacks();

	public native static int addPoiLayer(String layerName, String nltdCatalog);
	public native static int deletePoiLayer(String layerName);
	public native static int deleteAllPoiLayer();
	public native static int addPoiItem(String layerName, String poiData, double longitude, double latitude);
	public native static int deletePoiItem(String layerName, String poiTag);
	
}
