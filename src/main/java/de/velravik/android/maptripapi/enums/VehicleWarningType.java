/*
 * Maps warning kinds to integer codes in separate ranges: 0 to 4 for vehicle classes, 50 for the
 * wrong-direction case, and 100 to 104 and 133 to 136 for the truck cases.
 */
package de.velravik.android.maptripapi.enums;

public enum VehicleWarningType {
	NOTHING(0),
	CAR(1),
	TRUCK(2),
	BUS(3),
	TAXI(4),
	HIGHWAY_WRONG_DIRECTION(50),
	TRUCK_WIDTH(100),
	TRUCK_HEIGHT(101),
	TRUCK_LENGTH(102),
	TRUCK_WEIGHT(103),
	TRUCK_AXLE_WEIGHT(104),
	TRUCK_GENERAL_HAZARDOUS_MATERIAL(133),
	TRUCK_EXPLOSIVE_MATERIAL(134),
	TRUCK_HARMFUL_TO_WATER(135),
	TRUCK_HAZARDOUS_ALL_CLASSES(136);
	
	private final int intVal;
	
	private VehicleWarningType(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	/**
	 * Codes in the gaps between these ranges, such as 5 or 105, return null.
	 */
	public static VehicleWarningType getByInt(int intVal) {
		for (VehicleWarningType type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		return null;
	}
}
