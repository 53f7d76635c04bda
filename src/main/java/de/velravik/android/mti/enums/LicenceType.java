/*
 * Maps licence kinds to integer codes, with 1 left unused. getByInt scans every constant and
 * returns null for 1 or any other unlisted code.
 */
package de.velravik.android.mti.enums;

public enum LicenceType {
    APPLICATION(0),
    FOLLOW_ME(2),
    VIA_POINTS(3);
    
    private final int intVal;

    private LicenceType(int v) {
        intVal = v;
    }

    public int getIntVal() {
        return intVal;
    }
    
    public static LicenceType getByInt(int input) {
        for (LicenceType e: LicenceType.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
