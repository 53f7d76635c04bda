/*
 * Maps the integer codes 0 to 2 to stop-mode constants and back. getByInt scans every constant and
 * returns null for any code with no match.
 */
package de.velravik.android.mti.enums;

public enum FmrStopMode {
    ASK_USER(0),
    COLLECT(1),
    DISCARD(2);
    
    private final int intVal;
    
    private FmrStopMode(int v) {
        intVal = v;
    }
    
    public int getIntVal() {
        return intVal;
    }
    
    public static FmrStopMode getByInt(int input) {
        for (FmrStopMode e: FmrStopMode.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
