/*
 * Pairs four constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum RouteColor {
	DAY_COLOR (0),
	
	NIGHT_COLOR (1),
	
	DAY_BORDER_COLOR (2),
	
	NIGHT_BORDER_COLOR (3);

	private final int intVal;
	
	private RouteColor (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Each call scans values() in turn; a code outside 0 to 3 returns null.
	 */
	public static RouteColor getByInt (int intVal) {
		for (RouteColor v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
