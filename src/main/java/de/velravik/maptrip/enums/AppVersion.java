/*
 * Enumerates the application variants, with NONE as the first constant; the constants carry no
 * fields or methods.
 */
package de.velravik.maptrip.enums;

/**
 * List of all applications.
 *
 */
public enum AppVersion {
    NONE,
    MAPTRIP,
    MAPTRIP_IDRIVE,
    MAPTRIP_STORE,
    MAPTRIP_EHORIZON,
    VNAVI,
    VNAVI_ACCESS,
    VNAVI_AMAZON,
    WAY4NET,
    NAVILOCK,
    TORMAXX,
    BLAUPUNKT,
    ROSENBAUER,
    MAPTRIP_BLAULICHT,
	MAPTRIP_FLUCHT;
}
