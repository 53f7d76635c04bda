/*
 * Pairs fourteen constants with the consecutive codes 65537 to 65550, so a constant's code is its
 * ordinal plus 65537.
 */
package de.velravik.android.maptripapi.enums;

public enum FmrActionType {
	USER_EVENT_MAX (65537),
	
	COLLECT_START (65538),
	
	TRANSFER_START (65539),
	
	COLLECT_RIGHT (65540),
	
	COLLECT_LEFT (65541),
	
	COLLECT_BOTH (65542),
	
	COLLECT_UNKNOWN (65543),
	
	COLLECT (65544),
	
	START (65545),
	
	END (65546),
	
	INTERNAL_UNIQUE_ID (65547),
	
	INTERNAL_TRANSFER_CONTINUED (65548),
	
	OFFROAD (65549),
	
	ONROAD (65550);

	private final int intVal;
	
	private FmrActionType (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * Codes are compared as stored, so passing an ordinal such as 0 matches nothing and returns
	 * null; only 65537 to 65550 resolve, for example 65545 gives START.
	 */
	public static FmrActionType getByInt (int intVal) {
		for (FmrActionType v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
