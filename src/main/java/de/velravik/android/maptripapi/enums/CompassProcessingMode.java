/*
 * Pairs three constants with the integer codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum CompassProcessingMode {
	NONE (0),
	
	SHOW_HEADING_INDICATOR (1),
	
	ROTATE_MAP (2);

	private final int intVal;
	
	private CompassProcessingMode (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Each call scans values() in turn, so a code such as 3 matches nothing and returns null;
	 * callers must check for it.
	 */
	public static CompassProcessingMode getByInt (int intVal) {
		for (CompassProcessingMode v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
