package de.velravik.android.maptripapi.enums;

/**
 * Possible log levels
 */
public enum Loglevel {
	/**
	 * Fatal errors
	 */
	FATAL_ERROR (1),
	
	/**
	 * Errors (includes fatal errors)
	 */
	ERROR (5),
	
	/**
	 * Warnings (includes errors)
	 */
	WARNING (15),
	
	/**
	 * All api calls
	 */
	API_CALLS (20),
	
	/**
	 * Callback information
	 */
	CB_INFO (21),
	
	/**
	 * Detailed callback information
	 */
	CB_DETAILED_INFO (22);

	/**
	 * Raising a level appears to include the lower ones.
	 */
	private final int intVal;
	
	private Loglevel (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Codes not listed return null.
	 */
	public static Loglevel getByInt (int intVal) {
		for (Loglevel v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
