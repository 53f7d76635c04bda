/*
 * Maps the two traffic sort orders to codes 0 and 1 and back. Any other code makes getByInt return
 * null.
 */
package de.velravik.android.maptripapi.enums;

public enum TrafficSortMode {

	ALPHA(0),
	DISTANCE(1);

	private final int intVal;
	
	private TrafficSortMode(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static TrafficSortMode getByInt(int intVal) {
		for (TrafficSortMode type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}
}
