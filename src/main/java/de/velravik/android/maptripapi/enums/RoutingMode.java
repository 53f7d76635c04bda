package de.velravik.android.maptripapi.enums;

/**
 * Routing mode used for route computation
 */
public enum RoutingMode {
	/**
	 * The route is computed using the list of preference settings or
	 * no route preferences for other routing modes.
	 */
	STANDARD (0),
	
	/**
	 * The route is computed using the previous route computation modus
	 */
	FOLLOW_ME (1),
	
	/** 
	 * The route is computed using the list of preference settings for open long
	 * routes which is optimized for calculating open long routes that means
	 * better and faster for long distance routes over several hundred kilometres
	 */
	OPEN_LR (2),
	
	/**
	 * Routing modus tries to construct a Navigation Route which is nearest to the given Reference Route
	 */
	REFERENCE_ROUTE (3);

	private final int intVal;
	
	private RoutingMode (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns null for codes outside 0 to 3. Only STANDARD applies the preference list as a
	 * general mode.
	 */
	public static RoutingMode getByInt (int intVal) {
		for (RoutingMode v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
