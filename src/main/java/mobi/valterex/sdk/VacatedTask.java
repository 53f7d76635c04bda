/*
 * Runnable posted by ParkingCallbacks.onVacatedParking; when it runs, it reports the PARKED
 * recording state to SdkController.onParkingEvent.
 */
package mobi.valterex.sdk;

import android.content.Context;

import unnamed.RecordingState;

class VacatedTask  implements Runnable {

    final ParkingCallbacks owner;
    final Context context;

    VacatedTask(ParkingCallbacks owner, Context context)
    {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run()
    {
        SdkController.onParkingEvent(context, RecordingState.PARKED);
    }
}
