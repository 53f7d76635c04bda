/*
 * Checks which ParkingCancelReason TripValidator.validate returns for trips written into the
 * ParkingStore and DetectionState singletons under Robolectric. The trip helper fills the store
 * with a vacated time, start and end points, orientation checks and tilts, sets the car
 * prediction, then validates with the recording flag. Each assertion changes one input from a base
 * of 1000 m in 10 minutes with three checks and no tilt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.location.Location;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.common.DetectionState;
import mobi.valterex.sdk.common.ParkingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules that decide at the parking confirmation whether a detected trip was a car trip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripValidatorTest {

    private final ParkingStore store = ParkingStore.getInstance();
    private final ParkingCallbacks callbacks = ParkingCallbacks.getInstance();

    /** A trip of the given length and minutes, with the given usage checks that found the device held. */
    private ParkingCancelReason trip(double metres, int minutes, int checks, int tilts, boolean nonCar, boolean recording) {
        long now = System.currentTimeMillis();
        store.setParkingVacated(true);
        // The long literal keeps minutes times 60000 from overflowing int; 10 minutes puts the
        // start 600000 ms before now.
        store.setVacatedTime(now - minutes * 60000L);
        store.setStartingPoint(location(52.5, 13.4, now - minutes * 60000L));
        // The end point lies the given metres north of the start, one degree of latitude being
        // about 111195 m; 1000 m adds about 0.009 degrees.
        store.setEndingPoint(location(52.5 + metres / 111195, 13.4, now));
        for (int i = 0; i < checks; i++) {
            store.markOrientationChecked();
            if (i < tilts)
                store.markTiltDetected();
        }
        DetectionState.getInstance().setCarPrediction(nonCar);
        return TripValidator.validate(store, callbacks, recording);
    }

    private static Location location(double latitude, double longitude, long time) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Test
    public void tripIsValidatedByPredictionDistanceTimeAndUsage() {
        assertEquals(ParkingCancelReason.VALID_TRIP, trip(1000, 10, 3, 0, false, false));
        assertEquals(ParkingCancelReason.STMP_PRE_VACATED_NON_CAR, trip(1000, 10, 3, 0, true, false));
        // while trips are recorded a non-car trip is kept
        assertEquals(ParkingCancelReason.VALID_TRIP, trip(1000, 10, 3, 0, true, true));
        assertEquals(ParkingCancelReason.LESS_DISTANCE_COVERED, trip(150, 10, 3, 0, false, false));
        assertEquals(ParkingCancelReason.LESS_TIME_TRAVELLED, trip(1000, 4, 3, 0, false, false));
        // One tilt among three checks is rejected, but the same tilt among four checks passes on
        // the next line.
        assertEquals(ParkingCancelReason.DEVICE_USAGE_EXCEEDED, trip(1000, 10, 3, 1, false, false));
        assertEquals(ParkingCancelReason.VALID_TRIP, trip(1000, 10, 4, 1, false, false));
    }
}
