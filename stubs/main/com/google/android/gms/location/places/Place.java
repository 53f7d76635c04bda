/*
 * Part of the stand-in for the old Google Places API (com.google.android.gms.location.places),
 * which no served Play services version holds. The client connects where Play services are
 * available; its requests go to the Places server, whose replacement on this machine is
 * stubs/servers' GeocoderServer (GeoDataApi.SERVER).
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
