/*
 * Runs a started Android service that collects barometric pressure readings, fused location fixes
 * and cell location changes while it is alive. onStartCommand sets up the three sources in
 * separate try blocks, so one failing source leaves the others running, and onDestroy tears them
 * down the same way. Pressure events go to a SensorLogTask, fixes go to a LocationSaveTask while
 * the Valterex tracker runs, and cell changes go to a PressureCellListener holding this service.
 * Location updates start only after the Google API client calls onConnected. logLocation and
 * logCellLocation turn a reading into one comma-separated line for LogWriter, and write only while
 * SdkController.canRecordParking allows.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.LogWriter;

/**
 * Service that logs pressure sensor values, locations and cell location changes.
 *
 */
public class PressureLoggerService extends Service implements SensorEventListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final long SENSOR_INTERVAL_MS = 1000 * 10;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    public static String cellInfo = "";

    private SensorManager sensorManager = null;
    private Sensor pressureSensor = null;
    /**
     * Created with the service object, so it posts to the main thread; onDestroy removes
     * everything still queued on it.
     */
    Handler handler = new Handler();

    TelephonyManager telephonyManager;
    final PhoneStateListener phoneStateListener = new PressureCellListener(this);

    /**
     * Each start command repeats all three setups, while the API client and the location request
     * are built lazily, so a repeated start reuses them. START_STICKY asks the system to recreate
     * the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor gives null on a device without a pressure sensor; an exception here
            // is only printed and setup goes on.
            pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Record the GPS result.
         */
        try {
            // Builds the two-second request now, so it is ready when onConnected requests updates.
            getLocationRequest();
            LocationRequest.create();
            // connect returns at once; updates are requested from onConnected.
            getApiClient().connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }


    /**
     * Starting a running service only delivers another onStartCommand. Exceptions from
     * startService are printed and not passed on, so the caller cannot tell whether logging
     * started.
     */
    public static void startLogging(Context context) {
        try {
            Intent toStart = new Intent(context, PressureLoggerService.class);
            context.startService(toStart);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopLogging(Context context) {
        try {
            Intent toStop = new Intent(context, PressureLoggerService.class);
            context.stopService(toStop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /*
     * Logging sensor information.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each sensor event gets its own task, so the work is done off the callback. The value is
        // copied here, as Android refills the same event object with each later reading.
        new SensorLogTask(this, event.values[0]).execute(event);
    }

    /**
     * Synchronized so concurrent callers build a single client, registered with this service for
     * connection callbacks.
     */
    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        return apiClient;
    }

    /**
     * Built once: updates every 2000 ms, no faster than 2000 ms, at balanced power accuracy.
     */
    protected LocationRequest getLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(2000);
            locationRequest.setFastestInterval(2000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return locationRequest;
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), getLocationRequest(), this);
    }

    /**
     * removeLocationUpdates is called before the connection check; any exception it throws is
     * caught by onDestroy, which then still releases the sensor and telephony listeners.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), this);
        if (getApiClient().isConnected()) {
            getApiClient().disconnect();
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        // Fixes arriving while the tracker is not running are dropped, but updates keep coming
        // until the service stops.
        if (Valterex.getInstance(this).isTrackerRunning()) {

            try {
                new LocationSaveTask(this).execute(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopLocationUpdates();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Failures are ignored; no updates arrive until a later start command calls connect again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }


    /**
     * Log the GPS result.
     */
    public void logLocation(Location lastLocation) throws Exception {
        // lastLocation must be non-null. The line is latitude, longitude, speed in m/s, accuracy
        // in metres and bearing in degrees, e.g. 52.1,4.3,12.5,8.0,90.0.
        if (SdkController.canRecordParking(this)) {
            StringBuilder locationBuilder = new StringBuilder(100);
            locationBuilder.append(String.valueOf(lastLocation.getLatitude()))
                           .append(",")
                           .append(String.valueOf(lastLocation.getLongitude()))
                           .append(",")
                           .append(String.valueOf(lastLocation.getSpeed()))
                           .append(",")
                           .append(String.valueOf(lastLocation.getAccuracy()))
                           .append(",")
                           .append(String.valueOf(lastLocation.getBearing()));

            LogWriter.write(1, locationBuilder.toString());
        }
    }


    /**
     * The line holds the toString with commas turned into colons as one field, then the concrete
     * class name, then the toString without brackets at a column position chosen by type, so the
     * cell values appear both kept together and split into columns.
     */
    public void logCellLocation(CellLocation location) throws Exception {

        if (SdkController.canRecordParking(this)) {
            // A toString of [1,2,3] becomes [1:2:3] here and 1,2,3 below.
            String cellFromToString = location.toString().replace(",", ":");
            String className = location.getClass().getName();

            StringBuilder builder = new StringBuilder();
            builder.append(cellFromToString)
                   .append(",")
                   .append(className)
                   .append(",");

            String baseCellString = location.toString().replace("[", "").replace("]", "");

            // GSM values are followed by five empty columns, CDMA values come after four, and any
            // other type gets eight empty columns in their place.
            if (location instanceof GsmCellLocation) {
                builder.append(baseCellString)
                       .append(",,,,,");
            } else if (location instanceof CdmaCellLocation) {
                builder.append(",,,,")
                       .append(baseCellString);
            } else {
                builder.append(",,,,,,,,");
            }
            // Passes 0 as the first argument, where logLocation passes 1.
            LogWriter.write(0, builder.toString());
        }
    }
}
