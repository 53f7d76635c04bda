/*
 * Geocodes a postal address in native code and reads a geocoded address back by the geocodeId that
 * GeocoderListener.geocodeAddressResult reports.
 */
package de.velravik.android.mti;

public final class Geocoder {
	private static GeocoderListener geocoderListener;

	public static void registerListener(GeocoderListener listener) {
		geocoderListener = listener;
		initGeocoderCallbacks();
	}

	private static native void initGeocoderCallbacks();

	public static native int geocodeAddress(String country, String region,
			String city, String postalCode, String street, String houseNumber);
	
	public static native int getGeocodedAddress(int geocodeId);

}
