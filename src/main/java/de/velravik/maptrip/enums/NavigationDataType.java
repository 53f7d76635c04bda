package de.velravik.maptrip.enums;

/**
 * List of navigation data broadcasted by MapTrip.
 *
 */
public enum NavigationDataType {
    /**
     * Value <strong>double, String, Double, double[]</strong>.<br>
     * Time left for destination, time left to delivery break, and time left to
     * break.<br>
     * Use function navigationUpdate(NavigationData data) in
     * MapTripInformationCallback to get the command broadcasted.<br>
     *
     */
    TIME_TO_DESTINATION(0),

    /**
     * Value is <strong>double, String, Double, double[]</strong>. <br>
     * Estimated arrival time and vehicle direction for the current route.<br>
     * Use function navigationUpdate(NavigationData data) in
     * MapTripInformationCallback to get the command broadcasted.<br>
     * Vehicle direction value is null during simulation.
     * 
     */
    ARRIVAL_TIME(1),

    /**
     * Value is <strong>String, Double, double[]</strong>.<br>
     * Distance left for the current route.<br>
     * Use function navigationUpdate(NavigationData data) in
     * MapTripInformationCallback to get the command broadcasted.<br>
     *
     */
    DISTANCE_TO_DESTINATION(2),

    /**
     * Value is <strong>String, Double, double[]</strong>.
     * ACHTUNG: nicht alle GPS Systeme speed liefern
     * Use function navigationUpdate(NavigationData data) in
     * MapTripInformationCallback to get the command broadcasted.<br>
     *
     */
    SPEED(3),

    /**
     * Values is <strong>String, Double, double[]</strong>.
     * Use function navigationUpdate(NavigationData data) in
     * MapTripInformationCallback to get the command broadcasted.<br>
     *
     */
    BEARING(4),

    /**
     * Value is <strong>String, long</strong>.
     * Use function navigationUpdate(NavigationData data) in
     * MapTripInformationCallback to get the command broadcasted.<br>
     *
     */
    TIME(5); // dummy - only for intent datatype

    /**
     * The stored number matches the declaration order 0..5; getByInt relies on these numbers
     * staying unique.
     */
    private final int intVal;

    private NavigationDataType(int intVal) {
        this.intVal = intVal;
    }

    public int getIntVal() {
        return this.intVal;
    }

    /**
     * Get an NavigationDataType by Integer value.
     * 
     * @param intVal the int value
     * @return {@code NavigationDataType}
     */
    public static NavigationDataType getByInt(int intVal) {
        // Unknown numbers return null rather than throwing.
        for (NavigationDataType t : NavigationDataType.values()) {
            if (intVal == t.getIntVal())
                return t;
        }
        return null;
    }
}
