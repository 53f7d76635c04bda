/*
 * Pairs each of two constants with a fixed integer code; getByInt turns a code back into its
 * constant.
 */
package de.velravik.android.maptripapi.enums;

public enum AdviceUnits {
	METERS (0),
	MILES (1);
	
	private final int intVal;
	
	private AdviceUnits (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Scans every constant in turn and returns null for any code other than 0 or 1.
	 */
	public static AdviceUnits getByInt (int intVal) {
		for (AdviceUnits v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
