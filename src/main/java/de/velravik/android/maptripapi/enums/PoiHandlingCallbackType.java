/*
 * Pairs four constants with the codes 0 to 3 and converts a code back into its constant.
 */
package de.velravik.android.maptripapi.enums;

public enum PoiHandlingCallbackType {
    NEW (0),
    UPDATE (1),
    MIRROR_FAILED (2),
    MIRROR_SUCCESS (3);

    private final int intVal;

    private PoiHandlingCallbackType (int value) {
        intVal = value;
    }

    public int getIntVal () {
        return intVal;
    }

    /**
     * Each call scans values() in declaration order; a code outside 0 to 3 returns null, so
     * callers must check before switching on the result.
     */
    public static PoiHandlingCallbackType getByInt (int intVal) {
        for (PoiHandlingCallbackType v : values ()) {
            if (intVal == v.getIntVal()) {
                return v;
            }
        }
        return null;
    }
}
