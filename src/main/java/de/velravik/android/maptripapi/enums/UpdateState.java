/*
 * Maps update states to codes 0 to 2 and back. getByInt scans all constants and returns null when
 * none matches.
 */
package de.velravik.android.maptripapi.enums;

public enum UpdateState {
	NO_UPDATE(0),
	REGULAR_UPDATE(1),
	MANDATORY_UPDATE(2);
	
	private final int intVal;
	
	private UpdateState(int intVal) {
		this.intVal = intVal;
	}
	
	public int getIntVal() {
		return intVal;
	}
	
	public static UpdateState getByInt(int intVal) {
		for (UpdateState type : values()) {
			if(intVal == type.getIntVal()) {
				return type;
			}
		}
		return null;
	}
}
