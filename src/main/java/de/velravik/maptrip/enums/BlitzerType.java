package de.velravik.maptrip.enums;

/**
 * list of different camera types
 *
 */
public enum BlitzerType {
    UNDEFINED, CAMERA_FIXED, CAMERA_MOBILE, END_OF_TRAFFIC_JAM_HAZARD, ACCIDENT_HAZARD, ICE_HAZARD, DUMMY
}
