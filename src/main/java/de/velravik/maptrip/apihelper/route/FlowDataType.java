/*
 * Lists the traffic-flow colours a FlowData sample can hold, with NONE meaning no colour.
 */
package de.velravik.maptrip.apihelper.route;

public enum FlowDataType { NONE, GREEN, YELLOW, RED };
