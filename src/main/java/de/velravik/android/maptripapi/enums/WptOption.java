/*
 * Maps waypoint options to codes 0 to 4 and back. getByInt scans every constant and returns null
 * for a code it does not find.
 */
package de.velravik.android.maptripapi.enums;

public enum WptOption {
	
	DONT_STORE_IN_HISTORY(0),
	
	IS_REACHED(1),
	
	IS_IGNORED(2),
	
	DONT_IGNORE(3),
	
	GPS_POSITION(4);
	
	private final int intVal;
	
	private WptOption(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static WptOption getByInt(int intVal) {
		for (WptOption type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		return null;
	}
}
