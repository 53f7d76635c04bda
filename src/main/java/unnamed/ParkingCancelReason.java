package unnamed;

//List of reasons for a failed trip
public enum ParkingCancelReason {
    /**
     * After VALID_TRIP, the order matches the order TripClassifier checks them in.
     */
    VALID_TRIP, //trip passed all checks
    STMP_PRE_VACATED_NON_CAR, //stamp triggered without vacated trigger
    STMP_POST_VACATED_NON_CAR, //stamp triggered within vacated trigger
    LESS_DISTANCE_COVERED, //distance travelled between starting and ending is less than 200m
    LESS_TIME_TRAVELLED,//trip duration less than 5minutes
    DEVICE_USAGE_EXCEEDED;//device usage above 30

    /**
     * An unknown name throws IllegalArgumentException.
     */
    public static ParkingCancelReason fromName(String name){
        return ParkingCancelReason.valueOf(ParkingCancelReason.class, name);
    }

    public static ParkingCancelReason[] copyOfValues() {
        return ParkingCancelReason.values().clone();
    }
}
