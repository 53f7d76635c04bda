/*
 * Pairs each GPS message type with a fixed integer code. getByInt finds the constant by scanning
 * all codes and returns null when nothing matches.
 */
package de.velravik.android.mti.enums;

public enum GpsMsgType {
    NOSAT(0),
    GGARMC(1),
    RMC(2);
    
    private final int intVal;
    
    private GpsMsgType(int v) {
        intVal = v;
    }
    
    public int getIntVal() {
        return intVal;
    }
    
    public static GpsMsgType getByInt(int input) {
        for (GpsMsgType e : GpsMsgType.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
