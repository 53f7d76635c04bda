/*
 * Robolectric tests of the map screen with the car's devices. Each test launches the app through
 * Starts and drives it with GPS fixes, camera frames or head-unit SDK calls. It lets app time pass
 * with Screens.run, then checks the screen, the navigation state, or what reached a local drive
 * server or a Bluetooth socket. Before each test a licence is set. After each test the code waits
 * for the map engine's pending events and resets shared static state, because these singletons
 * outlive one test in the same process. Each test's own setup runs before its Starts.launch, so
 * the launch sees it.
 */
package de.velravik.maptrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.mip.data.RoadSignType;
import com.bosch.mip.utilities.service.SensorProviderService;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.RoadSignDriveServer;
import de.velravik.settings.SystemManager;
import de.velravik.stubs.ShadowBoschMipWrapper;
import de.velravik.stubs.ShadowLicence;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map screen with the car's devices: the camera's road-sign page, the head unit,
 * Bluetooth output and audio routing. The drives are on Adenauerallee in Bonn, a road of
 * the engine stand-in's map.
 */
@RunWith(RobolectricTestRunner.class)
// the camera page's libraries are installed as on a device: Robolectric loads them as nothing
@Config(instrumentedPackages = "de.velravik.maptrip.CompanionActivity")
public class CompanionDevicesTest {

	/**
	 * Start position for GPS fixes; the camera tests step north from it by 0.0001 degrees per
	 * frame.
	 */
	private static final double LAT = 50.73220, LON = 7.10480;
	/** Adenauerallee 135, Bonn. */
	private static final double DEST_LAT = 50.72210, DEST_LON = 7.11570;

	private Application app;

	@Before
	public void device() {
		app = RuntimeEnvironment.getApplication();
		// Every test runs with the same licence in ShadowLicence, set before any launch can read
		// it.
		ShadowLicence.setLicence("Truck");
	}

	@After
	public void stopServers() throws InterruptedException {
		// the engine's events still due (they come on its thread a little after their cause)
		// reach this test's screens, not the next one's
		Thread.sleep(300);
		// The latch opens when the engine runs this queued call, with the wait capped at ten
		// seconds; if queueApiCall returns false the wait is skipped.
		CountDownLatch engineDone = new CountDownLatch(1);
		if (ApiHelper.queueApiCall(engineDone::countDown))
			engineDone.await(10, TimeUnit.SECONDS);
		// Half a second more of app time, then the launches are ended and the head-unit helper is
		// reset, in that order.
		Screens.run(500);
		Starts.end();
		MySpinHelper.reset();
		// the map's kind of view is chosen once per process
		MapView.mustUseSurfaceView = false;
	}

