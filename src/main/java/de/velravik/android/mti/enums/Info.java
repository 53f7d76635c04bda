/*
 * Associates informational events with numeric codes in the 1000 range. getByInt compares each
 * constant's code, so declaration order does not matter, and an unlisted code such as 1004 returns
 * null.
 */
package de.velravik.android.mti.enums;

public enum Info {
    NAVIGATION_STARTED(1000),
    FMR_STARTED(1006),
    SERVER_IS_CLOSING(1009),
    MAPTRIP_WAS_MINIMIZED(1014),
    MAPTRIP_WAS_RESTORED(1015),
    MAPTRIP_STARTED(1016),
    REACHED_DESTINATION(1001),
    ROUTE_CALCULATED(1002),
    READY_FOR_INPUT(1003),
    ROUTING_STARTED(1005),
    REACHED_INTERSTATION(1010);

    private final int intVal;

    private Info(int v) {
        intVal = v;
    }

    public int getIntVal() {
        return intVal;
    }
    
    public static Info getByInt(int input) {
        for (Info e : Info.values()) {
            if (input == e.getIntVal()) {
                return e;
            }
        }
        return null;
    }
}
