/*
 * Numbers vehicle kinds consecutively from 0 (CAR) to 6 (MOTORBIKE). getByInt finds the constant
 * by comparing codes and returns null outside that range.
 */
package de.velravik.android.mti.enums;

public enum VehicleType {
    CAR(0),
    TRUCK(1),
    BUS(2),
    TAXI(3),
    PEDESTRIAN(4),
    BIKE(5),
    MOTORBIKE(6);
    
    private final int intVal;

    private VehicleType(int v) {
        intVal = v;
    }

    public int getIntVal() {
        return intVal;
    }
    
    public static VehicleType getByInt(int input) {
        for (VehicleType e: VehicleType.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
