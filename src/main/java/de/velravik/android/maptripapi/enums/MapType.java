/*
 * Pairs six map type constants with the codes 0 to 5 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum MapType {
	ROAD (0),

	AIR (1),

	HYBRID (2),

	OBLIQUE (3),

	OVERLAY (4),

	VECTOR (5);

	private final int intVal;
	
	private MapType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * A code outside 0 to 5 returns null.
	 */
	public static MapType getByInt (int intVal) {
		for (MapType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
