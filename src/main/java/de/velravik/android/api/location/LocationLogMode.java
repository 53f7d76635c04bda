package de.velravik.android.api.location;

/**
 * Defines the modes available for logging gps positions.
 *
 */
public enum LocationLogMode {
	/**
	 * Log gps data provided to the application.
	 */
	APP(0),
	/**
	 * Like APP but with a delay between parsing gps data to simulate real movement.
	 */
	APP_WITH_DELAY(1);

	private final int intVal;

	private LocationLogMode(final int val) { this.intVal = val; }

	/**
	 * The integer value of this gps log mode.
	 * @return the int value for this mode
	 */
	public int getIntVal() { return this.intVal; }

	/**
	 * Get the gps log mode for the given integer.
	 * @param val The integer to obtain the corresponding gps log mode for
	 * @return the matching gps log mode or null if none exists
	 */
	public static LocationLogMode getByInt(final int val) {
		// Linear search over all modes; returns null for any value outside 0 and 1.
		LocationLogMode ret;
		for (final LocationLogMode m : LocationLogMode.values())
			if (val == m.getIntVal()) {
				ret = m;
				return ret;
			}
		ret = null;
		return ret;
	}
}