	/**
	 * The camera page looks at the frames; a speed-limit sign it sees is shown and becomes the
	 * app's speed limit; the drive goes to the server with its positions and the sign.
	 */
	@Test
	public void cameraPage_showsTheSignSeenAndUploadsTheDrive() throws Exception {
		// The server takes the two URLs from the app's resources, one for drives and one for their
		// reports, and records what arrives in drives.
		RoadSignDriveServer server = new RoadSignDriveServer(app.getString(R.string.server_bosch_drives),
				app.getString(R.string.server_bosch_reports));
		// The config file is written with no bytes, so only its name and presence can matter to
		// the app.
		installAppConfig("bosch");
		// the device's motion sensors, and its motion service as Android binds it
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The three motion sensors are registered with the shadow SensorManager, so lookups of
		// these types find one.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		Intent motion = new Intent(app, SensorProviderService.class);
		// The service is really built and created, and its onBind result is what the app gets when
		// it binds SensorProviderService.
		shadowOf(app).setComponentNameAndServiceForBindService(motion.getComponent(),
				Robolectric.buildService(SensorProviderService.class, motion).create().get().onBind(motion));
		CompanionActivity map = Screens.mapOf(Starts.launch(null)).get();

		// the camera page is the first; the user swipes to it and allows the camera
		ViewPager pager = (ViewPager) map.findViewById(R.id.pager);
		// Checks the index used next: page 0 must be the camera fragment for setCurrentItem(0) to
		// open it.
		assertTrue(((CompanionPagerAdapter) pager.getAdapter()).getItem(0) instanceof CompanionCameraFragment);
		pager.setCurrentItem(0);
		Screens.run(1000);
		// the frame drawn when the page has slid in (Robolectric draws none) ends its scroll
		for (int i = 0; i < 3; i++)
			pager.computeScroll();
		Screens.run(200);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Result 0 is PackageManager.PERMISSION_GRANTED; the permission is granted on the shadow
		// first, so a later permission check agrees with this answer.
		map.onRequestPermissionsResult(3, new String[] { Manifest.permission.CAMERA }, new int[] { 0 });
		Screens.run(200);
		// The camera is taken from the private camera field of the first SurfaceView in the camera
		// frame, so the test can drive its preview callback.
		Camera camera = ReflectionHelpers.getField(Screens.views(map.findViewById(R.id.cameraframe), SurfaceView.class).get(0), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// an 80 sign stands ahead (the road's limit is 50): three frames show it, then the car has
		// passed it
		ShadowBoschMipWrapper.putSignInFront(RoadSignType.SPEEDLIMIT, 80);
		for (int i = 0; i < 5; i++) {
			// From the fourth frame (i == 3) the view is cleared, so frames 0 to 2 show the sign
			// and the last two show the car past it.
			if (i == 3)
				ShadowBoschMipWrapper.clearView();
			// Each frame comes with a fix 0.0001 degrees further north, with the same third
			// argument, so the five fixes give the five latitudes checked later.
			Screens.gpsFix(LAT + i * 0.0001, LON, 50);
			// An empty buffer of width*height*3/2 bytes, the size of one NV21 preview frame (e.g.
			// 640x480 gives 460 800). The content does not matter, since ShadowBoschMipWrapper
			// supplies the sign, not the pixels.
			shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		}
		Screens.run(200);
		// The detected-sign view and the speed-limit box both show, and the limit text is the
		// sign's value, not the road's own limit.
		assertEquals(View.VISIBLE, map.findViewById(R.id.detected_sign).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.speedlimit_box).getVisibility());
		assertEquals("80", ((TextView) map.findViewById(R.id.speedlimit_text)).getText().toString());

		// a minute later the drive goes out, then its reports: the positions seen along the way
		// and the sign
		Screens.run(70000);
		// The upload runs off the test thread, so one drive with at least two reports is polled
		// for up to ten seconds before anything is read.
		assertTrue(Screens.waitFor(() -> !server.drives.isEmpty() && server.drives.values().iterator().next().reports.size() >= 2, 10000));
		assertEquals(1, server.drives.size());
		RoadSignDriveServer.Drive drive = server.drives.values().iterator().next();
		// The drive's info carries the app's package name at key n inside object a.
		assertEquals(app.getPackageName(), drive.info.getJSONObject("a").getString("n"));
		List<Double> latitudes = new ArrayList<>();
		List<String> signs = new ArrayList<>();
		// Each report holds an array o of observations. An observation may carry a position under
		// loc (latitude la), and separately a sign under add, whose rest_adf.rs value is Base64 of
		// a JSON object whose rt is read.
		for (JSONObject report : drive.reports) {
			JSONArray observations = report.getJSONArray("o");
			for (int i = 0; i < observations.length(); i++) {
				JSONObject observation = observations.getJSONObject(i);
				if (observation.has("loc"))
					latitudes.add(observation.getJSONObject("loc").getDouble("la"));
				if (observation.has("add"))
					signs.add(new JSONObject(new String(Base64.getDecoder().decode(observation.getJSONObject("add")
							.getString("rest_adf.rs")), StandardCharsets.UTF_8)).getString("rt"));
			}
		}
		// Five positions, one per frame and in order; the fourth must be LAT + 0.0003, within 1e-6
		// degrees.
		assertEquals(5, latitudes.size());
		for (int i = 0; i < 5; i++)
			assertEquals(LAT + i * 0.0001, latitudes.get(i), 1e-6);
		// One sign although three frames showed it, so repeated sightings of one sign make a
		// single observation.
		assertEquals(Arrays.asList("SL80"), signs);
	}

