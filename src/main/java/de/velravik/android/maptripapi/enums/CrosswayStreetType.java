/*
 * Pairs seven constants with the codes 0 to 6, so each code equals the constant's ordinal, and
 * converts codes back.
 */
package de.velravik.android.maptripapi.enums;

public enum CrosswayStreetType {
	NO_STREET_TYPE (0),
	
	HIGHWAY (1),
	
	HIGHWAY_EXIT_ENTRANCE (2),
	
	OTHER_ROADS (3),
	
	ROUNDABOUT (4),
	
	REACHED_DESTINATION (5),
	
	UTURN (6);

	private final int intVal;
	
	private CrosswayStreetType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Scans values() in declaration order; a code outside 0 to 6 returns null.
	 */
	public static CrosswayStreetType getByInt (int intVal) {
		for (CrosswayStreetType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
