package mobi.valterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ShadowGoogleApiAvailability;
import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.CompanionActivity;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.stubs.ShadowLicence;

import mobi.valterex.sdk.detection.services.ValterexCellManager;
import mobi.valterex.sdk.detection.services.ValterexComService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.SettingsStore;

/**
 * The SDK as the app starts it, against a backend on this machine: licence check, the backend's
 * configuration, tracking, battery reports; and the app's map screen starting it (J31).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGooglePlayServicesUtil.class, ShadowGoogleApiAvailability.class },
        instrumentedPackages = "com.google.android.gms.common")
public class ValterexTest {

    private static HttpServer backend;
    /** "METHOD path authorization body" of each request the backend got. */
    private static final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            String answer = !exchange.getRequestURI().getPath().equals("/validate_api_key") ? "{}"
                    : "{\"success\":true,\"configuration\":{\"trip_recording_enabled\":1,\"battery_level_reporting_enabled\":0,"
                    + "\"battery_level_reporting_interval\":0,\"activity_recognition_delay\":3}}";
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop(0);
    }

    @Before
    public void pointSdkAtBackend() {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("mobi.valterex.sdk.server.url", "http://localhost:" + backend.getAddress().getPort());
        metaData.putString("mobi.valterex.sdk.api.key", "key-1");
        requests.clear();
    }

    @Test
    public void startChecksTheLicenceWithTheBackendAndStartsTracking() throws Exception {
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<String> events = new ArrayList<>();

        Valterex valterex = Valterex.getInstance(app);
        valterex.setListener(new RecordingListener(events));
        valterex.enableFullPrecision(true);
        valterex.enableSearchForParking(true);
        valterex.start();

        // no valid key yet: the licence is checked now and every 12 hours
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(ValterexComService.ACTION_LICENSE_CHECK, check.getAction());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(12 * 60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // the service waits on its own thread for the answer, which volley delivers on the main thread
        ValterexComService service = Robolectric.buildIntentService(ValterexComService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(check, 0, 1);
        String request = requests.poll(10, TimeUnit.SECONDS);
        while (shadowOf(Looper.getMainLooper()).isIdle())
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        Intent tracking = shadowOf(app).getNextStartedService();
        for (int i = 0; i < 500 && tracking == null; i++) {
            Thread.sleep(10);
            tracking = shadowOf(app).getNextStartedService();
        }

        assertTrue(request, request.startsWith("POST /validate_api_key Token token=key-1 {"));
        assertEquals("a15.44", new JSONObject(request.substring(request.indexOf('{'))).getString("sdk_version"));
        SettingsStore settings = SettingsStore.getInstance(app);
        assertTrue(settings.isValidApiKey());
        assertTrue(settings.isServerTripRecordingEnabled());
        assertEquals(ValterexCellManager.class.getName(), tracking.getComponent().getClassName());
        assertEquals(2, SdkController.getPrecisionLevel(app));
        assertEquals(new ArrayList<String>(), events);
    }

    /** J31: the map screen of an app with the parking feature starts the detection. */
    @Test
    public void theMapScreenStartsTheDetection() throws Exception {
        ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        // as in a new process: the SDK's settings of an earlier test are gone
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        // a feature nothing in the app turns on (see FeatureManager)
        FeatureManager.Instance().setFeature(Feature.VALTEREX, true);
        ShadowLicence.setLicence("Truck");

        LaunchApp.Launch launch = LaunchApp.launch(null, new PrintStream(OutputStream.nullOutputStream()));

        assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
        SettingsStore settings = SettingsStore.getInstance(app);
        assertTrue(settings.isAutoDetection() && settings.isFullPrecision() && settings.isSearch());
        // no valid key yet: the backend is asked, now and every 12 hours
        List<String> started = new ArrayList<>();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;)
            started.add(service.getAction());
        assertTrue(started.toString(), started.contains(ValterexComService.ACTION_LICENSE_CHECK));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(12 * 60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        assertTrue((Boolean) ReflectionHelpers.getField(launch.lastScreen(), "doNotKillProcess"));
    }

    @Test
    public void batteryReportSendsTheLevelsOfItsInterval() throws Exception {
        ValterexComService service = Robolectric.buildIntentService(ValterexComService.class).create().get();
        Intent report = new Intent(app, ValterexComService.class).setAction(ValterexComService.ACTION_TRANSMIT_BATTERY_STATUS);

        // the first report only takes its starting level
        app.sendStickyBroadcast(battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING));
        service.onStartCommand(report, 0, 1);
        SettingsStore settings = SettingsStore.getInstance(app);
        for (int i = 0; i < 500 && settings.getBatteryStartLevel() < 0; i++)
            Thread.sleep(10);
        app.sendStickyBroadcast(battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING));
        service.onStartCommand(report, 0, 2);

        String request = requests.poll(10, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("POST /events/battery_level Token token=key-1 {"));
        JSONObject event = new JSONObject(request.substring(request.indexOf('{'))).getJSONObject("event");
        assertEquals(90.0, event.getDouble("battery_level_at_start"), 0.01);
        assertEquals(80.0, event.getDouble("battery_level_at_end"), 0.01);
        assertEquals(0, event.getInt("battery_level_recharged_in_interval"));
        assertEquals("good", event.getString("battery_health"));
        assertEquals("Li-ion", event.getString("battery_technology"));
        assertEquals(0, event.getInt("tragga_running"));
        assertTrue(event.has("battery_level_check_interval") && event.has("battery_capacity"));
    }

    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    /** The app's listener, recording the callbacks. */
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
            events.add("location");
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