	/**
	 * The camera page is left for the map and opened again, a sign seen on each visit: each
	 * visit's drive reaches the server under its own id, with its sign.
	 */
	@Test
	public void cameraPage_openedTwice_eachDriveIsUploadedWithItsSign() throws Exception {
		RoadSignDriveServer server = new RoadSignDriveServer(app.getString(R.string.server_bosch_drives),
				app.getString(R.string.server_bosch_reports));
		installAppConfig("bosch");
		Intent motion = new Intent(app, SensorProviderService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(motion.getComponent(),
				Robolectric.buildService(SensorProviderService.class, motion).create().get().onBind(motion));
		// Granted up front, unlike the first test, so opening the camera page needs no permission
		// result.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CompanionActivity map = Screens.mapOf(Starts.launch(null)).get();
		ViewPager pager = (ViewPager) map.findViewById(R.id.pager);
		double latitude = LAT;
		int limit = 80;
		// Pages 0, 1, 0: the camera page, the map page, then the camera page again, so the camera
		// page is left once in between; nothing is fed while on page 1.
		for (int page : new int[] { 0, 1, 0 }) {
			pager.setCurrentItem(page);
			Screens.run(1000);
			for (int i = 0; i < 3; i++)
				pager.computeScroll();
			Screens.run(200);
			if (page == 1)
				continue;
			// The camera is looked up anew on each visit instead of being kept from the first.
			Camera camera = ReflectionHelpers.getField(Screens.views(map.findViewById(R.id.cameraframe), SurfaceView.class).get(0), "camera");
			Camera.Size size = camera.getParameters().getPreviewSize();
			ShadowBoschMipWrapper.putSignInFront(RoadSignType.SPEEDLIMIT, limit);
			// The first visit shows an 80 sign, every later visit a 60 sign.
			limit = 60;
			// latitude keeps growing across visits, so the second visit's fixes continue north of
			// the first's instead of repeating them.
			for (int i = 0; i < 5; i++, latitude += 0.0001) {
				if (i == 3)
					ShadowBoschMipWrapper.clearView();
				Screens.gpsFix(latitude, LON, 50);
				shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
			}
		}
		List<List<String>> signs = new ArrayList<>();
		// Each poll lets another minute of app time pass, then rebuilds the sign lists per drive
		// from copies of the server's collections, because the upload may still be adding to them.
		// Polling stops once there are two drives and the second has its sign.
		assertTrue(Screens.waitFor(() -> {
			Screens.run(60000);
			signs.clear();
			for (RoadSignDriveServer.Drive drive : new ArrayList<>(server.drives.values())) {
				List<String> seen = new ArrayList<>();
				for (JSONObject report : new ArrayList<>(drive.reports))
					for (int i = 0; i < report.optJSONArray("o").length(); i++)
						if (report.optJSONArray("o").optJSONObject(i).has("add"))
							seen.add(report.optJSONArray("o").optJSONObject(i).optJSONObject("add").optString("rest_adf.rs"));
				signs.add(seen);
			}
			// The asserts below take the first drive in iteration order as the first visit's and
			// the second drive as the 60 sign's.
			return signs.size() == 2 && signs.get(1).size() == 1;
		}, 20000));
		assertEquals(1, signs.get(0).size());
		// Here the sign value is decoded as text and only searched for the sign code, not parsed
		// as JSON as in the first test.
		assertTrue(new String(Base64.getDecoder().decode(signs.get(0).get(0)), StandardCharsets.UTF_8).contains("SL80"));
		assertTrue(new String(Base64.getDecoder().decode(signs.get(1).get(0)), StandardCharsets.UTF_8).contains("SL60"));
	}

	/**
	 * Started by the head unit's launcher while no car is connected (the SDK stand-in), the
	 * app runs its map on the phone, in the kind of view the head unit needs, and navigates to the
	 * head unit's destination there.
	 */
	@Test
	public void headUnitIntents_withoutACar_theAppNavigatesOnThePhone() throws Exception {
		// the head unit's features are developer options, which the user has turned on
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		// Launching with the head unit's MAIN action marks the app as started by the head-unit SDK
		// even though no car is connected, as the next asserts check.
		LaunchApp.Launch launch = Starts.launch(null, new Intent("com.bosch.myspin.action.MAIN"));

		assertTrue(MySpinHelper.Instance().isStartedByMySpin());
		assertFalse(MySpinHelper.Instance().isConnected());
		assertTrue(ApiHelper.isInitialized());
		// The map must already be built on a SurfaceView, the kind the head unit needs, though no
		// car is connected.
		assertFalse(Screens.views(Screens.mapOf(launch).get().findViewById(R.id.map_view), SurfaceView.class).isEmpty());

		Screens.gpsFix(LAT, LON, 0);
		// The destination arrives as a Location extra plus address parts; only the coordinates are
		// checked afterwards.
		Location place = new Location("headunit");
		place.setLatitude(DEST_LAT);
		place.setLongitude(DEST_LON);
		LaunchApp.deliver(launch, null, new Intent("com.bosch.myspin.action.INITIATE_NAVIGATION")
				.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_LOCATION", place)
				.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_DESCRIPTION", "Adenauerallee 135, Bonn")
				.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET", "Adenauerallee")
				.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_HOUSENO", "135")
				.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_POSTCODE", "53113")
				.putExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY", "Bonn"), Screens.QUIET);

		// Route guidance starts asynchronously, so it is polled for up to ten seconds before the
		// stored destination is read.
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 10000));
		// The last destination is held in internal coordinates and converted back to WGS84; 1e-5
		// degrees is about 1.1 m of latitude, the tolerance for the round trip.
		Position destination = Projection.internalCoordinatesToWGS84(NavigationController.Instance().getLastDestination());
		assertEquals(DEST_LAT, destination.getLatitude(), 1e-5);
		assertEquals(DEST_LON, destination.getLongitude(), 1e-5);
	}

