/*
 * Lists four location kinds, unknown, sign, car and last GPS, with no attached ids, so only their
 * ordinal order numbers them.
 */
package com.bosch.mip.data;

public enum RoadSignLocationTypes {
    ROAD_SIGN_LOCATION_UNKNOWN,
    ROAD_SIGN_LOCATION_SIGN,

    ROAD_SIGN_LOCATION_CAR,

    ROAD_SIGN_LOCATION_LASTGPS;
}
