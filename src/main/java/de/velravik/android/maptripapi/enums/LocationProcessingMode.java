/*
 * Pairs three constants with the codes 0 to 2 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum LocationProcessingMode {
	STOP (0),
	
	CAR_ICON (1),
	
	CENTER_MAP (2);

	private final int intVal;
	
	private LocationProcessingMode (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Each call scans values() in turn; a code outside 0 to 2 returns null.
	 */
	public static LocationProcessingMode getByInt (int intVal) {
		for (LocationProcessingMode v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
