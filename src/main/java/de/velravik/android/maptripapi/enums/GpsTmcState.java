package de.velravik.android.maptripapi.enums;

/**
 * OK is 0 here, the same value as ApiError.OK, but the two enums are separate types.
 */
public enum GpsTmcState {
	/** no error */
	OK (0),
	
	/** not initialized */
	NOT_CONFIGURED (1),
	
	/** hardware error */
	HARDWARE_ERROR (2),
	
	/** gps data no TMC data */
	NODATA (3);

	private final int intVal;
	
	private GpsTmcState (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns null for codes outside 0 to 3, so a null result is different from NODATA.
	 */
	public static GpsTmcState getByInt (int intVal) {
		for (GpsTmcState v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
