/*
 * Holds a single sentinel constant with code -1. getByInt returns it only for -1 and returns null
 * for every other input.
 */
package de.velravik.android.mti.enums;

public enum Request {
    REQUEST_NO_REQUEST_ID(-1);
    
    private final int intVal;
    
    private Request(int intVal) {
        this.intVal = intVal;
    }
    
    public int getIntVal() {
        return intVal;
    }
    
    public static Request getByInt(int input) {
        for (Request e: Request.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
