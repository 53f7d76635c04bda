/*
 * Maps vehicle sub-types to codes 0 and 1 and back. getByInt returns null for every other code.
 */
package de.velravik.android.maptripapi.enums;

public enum VehicleSubType {
	EMPTY(0),
	FOREST_TRACK(1);
	
	private final int intVal;
	
	private VehicleSubType(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static VehicleSubType getByInt(int intVal) {
		for (VehicleSubType type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		return null;
	}
}
