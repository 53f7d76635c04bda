/*
 * Pairs three constants with the codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum RoutingType {
	FASTEST_ROUTE (0),

	ECO_ROUTE (1),

	SHORTEST_ROUTE (2);

	private final int intVal;
	
	private RoutingType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Any code outside 0 to 2 returns null.
	 */
	public static RoutingType getByInt (int intVal) {
		for (RoutingType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
