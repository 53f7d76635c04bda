/*
 * Pairs three constants with the codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum RouteGuidanceToRouteMode {
	NEXT_POINT (0),
	
	START_POINT (1),
	
	NEARBY_START_POINT (2);

	private final int intVal;
	
	private RouteGuidanceToRouteMode (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns the constant whose code matches, or null for any other code, such as 3.
	 */
	public static RouteGuidanceToRouteMode getByInt (int intVal) {
		for (RouteGuidanceToRouteMode v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
