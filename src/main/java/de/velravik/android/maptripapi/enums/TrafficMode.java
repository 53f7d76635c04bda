/*
 * Maps traffic modes to codes 0 to 2 and back through a linear scan. Any other code returns null.
 */
package de.velravik.android.maptripapi.enums;

public enum TrafficMode {
	DISABLE(0),
	AUTO_REROUTING(1),
	MANUAL_REROUTING(2);

	private final int intVal;
	
	private TrafficMode(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static TrafficMode getByInt(int intVal) {
		for (TrafficMode type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}
}
