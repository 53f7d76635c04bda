/*
 * Pairs four constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum GeneralCallbackType {
	NEW_MOST_PROBABLE_PATH (0),
	
	ENTERING_UNLOCKED_DESTINATION_AREA (1),
	
	ENTERING_TUNNEL (2),
	
	LEAVING_TUNNEL (3);

	private final int intVal;
	
	private GeneralCallbackType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Each call scans values() in turn, and any code outside 0 to 3 returns null.
	 */
	public static GeneralCallbackType getByInt (int intVal) {
		for (GeneralCallbackType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
