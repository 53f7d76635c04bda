/*
 * Maps each special licence to a fixed integer code and back. Codes 1 and 2 have no constant, so
 * getByInt returns null for them.
 */
package de.velravik.android.maptripapi.enums;

public enum SpecialLicence {
	
	FOLLOW_ME(0),
	OPENLR(3),
	REFROUTE(4),
	TRUCK(5);
	
	private final int intVal;
	
	private SpecialLicence(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}

    public static SpecialLicence getByInt(int intVal) {
		for (SpecialLicence type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}
}
