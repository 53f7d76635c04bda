/*
 * Turns parking-state events into listener callbacks, server reports, log lines and trip records,
 * all held in one lazily created singleton. The shared state is the vacatedFired flag, the current
 * TripDetails and the usage timer. onVacatedParking opens a cycle: it sets the flag, starts a
 * fresh timer and, when recording, starts a new TripDetails and sensor logging.
 * onLookingForParking adds search data to that trip. onVehicleParked or onVacatedParkingCanceled
 * closes the cycle by stopping the timer and calling finishVacatedHandling, which clears the flag.
 * Both closing callbacks first replay a missed vacated event through handleVacatedIfNeeded.
 */
package mobi.valterex.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import mobi.valterex.sdk.app.triprecorder.TripDetails;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.LogWriter;
import mobi.valterex.sdk.common.ParkingState;
import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.detection.services.PressureLoggerService;
import mobi.valterex.sdk.detection.services.SensorLoggerService;

import unnamed.DeviceUsageMonitor;
import unnamed.ParkingCancelReason;
import unnamed.ServerCalls;
import unnamed.SettingsStore;
import unnamed.UsageSummary;

/**
 * Responsible to handle parking events and then notify calling classes through ValterexInterface.
 *
 */
public class ParkingCallbacks {
    /**
     * Created on first getInstance call and kept for the process lifetime.
     */
    private static ParkingCallbacks instance;

    /**
     * Replaced on each recorded vacated event; onLookingForParking and onVehicleParked fill in the
     * rest of the same object.
     */
    private TripDetails tripDetails = new TripDetails();
    /**
     * Replaced in onVacatedParking and stopped by both closing callbacks;
     * SdkController.canRecordParking reads its isMonitoring state.
     */
    private DeviceUsageMonitor timer = new DeviceUsageMonitor();

    /**
     * Guard that lets vacated handling run once per cycle until finishVacatedHandling resets it.
     */
    private boolean vacatedFired = false;


    private ParkingCallbacks() {
        vacatedFired = false;
        EventLogger.logStmp("++ ValteRexCallbacks Instance Created");
    }

    /**
     * Sets whether the vacated parking event was already fired
     */
    public void setVacatedFired(boolean vacatedFired) {
        // Setting this to true from outside makes every onVacatedParking call a no-op until it is
        // reset.
        this.vacatedFired = vacatedFired;
    }

    /**
     * Did Receive Activated Parking event Get Fired yet
     *
     * @return {@code True} if Activated event was already fired, {@code false} in all other cases
     */
    public boolean isVacatedFired() {
        return vacatedFired;
    }

    /**
     * @return {@code ParkingCallbacks} instance
     */
    public synchronized static ParkingCallbacks getInstance() {
        // Synchronized so concurrent first calls cannot create two instances.
        if (instance == null)
            instance = new ParkingCallbacks();

        return instance;
    }

    public TripDetails getTripDetails() {
        return tripDetails;
    }


    public DeviceUsageMonitor getTimer() {
        return timer;
    }


    /*
     * Location Based Api Callback
     *
     ****************************************************************/

