/*
 * Pairs four constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum PoisourceType {
	UNSPECIFIED (0),
	
	VECTOR (1),
	
	MEMORY (2),
	
	DATASERVERDATASET (3);

	private final int intVal;
	
	private PoisourceType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Any code outside 0 to 3 returns null.
	 */
	public static PoisourceType getByInt (int intVal) {
		for (PoisourceType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