	/**
	 * The head unit's launcher starts the app while a car is connected at night: the app hears
	 * of the car and shows its map on the car's screen, in night mode.
	 */
	@Test
	public void headUnitIntents_withACar_theMapIsShownOnTheCar() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		// The car connects before the launch with its first flag true, which the NIGHT_MODE assert
		// ties to night.
		MySpinServerSDK.sharedInstance().connectCar(true, true, null);
		LaunchApp.Launch launch = Starts.launch(null, new Intent("com.bosch.myspin.action.MAIN"));

		assertTrue(MySpinHelper.Instance().isConnected());
		assertEquals(DayNightMode.NIGHT_MODE, Mapviewer.getDayNightMode());
		List<SurfaceView> mapSurface = Screens.views(Screens.mapOf(launch).get().findViewById(R.id.map_view), SurfaceView.class);
		// The check is identity, not equality: the head-unit SDK must hold the map's very
		// SurfaceView.
		assertTrue(!mapSurface.isEmpty() && MySpinServerSDK.sharedInstance().getSurfaceViewOnCar() == mapSurface.get(0));
		// and the dialogs it shows go there too
		assertTrue(MySpinServerSDK.sharedInstance().getDialogsOnCar().contains(ShadowDialog.getLatestDialog()));
	}

	/**
	 * A car connects to the app the head unit started: its light sets the map's day or night
	 * mode, also when it changes, and its position is the app's GPS fix (the street line names its
	 * road); once it goes, the setting's mode is back.
	 */
	@Test
	public void headUnit_theCarsNightModeAndPositionReachTheMap() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		CompanionActivity map = Screens.mapOf(Starts.launch(null, new Intent("com.bosch.myspin.action.MAIN"))).get();
		Location car = new Location(LocationManager.GPS_PROVIDER);
		car.setLatitude(LAT);
		car.setLongitude(LON);
		car.setTime(System.currentTimeMillis());
		// This time the car connects after the launch, with the first flag false (day) and a
		// position.
		MySpinServerSDK.sharedInstance().connectCar(false, false, car);
		Screens.run(500);
		assertEquals(DayNightMode.DAY_MODE, Mapviewer.getDayNightMode());
		// The car's position becomes the GPS fix, so the map centre equals it in internal
		// coordinates.
		assertEquals(Screens.internal(LAT, LON), Mapviewer.getCenterPoint());
		// the street line, once the engine's thread has matched the position to the road
		assertTrue(Screens.waitFor(() -> "Adenauerallee".contentEquals(((TextView) map.findViewById(R.id.street_text)).getText()), 5000));

		// A data change with the first flag true switches to night without a reconnect; after the
		// disconnect the mode falls back to automatic.
		MySpinServerSDK.sharedInstance().changeCarData(true, false, car);
		assertEquals(DayNightMode.NIGHT_MODE, Mapviewer.getDayNightMode());
		MySpinServerSDK.sharedInstance().disconnectCar();
		assertEquals(DayNightMode.AUTOMATIC_DAY_NIGHT_MODE, Mapviewer.getDayNightMode());
	}

	/** A car that connects to the running app, and again after it went, is shown the map each time. */
	@Test
	public void headUnit_aCarConnectingWhileTheAppRuns_isShownTheMap() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		LaunchApp.Launch launch = Starts.launch(null, new Intent("com.bosch.myspin.action.MAIN"));
		// The map's SurfaceView is taken before any car connects, so both asserts check that this
		// existing view is reused on every connection.
		SurfaceView map = Screens.views(Screens.mapOf(launch).get().findViewById(R.id.map_view), SurfaceView.class).get(0);
		MySpinServerSDK.sharedInstance().connectCar(false, true, null);
		assertTrue(MySpinServerSDK.sharedInstance().getSurfaceViewOnCar() == map);
		MySpinServerSDK.sharedInstance().disconnectCar();
		MySpinServerSDK.sharedInstance().connectCar(false, true, null);
		assertTrue(MySpinServerSDK.sharedInstance().getSurfaceViewOnCar() == map);
	}

	/** A car standing on a road when it connects: the street line names the road once the map shows. */
	@Test
	public void headUnit_aCarStandingOnARoadAtConnect_theStreetLineNamesIt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		Location car = new Location(LocationManager.GPS_PROVIDER);
		car.setLatitude(LAT);
		car.setLongitude(LON);
		car.setTime(System.currentTimeMillis());
		// Here the car connects before the app starts, so its position must be picked up at
		// launch; there is no polling, and half a second of app time has to suffice.
		MySpinServerSDK.sharedInstance().connectCar(false, true, car);
		CompanionActivity map = Screens.mapOf(Starts.launch(null, new Intent("com.bosch.myspin.action.MAIN"))).get();
		Screens.run(500);
		assertEquals("Adenauerallee", ((TextView) map.findViewById(R.id.street_text)).getText().toString());
	}

	/**
	 * With a Bluetooth display configured, its address entered in the settings, the
	 * guidance's destination info goes to it over the serial port from the next start; the voice
	 * is routed to the speaker as set.
	 */
	@Test
	public void bluetooth_guidanceInfoGoesToTheDisplayAndTheVoiceToTheSpeaker() throws Exception {
		// Installs the bluetooth config file, empty like the others.
		installAppConfig("bluetooth");
		String display = "00:11:22:33:44:55";
		// Speaker routing is set as a preference before any launch; the asserts after the second
		// launch show it applied: speakerphone on, mode normal.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SOUNDALWAYSTOSPEAKER", true).commit();
		// Bluetooth is on and BLUETOOTH_CONNECT is granted, so the app may open a socket to the
		// display.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The address is typed into the settings page's dialog as a user would; the first launch
		// only serves to reach the settings.
		Screens.clickPreference(Screens.settingsPage(Screens.mapOf(Starts.launch(null)).get(), "pref_general"), "BTMACADDRESS");
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(android.R.id.edit)).setText(display);
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The app is launched again after the address is entered, since the display is used from
		// the next start.
		ActivityController<CompanionActivity> map = Screens.mapOf(Starts.launch(null));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

		Screens.gpsFix(LAT, LON, 0);
		Waypoint destination = new Waypoint();
		destination.setPosition(Screens.internal(DEST_LAT, DEST_LON));
		// the user picks the destination once the map has settled
		Screens.run(3000);
		// The destination comes as a new intent with a waypoint extra; the activity is paused
		// before it and resumed after, as Android does when an intent reaches a running activity.
		map.pause().newIntent(new Intent(map.get(), CompanionActivity.class).putExtra("waypoint", destination)).resume();
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 15000));
		// the socket the app opened to the display (Robolectric's devices share one); what it got
		// before the guidance (the way along the road ahead) is read first
		InputStream received = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(display)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
		StringBuilder text = new StringBuilder();
		// Everything sent before the guidance is read into a throwaway builder, so the later
		// search for destinationinfo only sees new output.
		read(received, new StringBuilder());
		// A new fix moves the car after guidance has started. From here the destination is about
		// 1.0 km south and 0.7 km east, about 1.2 km in a straight line.
		Screens.gpsFix(LAT - 0.001, LON + 0.001, 30);

		assertTrue(Screens.waitFor(() -> read(received, text).contains("destinationinfo="), 10000));
		// The value runs from after destinationinfo= up to the line's CRLF, and its first field
		// before a semicolon is parsed as meters.
		String line = text.substring(text.indexOf("destinationinfo="));
		line = line.substring("destinationinfo=".length(), line.indexOf("\r\n"));
		int meters = Integer.parseInt(line.split(";")[0]);
		// The 1000 to 2500 range allows for the road's detours over the 1.2 km straight line; the
		// assert message is the whole value, so a failure shows what arrived.
		assertTrue(line, meters > 1000 && meters < 2500);
	}

	private static String read(InputStream in, StringBuilder into) {
		try {
			// Only available() bytes are read, so the call takes what has already arrived without
			// blocking; when nothing has arrived, read returns 0 and nothing is appended. A -1
			// from a closed stream makes the String constructor throw, which becomes an
			// AssertionError.
			byte[] buffer = new byte[in.available()];
			into.append(new String(buffer, 0, in.read(buffer, 0, buffer.length), StandardCharsets.US_ASCII));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Returns all the text gathered so far in into, not only this call's, so waitFor tests the
		// running total.
		return into.toString();
	}

	/** A configuration file of the map folder, as an installer puts it there. */
	private void installAppConfig(String name) throws Exception {
		// The path lies under external storage: Android/data/<package>/files/<map
		// folder>/appconfig, the app's external files area.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/"
				+ SystemManager.getMaptripDir() + "/appconfig");
		// mkdirs returns false when the directory already exists, which does no harm here;
		// Files.write then creates name.cfg, or truncates it, to zero bytes.
		dir.mkdirs();
		Files.write(new File(dir, name + ".cfg").toPath(), new byte[0]);
	}
}
