package de.velravik.maptrip.enums;

/**
 * To lock the display while navigation with a wakelock.
 *
 */
public enum WakelockStatus {
	/**
	 * Bright display mode.
	 */
	BRIGHT,
	/**
	 * Dim display mode.
	 */
	DIM		
}
