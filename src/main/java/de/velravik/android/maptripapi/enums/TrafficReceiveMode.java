/*
 * Maps traffic reception modes to codes 0 to 2 and back. getByInt returns null for a code outside
 * that range, so callers must check the result.
 */
package de.velravik.android.maptripapi.enums;

public enum TrafficReceiveMode {
	NO_TMC(0),
	NORMAL_TMC(1),
	ENCRYPTED_TMC(2);
	
	private final int intVal;
	
	private TrafficReceiveMode(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static TrafficReceiveMode getByInt(int intVal) {
		for (TrafficReceiveMode type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		
		return null;
	}
}
