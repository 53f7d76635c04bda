/*
 * Maps traffic layer choices to codes 0 to 3 and back. POINTS_AND_LINES has code 3, which is the
 * sum of the POINTS and LINES codes.
 */
package de.velravik.android.maptripapi.enums;

public enum TrafficLayer {

	NONE(0),
	POINTS(1),
	LINES(2),
	POINTS_AND_LINES(3);

	private final int intVal;
	
	private TrafficLayer(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static TrafficLayer getByInt(int intVal) {
		for (TrafficLayer type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}


}
