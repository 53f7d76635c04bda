/*
 * Pairs three constants with the codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum ReroutingMode {
	STANDARD (0),

	NO_REROUTING (1),

	FULL_ROUTING (2);

	private final int intVal;
	
	private ReroutingMode (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * A code outside 0 to 2 returns null rather than throwing.
	 */
	public static ReroutingMode getByInt (int intVal) {
		for (ReroutingMode v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
