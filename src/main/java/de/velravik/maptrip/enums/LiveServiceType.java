package de.velravik.maptrip.enums;

/**
 * enum contains different type type on how to display live services (only in map view,
 * only new destination,
 * map and new destination,
 * invisible or only traffic
 */
public enum LiveServiceType {
    ONLY_MAP, ONLY_NEW_DESTINATION, MAP_NEW_DESTINATION, NOT_VISIBLE, TRAFFIC
}
