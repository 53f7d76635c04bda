/*
 * Pairs four constants with the codes 1 to 4, one above each ordinal, and converts a code back.
 */
package de.velravik.android.maptripapi.enums;

public enum LezGermanVignetteType {
    NONE(1),
    RED(2),
    YELLOW(3),
    GREEN(4);

    private final int intVal;

    private LezGermanVignetteType(int value) {
        intVal = value;
    }

    public int getIntVal() {
        return intVal;
    }

    /**
     * Because no code is 0, getByInt(0) returns null; getByInt(1) gives NONE and getByInt(4) gives
     * GREEN.
     */
    public static LezGermanVignetteType getByInt(int intVal) {
        for (LezGermanVignetteType v : values()) {
            if (intVal == v.getIntVal()) {
                return v;
            }
        }
        return null;
    }
}
