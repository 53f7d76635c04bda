/*
 * Gives each load kind its own bit, from 0x01 to 0x100, and converts a code back to a constant.
 */
package de.velravik.android.maptripapi.enums;

public enum VehicleLoadType {
	
	AGRICULTURE_LOAD(0x01),
	LIVESTOCK_LOAD(0x02),
	BUILDING_LOAD(0x04),
	SANITARY_WASTE(0x08),
	DEAD_LOAD(0x10),
	COMMODITY_LOAD(0x20),
	GENERAL_HAZARDOUS_LOAD(0x40),
	EXPLOSIVE_LOAD(0x80),
	HARMFUL_TO_WATER(0x100);
	
	private final int intVal;
	
	private VehicleLoadType(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	/**
	 * Matches whole values only. A single bit such as 0x40 returns GENERAL_HAZARDOUS_LOAD, but a
	 * combined mask such as 0x41 returns null.
	 */
	public static VehicleLoadType getByInt(int intVal) {
		for (VehicleLoadType type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		return null;
	}
}
