/*
 * Pairs three constants with the codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum SignpostType {
	NO_SIGNPOST (0),

	HIGHWAY (1),
	
	INTERSTATE (2);
	
	private final int intVal;
	
	private SignpostType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Any code outside 0 to 2 returns null.
	 */
	public static SignpostType getByInt (int intVal) {
		for (SignpostType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
