/*
 * Pairs each system attribute with a fixed integer code and converts a code back to its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum SystemAttribute {
	MAP_PROVIDER(0),
	MAP_RELEASE(1),
	TRUCK_DATA(2),
	MAP_VERSION(3),
	COUNTRY_SPECIFIC_GEOCODING_AVAILABLE(4),
	API_VERSION(7),
	API_RESOURCE_PATH(8),
	API_APPLICATION_PATH(9),
	API_OS_USER_DATA_PATH(10),
	API_TEMP_PATH(11),
	MAP_COUNTRY_GROUP(12),
	API_LANGUAGE_PATH(13);

	private final int intVal;
	
	private SystemAttribute(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	/**
	 * Scans values() in declaration order. Codes 5 and 6, like any other unlisted code, return
	 * null rather than throwing an exception.
	 */
	public static SystemAttribute getByInt(int intVal) {
		for (SystemAttribute type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}
}
