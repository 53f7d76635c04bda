/*
 * Maps vehicle kinds to the consecutive codes 0 to 6 and back. getByInt returns null for any code
 * outside that range.
 */
package de.velravik.android.maptripapi.enums;

public enum VehicleType {
	
	CAR(0),
	TRUCK(1),
	BUS(2),
	TAXI(3),
	PEDESTRIAN(4),
	BIKE(5),
	MOTORBIKE(6);
	
	private final int intVal;
	
	private VehicleType(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static VehicleType getByInt(int intVal) {
		for (VehicleType type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		return null;
	}
}
