/*
 * Route file formats named by the type parameter of maptrip URLs.
 */
package de.velravik.maptrip.intent;

public enum IntentRouteType {
    OPENLR, REFROUTE, FOLLOWME, MAPTRIP, GPX
}
