/*
 * Pairs four direction constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum ObliqueDirection {
	NORTH (0),
	
	EAST (1),
	
	SOUTH (2),
	
	WEST (3);

	private final int intVal;
	
	private ObliqueDirection (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Any code outside 0 to 3 returns null.
	 */
	public static ObliqueDirection getByInt (int intVal) {
		for (ObliqueDirection v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
