/*
 * Lists three recording states; fromName needs the exact constant name and otherwise throws
 * IllegalArgumentException.
 */
package unnamed;

public enum RecordingState {
	VACATED,
	SEARCHING,
	PARKED;
	
	public static RecordingState fromName(String name){
		return RecordingState.valueOf(RecordingState.class, name);
	}
	
	public static RecordingState[] copyOfValues() {
        return RecordingState.values().clone();
    }
}
