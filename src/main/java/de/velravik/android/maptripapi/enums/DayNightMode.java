/*
 * Pairs three constants with the codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum DayNightMode {
	DAY_MODE (0),
	
	NIGHT_MODE (1),
	
	AUTOMATIC_DAY_NIGHT_MODE (2);

	private final int intVal;
	
	private DayNightMode (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Any code other than 0, 1 or 2 returns null.
	 */
	public static DayNightMode getByInt (int intVal) {
		for (DayNightMode v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
