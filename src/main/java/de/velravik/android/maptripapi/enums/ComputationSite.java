/*
 * Pairs four constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum ComputationSite {
	NONE (0),
	
	ONBOARD (1),
	
	OFFBOARD (2),
	
	BOTH (3);

	private final int intVal;
	
	private ComputationSite (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns the first constant whose code equals the argument, or null when none does, for
	 * example 4 or -1.
	 */
	public static ComputationSite getByInt (int intVal) {
		for (ComputationSite v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
