package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * Requests directions; the result is delivered to the listener passed with the request.
 */
interface DirectionsRequester extends GCommon {

    /**
     * Requests directions for the mode specified in the mode param.
     *
     * @param requestTime The request time
     * @param fromLocation The latlng of the origin of the route
     * @param toLocation The latlng of the destination of the route
     * @param mode The mode of transport to request directions for
     * @param callback The callback used when the directions are updated
     */
    void requestDirections(long requestTime, GLatLng fromLocation, GLatLng toLocation, int mode,
                           GDirectionsListener callback);
}
