/*
 * Static entry point only: validate passes its three arguments unchanged to
 * TripClassifier.classifyTrip and returns its ParkingCancelReason, and the private constructor
 * keeps the class from being instantiated.
 */
package unnamed;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.common.ParkingStore;

/**
 * Decides whether a trip ends in a parking, with the rules of {@link TripClassifier}.
 */
public final class TripValidator {

    private TripValidator() {
    }

    /**
     * @param tripRecording while trips are recorded, a non-car prediction does not cancel the trip
     */
    public static ParkingCancelReason validate(ParkingStore store, ParkingCallbacks callbacks, boolean tripRecording) {
        return TripClassifier.classifyTrip(store, callbacks, tripRecording);
    }
}
