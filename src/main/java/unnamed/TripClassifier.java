/*
 * Gives a trip the reason of the first check it fails, tested in a fixed order: a pending reset,
 * start-to-end distance under 200 m, a duration under five minutes, then a getSuccessPercent above
 * 30. A null controller or null callbacks skip every check and yield VALID_TRIP.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.common.SdkController;

public class TripClassifier {

    public static ParkingCancelReason classifyTrip(SdkController controller, ParkingCallbacks callbacks, boolean resetUnsubscribedPark) {
        ParkingCancelReason reason=ParkingCancelReason.VALID_TRIP;

        if (controller != null && callbacks != null) {
            // When resetUnsubscribedPark is true the reset check is skipped; otherwise
            // isVacatedFired chooses between the two STMP reasons.
            if (!resetUnsubscribedPark && controller.isResetPending()) {
                reason= callbacks.isVacatedFired()?ParkingCancelReason.STMP_POST_VACATED_NON_CAR:ParkingCancelReason.STMP_PRE_VACATED_NON_CAR;
            }
            else if(controller.getStartLocation().distanceTo(controller.getEndLocation())<200){
                reason= ParkingCancelReason.LESS_DISTANCE_COVERED;
            }
            else if(controller.getTripDuration()<TimeUnit.MINUTES.toMillis(5)) {
                reason= ParkingCancelReason.LESS_TIME_TRAVELLED;
            }
            else if(controller.getSuccessPercent()>30){
                reason= ParkingCancelReason.DEVICE_USAGE_EXCEEDED;
            }
        }

       return reason;
    }
}
