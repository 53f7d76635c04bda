/*
 * Pairs four constants with the codes 1 to 4, one above each ordinal, and converts a code back.
 */
package de.velravik.android.maptripapi.enums;

public enum Orientation {

	PORTRAIT (1),
	
	PORTRAIT_UPSIDEDOWN (2),

	LANDSCAPE_LEFT (3),
	
	LANDSCAPE_RIGHT (4);

	private final int intVal;
	
	private Orientation (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * No constant has code 0, so getByInt(0) returns null; getByInt(3) gives LANDSCAPE_LEFT.
	 */
	public static Orientation getByInt (int intVal) {
		for (Orientation v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
