package mobi.valterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ShadowGoogleApiAvailability;
import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.google.android.gms.common.api.ShadowGoogleApiClientBuilder;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.PlayServicesLocation;
import com.google.android.gms.location.ShadowActivityRecognitionApi;
import com.google.android.gms.location.ShadowFusedLocationApi;
import com.google.android.gms.location.ShadowGeofencingApi;

import de.velravik.alarm.AppAlarmManager;
import de.velravik.alarm.ReceiveAlarmIntentService;
import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.CompanionActivity;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.mti.MTI;
import de.velravik.playservices.PlayServicesClient;
import de.velravik.servers.LocalServer;
import de.velravik.servers.ValterexServer;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.stubs.ShadowLicence;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.valterex.sdk.common.LogWriter;
import mobi.valterex.sdk.common.ParkingHistory;
import mobi.valterex.sdk.detection.services.SensorLoggerService;
import mobi.valterex.sdk.detection.services.ValterexCellManager;
import mobi.valterex.sdk.detection.services.ValterexComService;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ServerCalls;
import unnamed.SettingsStore;
import unnamed.TripDetector;

/**
 * The parking detection (mobi.valterex with unnamed) as the app starts it, on the Play services
 * stand-in and against the backend on this machine (manifest meta-data
 * mobi.valterex.sdk.server.url): a drive reported as it happens, a key the backend refuses,
 * battery reports, a trip's sensor log; and the dispatcher's work-hour geofences on the same Play
 * services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGooglePlayServicesUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleApiClientBuilder.class,
        ShadowFusedLocationApi.class, ShadowGeofencingApi.class, ShadowActivityRecognitionApi.class },
        instrumentedPackages = { "com.google.android.gms.common", "com.google.android.gms.internal.location" })
public class ValterexTest {

    /** The key the app is built with, which the backend's operator registered. */
    private static final String KEY = "key-1";
    /** Where the drive starts: Adenauerallee, Bonn. */
    private static final double LAT = 50.73220, LON = 7.10480;

    private Application app;
    private Bundle metaData;
    private ValterexServer backend;
    /** The services Android runs for the app, by class. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("mobi.valterex.sdk.api.key", KEY);
        backend = new ValterexServer().mountAt(metaData.getString("mobi.valterex.sdk.server.url"));
        backend.addApiKey(KEY);
        // as in a new process: the SDK's and the app's Play services singletons
        for (Class<?> singleton : new Class<?>[] { SettingsStore.class, ServerCalls.class, PlayServicesClient.class, ParkingHistory.class })
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        ReflectionHelpers.setStaticField(Valterex.class, "sValterex", null);
        ReflectionHelpers.setStaticField(ParkingCallbacks.class, "instance", null);
        ReflectionHelpers.setStaticField(TripDetector.class, "instance", null);
    }

    @After
    public void stopBackend() {
        LocalServer.stopAll();
        de.velravik.util.Log.LOG = false;
    }

    /**
     * With the developer options on, the map screen starts the detection; the backend takes
     * the key; a drive (the car is left where it was parked before, driven round a block, parked and
     * left on foot) is reported to the app's listener and the backend as vacated, searching and
     * parked; driven off and left at once, no event comes after the location service stopped.
     */
    @Test
    public void aDrive_isReportedAsVacatedSearchingAndParked() throws Exception {
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        ShadowAlarmManager.setAutoSchedule(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
        // the car was parked here before, and once 140 m down the street
        app.getSharedPreferences("mobi.valterex.sdk.parking_history", Context.MODE_PRIVATE).edit()
                .putString("points", LAT + "," + LON + ",0;" + LAT + "," + (LON + 0.002) + ",0;").commit();
        // the app's log is on, so its listener's reports can be read
        de.velravik.util.Log.LOG = true;
        launchApp();

        // the backend takes the key; the detection then waits for the device's activities
        assertTrue(android(() -> SettingsStore.getInstance(app).isValidApiKey(), 20000));
        assertTrue(android(() -> services.containsKey(ValterexCellManager.class.getName()), 5000));
        assertFalse(ValterexLocationManager.active);

        // the car is driven off: the SDK asks for the position where it was parked
        PlayServicesLocation.detectActivity(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(android(() -> ValterexLocationManager.active, 10000));
        android(1000);
        long start = System.currentTimeMillis();
        int i = 0;
        // 600 m east, then twice round a block, looking for a place (a fix each 15 s)
        for (; i < 12; i++)
            fix(LAT, LON + i * 0.0008, 90, start + i * 15000L);
        double east = LON + 11 * 0.0008;
        double[][] corners = { { LAT, east }, { LAT - 0.001, east }, { LAT - 0.001, east - 0.0016 }, { LAT, east - 0.0016 } };
        // (a bearing of 0 reads as none)
        float[] bearings = { 180, 270, 1, 90 };
        for (int side = 0; side < 8; side++) {
            double[] from = corners[side % 4], to = corners[(side + 1) % 4];
            for (int step = 1; step <= 2; step++, i++)
                fix(from[0] + (to[0] - from[0]) * step / 2, from[1] + (to[1] - from[1]) * step / 2, bearings[side % 4],
                        start + i * 15000L);
        }
        assertTrue(TripDetector.STATUS, android(() -> backend.parkings.size() >= 2, 10000));
        // parked and left on foot: a minute later the parking is confirmed
        PlayServicesLocation.detectActivity(DetectedActivity.ON_FOOT, 90);
        android(70000);
        assertTrue(android(() -> backend.parkings.size() >= 3, 10000));

        List<String> reported = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ValteRexListener"))
            if (!item.msg.startsWith("newLocationReceived"))
                reported.add(item.msg.substring(0, item.msg.indexOf(' ')));
        assertEquals(Arrays.asList("vacatedParking", "lookingForParking", "vehicleParked"), reported);
        List<String> received = new ArrayList<>();
        for (JSONObject parking : backend.parkings)
            received.add(parking.getString("event"));
        assertEquals(Arrays.asList("vacated", "searching", "parked"), received);
        JSONObject parked = backend.parkings.get(2);
        assertEquals(LAT, parked.getDouble("vacated_latitude"), 1e-6);
        assertEquals(LON, parked.getDouble("vacated_longitude"), 1e-6);
        assertEquals(LAT, parked.getDouble("parking_latitude"), 1e-6);
        assertEquals(east, parked.getDouble("parking_longitude"), 1e-6);

        // driven off again and left on foot at once, before a fix: the location service stops,
        // and no event comes from it later
        PlayServicesLocation.detectActivity(DetectedActivity.IN_VEHICLE, 90);
        assertTrue(android(() -> ValterexLocationManager.active, 10000));
        PlayServicesLocation.detectActivity(DetectedActivity.ON_FOOT, 90);
        assertTrue(android(() -> !ValterexLocationManager.active, 10000));
        android(70000);
        assertEquals(3, backend.parkings.size());
    }

    /** A key the backend does not know: it refuses, and the SDK stops and tells the app. */
    @Test
    public void anUnknownKey_isRefusedAndTheDetectionStops() throws Exception {
        metaData.putString("mobi.valterex.sdk.api.key", "key-2");
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        List<String> events = new ArrayList<>();

        Valterex valterex = Valterex.getInstance(app);
        valterex.setListener(new RecordingListener(events));
        valterex.enableFullPrecision(true);
        valterex.start();

        assertTrue(android(() -> !events.isEmpty(), 20000));
        assertEquals(Arrays.asList("activationFailed 401"), events);
        assertFalse(SettingsStore.getInstance(app).isValidApiKey());
        assertFalse(services.containsKey(ValterexCellManager.class.getName()));
        assertEquals("POST /validate_api_key", backend.requests.get(0).method + " " + backend.requests.get(0).path);
    }

    @Test
    public void batteryReportSendsTheLevelsOfItsInterval() throws Exception {
        Intent report = new Intent(app, ValterexComService.class).setAction(ValterexComService.ACTION_TRANSMIT_BATTERY_STATUS);

        // the first report only takes its starting level
        app.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.startService(report);
        SettingsStore settings = SettingsStore.getInstance(app);
        assertTrue(android(() -> settings.getBatteryStartLevel() >= 0, 5000));
        app.sendStickyBroadcast(battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.startService(report);

        assertTrue(android(() -> !backend.events.isEmpty(), 10000));
        JSONObject event = backend.events.get(0);
        assertEquals("battery_level", event.getString("event"));
        assertEquals(90.0, event.getDouble("battery_level_at_start"), 0.01);
        assertEquals(80.0, event.getDouble("battery_level_at_end"), 0.01);
        assertEquals(0, event.getInt("battery_level_recharged_in_interval"));
        assertEquals("good", event.getString("battery_health"));
        assertEquals("Li-ion", event.getString("battery_technology"));
        assertEquals(0, event.getInt("tragga_running"));
        assertTrue(event.has("battery_level_check_interval") && event.has("battery_capacity"));
    }

    /**
     * The dispatcher's work hours: at the end of the window around the start of work the
     * favourites' geofences are set, at the start of the next window they are taken away.
     */
    @Test
    public void workHours_setAndRemoveTheFavouritesGeofences() throws Exception {
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        launchApp();
        Waypoint home = new Waypoint();
        home.setPosition(Projection.WGS84ToInternalCoordinates(Position.createWGS84Position(LAT, LON)));
        FavoriteHelper.setHome(home);
        Favorite.addFavorite(home);

        // the alarms AppAlarmManager sets
        app.startService(new Intent(app, ReceiveAlarmIntentService.class).putExtra("ID", AppAlarmManager.ALARM_GEOFENCE_WORK_END));
        assertTrue(android(() -> !PlayServicesLocation.geofenceIds().isEmpty(), 10000));
        assertEquals(Arrays.asList("home"), PlayServicesLocation.geofenceIds());
        app.startService(new Intent(app, ReceiveAlarmIntentService.class).putExtra("ID", AppAlarmManager.ALARM_GEOFENCE_WORK_START));
        assertTrue(android(() -> PlayServicesLocation.geofenceIds().isEmpty(), 10000));
    }

    /**
     * The sensor logger of a recorded trip: Android hands each reading in the same event object,
     * refilled, and each reading gets its own row even when the next comes before it is written.
     */
    @Test
    public void sensorLogger_writesEachReadingOfTheReusedEvent() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(acceleration);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        SensorLoggerService.startLogging(app);
        android(100);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(acceleration).setValues(new float[] { 1, 2, 3 }).build();
        shadowOf(sensors).sendSensorEventToListeners(event, acceleration);
        System.arraycopy(new float[] { 4, 5, 6 }, 0, event.values, 0, 3);
        shadowOf(sensors).sendSensorEventToListeners(event, acceleration);
        background.forEach(Runnable::run);
        SensorLoggerService.stopLogging(app);
        android(100);
        String log = new String(Files.readAllBytes(new File(LogWriter.LOG_DIRECTORY, SensorLoggerService.CSV_FILE_NAME).toPath()));
        assertTrue(log, log.contains(",1.0,2.0,3.0,") && log.contains(",4.0,5.0,6.0,"));
    }

    /** Starts the app as the launcher does, past the licence check, as in a new process. */
    private void launchApp() throws Exception {
        CompanionActivity.reset();
        for (Class<?> singleton : new Class<?>[] { AppSettingsManager.class, SystemManager.class, AppConfigManager.class,
                FeatureManager.class, MTI.class })
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        ShadowLicence.setLicence("Truck");
        LaunchApp.Launch launch = LaunchApp.launch(null, new PrintStream(OutputStream.nullOutputStream()));
        assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
    }

    /** The device's GPS reports a fix of the drive, at 20 km/h. */
    private void fix(double latitude, double longitude, float bearing, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(20 / 3.6f);
        fix.setBearing(bearing);
        fix.setAccuracy(5);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        android(200);
    }

    /** Android's part until done holds (false if not within timeoutMs of real time); see {@link #android(long)}. */
    private boolean android(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            android(100);
        }
        return true;
    }

    /**
     * Android's part for ms of simulated time: the main thread (and the alarms due), and the
     * services the app starts and stops, one instance of each while it runs, as Android does;
     * the app's own threads get a little real time.
     */
    private void android(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(ReflectionHelpers.<Service> loadClass(getClass().getClassLoader(), name)
                            .asSubclass(Service.class), intent).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, services.size());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null)
                    service.destroy();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    /** An app's listener, recording the callbacks. */
    private static class RecordingListener implements ValterexInterface {
        private final List<String> events;

        RecordingListener(List<String> events) {
            this.events = events;
        }

        @Override
        public void vacatedParking(Location location, long vacatedTimestamp) {
            events.add("vacated");
        }

        @Override
        public void lookingForParking(Location location) {
            events.add("searching");
        }

        @Override
        public void newLocationReceived(Location location) {
        }

        @Override
        public void vehicleParked(Location location, long vacatedTimestamp, long parkingTimestamp) {
            events.add("parked");
        }

        @Override
        public void activationFailed(int statusCode) {
            events.add("activationFailed " + statusCode);
        }

        @Override
        public void vacatedParkingCanceled() {
            events.add("canceled");
        }
    }
}
