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
	API_CALLS (21),
	
	/**
	 * Callback information
	 */
	CB_INFO (21),
	
	/**
	 * Detailed callback information
	 */
	CB_DETAILED_INFO (22);

	/**
	 * API_CALLS and CB_INFO both have the code 21. Raising a level appears to include the lower
	 * ones.
	 */
	private final int intVal;
	
	private Loglevel (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Because the search runs in declaration order, 21 always returns API_CALLS and never CB_INFO.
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
