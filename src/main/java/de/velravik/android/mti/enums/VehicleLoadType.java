/*
 * Gives each load type a distinct power-of-two code from 0x01 to 0x100. getByInt matches exact
 * codes only, so a combination such as 0x01|0x02 = 0x03 equals no constant and returns null.
 */
package de.velravik.android.mti.enums;

public enum VehicleLoadType {
    AGRICULTURE_LOAD(0x01),
    LIVESTOCK_LOAD(0x02),
    BUILDING_LOAD(0x04),
    SANITARY_WASTE(0x08),
    DEAD_LOAD(0x10),
    COMMODITY_LOAD(0x20),
    GENERAL_HAZARDOUS_LOAD(0x40),
    EXPLOSIVE_LOAD(0x80),
    HARMFUL_TO_WATER(0x100);
    
    private final int intVal;
    
    private VehicleLoadType(int v) {
        intVal = v;
    }
    
    public int getIntVal() {
        return intVal;
    }
    
    public static VehicleLoadType getByInt(int input) {
        for (VehicleLoadType e: VehicleLoadType.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
