package de.velravik.maptrip.enums;

public enum MaptripInitMode {

	/**
	 * MapTrip is initialized for Raster views only
	 */
	ONBOARD,

	/**
	 * MapTrip is initialized for Raster views only and doesn't reserve COMF CAN Bus
	 */

	OFFBOARD,
	/**
	 * MapTrip is initialized only for Vector Map Viewer. Neither Raster Views nor COMF CAN BUS are reserved
	 */

	VECTOR;
	
}
