/*
 * Itinerary source kinds as plain constants without fields or lookup methods.
 */
package de.velravik.maptrip.enums;

public enum ItineraryType {
    ITINERARY, FOLLOWME_REF_ROUTE, OPENLR, GPX
}
