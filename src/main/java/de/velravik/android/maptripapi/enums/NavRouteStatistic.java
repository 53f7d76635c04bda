/*
 * Pairs four constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum NavRouteStatistic {
	ROUTE_LENGTH_METERS (0),

	DRIVE_TIME_SECONDS (1),
	
	FUEL_CONSUMPTION_MILLILITERS (2),
	
	OFFBOARD_BOOL (3);

	private final int intVal;
	
	private NavRouteStatistic (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Each call scans values() in turn; a code outside 0 to 3, such as 4, returns null rather than
	 * throwing.
	 */
	public static NavRouteStatistic getByInt (int intVal) {
		for (NavRouteStatistic v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
