/*
 * Maps the three traffic event kinds to codes 1 to 3 and back. Code 0, or any other value, makes
 * getByInt return null.
 */
package de.velravik.android.maptripapi.enums;

public enum TrafficEventType {

	NEW(1),
	CHANGE(2),
	DELETE(3);

	private final int intVal;
	
	private TrafficEventType(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static TrafficEventType getByInt(int intVal) {
		for (TrafficEventType type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}
}
