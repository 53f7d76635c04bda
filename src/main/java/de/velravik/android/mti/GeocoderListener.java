/*
 * Receives geocoding results. The first gives the geocodeId used by getGeocodedAddress and by the
 * Navigation geocoded-destination calls; the second gives coordinates and address fields.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface GeocoderListener {
	
	public void geocodeAddressResult(int requestId, int geocodeId, ApiError errorMsg);
	public void getGeocodedAddressResult(int requestId, ApiError error, double longitude,
			double latitude, String country, String region, String city, String postalcode,
			String street, String houseNumber);
}
