package de.velravik.android.maptripapi.enums;

public enum GpsFileType {
	/**
	 * FILE_TYPE_UNSPECIFIED is code 0. REMOTE_LOGGING is code 4 and lacks the FILE_TYPE_ prefix
	 * the other constants use.
	 */
	FILE_TYPE_UNSPECIFIED (0),
	
	/**
	 * shape-file for POI export
	 */
	FILE_TYPE_SHAPE (1),
	
	/**
	 * file with GPX tracks
	 */
	FILE_TYPE_GPX_TRACK (2),

	/**
	 * file with nmea-logfile
	 */
	FILE_TYPE_NMEA_LOG (3),
	
	/**
	 * file with nmea-logdata sent by a remote device
	 */
	REMOTE_LOGGING (4),
	
	/**
	 * file with compressed follow-me-data
	 */
	FILE_TYPE_FOLLOW_ME_LOG (5);

	private final int intVal;
	
	private GpsFileType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Returns null for codes outside 0 to 5.
	 */
	public static GpsFileType getByInt (int intVal) {
		for (GpsFileType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