    public void onVacatedParking(Context context) {
        ParkingState state = ParkingState.getInstance();
        // The method does nothing unless the flag is clear and ParkingState reports the vehicle
        // stopped; this also holds when handleVacatedIfNeeded calls it.
        if(vacatedFired == false && state.isVehicleStopped()) {
            // Set before any other work, so a second call is ignored until finishVacatedHandling.
            vacatedFired = true;

            EventLogger.logStmp("---> onVacatedParking Called, STMP Scheduled after 1 min for PARKED");

            //schedule the PARKED event
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs VacatedTask on the main thread after 1*100000 = 100000 ms (100 s), reporting
            // PARKED to SdkController.onParkingEvent; nothing here cancels it.
            handler.postDelayed(new VacatedTask(this, context), 1*100000);

            if(SettingsStore.getInstance(context).isVacatedDetectionEnabled()) {

                // The listener call is wrapped so an unset (null) listener or a listener exception
                // cannot stop the server report and the steps after it.
                try {
                    Valterex.getInstance(context).getListener().vacatedParking(state.getVacatedLocation(), state.getVacatedTimeStamp());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                ServerCalls.getInstance(context).sendVacated(state.getVacatedLocation(), state.getVacatedTimeStamp());
            }

            //start usage timer
            timer = new DeviceUsageMonitor();
            // If startMonitoring throws, the error is only printed and the new, unstarted monitor
            // stays in the field.
            try {
                timer.startMonitoring(context, System.currentTimeMillis());
            }
            catch (Exception e) {
                e.printStackTrace();
            }


            //pause trip recording unless the device is moving
            boolean isMoving = TimeFormatter.isDeviceMoving(context);
            // A paused recorder makes onVehicleParked skip saving the trip, so a vacated event
            // while stationary yields no trip record.
            if(isMoving) {
                TripRecorder.getInstance().setPause(false);
            }else
            {
                //not moving .. pause it
                TripRecorder.getInstance().setPause(true);
            }

            //write vacated event and start sensor logging
            if (SdkController.isTripRecording(context) && isMoving) {
                // Trip recording needs both the server and the local setting enabled, and here the
                // device must also be moving.
                try {
                    //delete cell tower info
                    LogWriter.flush();
                    // Clears the stored cell info string for the new trip.
                    PressureLoggerService.cellInfo="";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Every trip event line in this class goes to log stream 4.
                    LogWriter.writeEvent(4, "tragga_event,vacated_parking,");

                    //record trip details
                    tripDetails = new TripDetails();
                    // Vacated fields come from ParkingState; if the vacated location is null,
                    // getLatitude throws, the catch below handles it, and sensor logging is not
                    // started.
                    tripDetails.vacatedTimeStamp = state.getVacatedTimeStamp();
                    tripDetails.vacatedLat = state.getVacatedLocation().getLatitude();
                    tripDetails.vacatedLon = state.getVacatedLocation().getLongitude();
                    tripDetails.vacatedBatteryLvl = TimeFormatter.getBatteryLevel(context);

                    SensorLoggerService.startLogging(context);
                    PressureLoggerService.startLogging(context);
                    // Pause alarm after the configured maximum recording time; stopSensorLogging
                    // cancels it.
                    AlarmScheduler.scheduleTripRecorderPause(context, SettingsStore.getInstance(context).getTripRecordingMaxMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // Logged for every handled vacated event, whether or not a trip is recorded.
            EventLogger.logInterface("vacatedParking", state.getVacatedLocation() + "," + state.getVacatedTimeStamp());
        }
    }

    /**
     * There is no vacatedFired guard, so the listener and server are notified on every call.
     */
    public void onLookingForParking(Context context, Location location) {
        try {
            Valterex.getInstance(context).getListener().lookingForParking(location);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reports the last vacated location together with the current search location.
        ServerCalls.getInstance(context).sendSearching(ParkingState.getInstance().getVacatedLocation(), location);

        //write looking for parking event
        if (SdkController.isTripRecording(context)) {
            try {
                LogWriter.writeEvent(4, "tragga_event,looking_for_parking,");

                //record trip details
                tripDetails.searchingTimeStamp = System.currentTimeMillis();
                // Written into whatever TripDetails is current; if no vacated trip was recorded,
                // that is the initial empty object or one from an earlier trip. The timestamp is
                // the current time, not the location's fix time.
                tripDetails.searchingLat = location.getLatitude();
                tripDetails.searchingLon = location.getLongitude();
                tripDetails.searchingBatteryLvl = TimeFormatter.getBatteryLevel(context);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        EventLogger.logInterface("lookingForParking", location+"");
    }

    public void onVacatedParkingCanceled(Context context, ParkingCancelReason reason) {
        // Replays onVacatedParking if it was missed, so the cycle has a start before it is
        // cancelled.
        handleVacatedIfNeeded(context);

        EventLogger.logStmp("---> onVacatedParkingCanceled Called");

        //notify user about parked event
        if(SettingsStore.getInstance(context).isParkedDetectionEnabled()) {
            try {
                Valterex.getInstance(context).getListener().vacatedParkingCanceled();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            ParkingState state = ParkingState.getInstance();
            // Sent only when parked detection is enabled; the parked location's time is read
            // outside any try, so a parked location must exist here.
            ServerCalls.getInstance(context).sendParkingCanceled(reason,
                    state.getVacatedLocation(),
                    state.getParkedLocation(),
                    state.getVacatedTimeStamp(),
                    state.getParkedLocation().getTime());
        }

        //write event around cancelled vacated parking
        if (SdkController.isTripRecording(context)) {
            try {
                LogWriter.writeEvent(4, "tragga_event,vacated_parking_cancelled,");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        //stop and cancel timer
        try {
            // A null summary means no usage data is collected for a cancelled cycle.
            timer.stopMonitoring(context, System.currentTimeMillis(), null);
            // This is inside the same try, so if stopMonitoring throws, the flag stays set and
            // sensor logging keeps running.
            finishVacatedHandling(context);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        EventLogger.logInterface("vacatedParkingCanceled", "--");
    }

    public void onVehicleParked(Context context) {
        handleVacatedIfNeeded(context);

        EventLogger.logStmp("---> onVehicleParked Called");


        ParkingState state = ParkingState.getInstance();

        //notify user about parked event
        if(SettingsStore.getInstance(context).isParkedDetectionEnabled()) {
            try {
                // The listener gets the current time as the parking time, while the server gets
                // the parked location's fix time.
                Valterex.getInstance(context).getListener().vehicleParked(state.getParkedLocation(), state.getVacatedTimeStamp(), System.currentTimeMillis());
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            ServerCalls.getInstance(context).sendParked(state.getVacatedLocation(), state.getParkedLocation(), state.getVacatedTimeStamp(), state.getParkedLocation().getTime());
        }

        //get detailed device event
        UsageSummary summary = new UsageSummary();

        //stop and cancel timer
        try {
            // stopMonitoring fills the summary, which is attached to the trip below.
            timer.stopMonitoring(context, System.currentTimeMillis(), summary);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        //write parked event and save trip
        if (SdkController.isTripRecording(context) && !TripRecorder.getInstance().isPaused()) {
            // Only reached when recording is enabled and onVacatedParking did not pause the
            // recorder.
            try {
                LogWriter.writeEvent(4, "tragga_event,vehicle_parked,");

                //finish trip details
                tripDetails.parkedTimeStamp = state.getParkedLocation().getTime();
                tripDetails.parkedLat = state.getParkedLocation().getLatitude();
                tripDetails.parkedLon = state.getParkedLocation().getLongitude();
                tripDetails.parkedBatteryLvl = TimeFormatter.getBatteryLevel(context);
                // Attaches the usage summary that stopMonitoring filled above.
                tripDetails.deviceUsageData = summary;


                //save and notify
                if (TimeFormatter.isValidTrip(tripDetails)) {
                    // The record is a CSV header line, a newline, and one body row, for example
                    // "h1,h2\nv1,v2".
                    StringBuilder tripCsv = new StringBuilder(100);
                    String headerText = TripDetails.getHeader(",");
                    String body =  tripDetails.toCSV(",", context);
                    tripCsv.append(headerText).append("\n" + body);

                    try {
                        // An IOException is handled here, so the trip listener is still notified
                        // when the write fails.
                        LogWriter.write(tripCsv.toString(), 6);
                    }
                    catch (IOException xcp) {
                        xcp.printStackTrace();
                    }

                    // A null trip listener throws here and is caught below.
                    TripRecorder.getInstance().getListener().newTripLogged(tripDetails);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs after the recording block so the next vacated event can fire and sensor logging
        // stops.
        finishVacatedHandling(context);
        EventLogger.logInterface("vehicleParked", state.getParkedLocation() + "," + state.getVacatedTimeStamp() + "," + System.currentTimeMillis());
    }

    /**
     * Ends a cycle: it clears the flag, broadcasts the transport mode stop action, and stops
     * sensor logging.
     */
    private void finishVacatedHandling(Context context){
        //allow subsequent activated events to be sent to server
        vacatedFired = false;
        //Turns off Transport mode prediction and cancels all processes.
        SdkController.stopTransportModePrediction(context);

        //stop sensory data logging
        stopSensorLogging(context);
    }


    public void stopSensorLogging(Context context) {
        SensorLoggerService.stopLogging(context);
        PressureLoggerService.stopLogging(context);
        // Cancels the pause alarm scheduled in onVacatedParking.
        AlarmScheduler.cancelTripRecorderPause(context);
    }

    /**
     * Unlike the other callbacks, there is no try here, so a null listener or a listener exception
     * reaches the caller.
     */
    public void onActivationFailed(Context context, int statusCode) {
        Valterex.getInstance(context).getListener().activationFailed(statusCode);

        EventLogger.logInterface("activationFailed", statusCode + "");
    }


    /**
     * Calls onVacatedParking only when the flag is clear; that method still checks that the
     * vehicle is stopped.
     */
    private void handleVacatedIfNeeded(Context context){
        if(!isVacatedFired()){
            //perform the call manually to start the transport mode prediction
            onVacatedParking(context);
        }
    }

}
