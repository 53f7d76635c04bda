/*
 * Drives the settings, truck profile and accessibility screens the way a user would: a product is
 * started, each screen the app opens is followed in turn, and the test checks the stored settings,
 * the engine's state and the dialogs shown. The private helpers at the end stand in for the user's
 * input: taps, list choices, and leaving or returning to a screen, each followed by a run of the
 * looper. Starts.end runs after every test, so the servers mounted in
 * accessProfileAndBarrierReport stop only once the engine's pending work is done.
 */
package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.dialogTexts;
import static de.velravik.maptrip.Screens.follow;
import static de.velravik.maptrip.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.RoutingType;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.BarrierReportServer;
import de.velravik.servers.IdentifyServer;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.truckprofiles.TruckProfileMgr;
import de.velravik.stubs.ShadowInternal;
import de.velravik.stubs.ShadowLicence;
import de.velravik.stubs.ShadowNavigation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs of the settings screens: a changed setting, the truck profiles and the
 * accessibility profile with barrier reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndProfilesTest {

	/**
	 * JUnit runs this after failed tests too, so the local servers are stopped every time.
	 */
	@After
	public void stopServers() {
		Starts.end();
	}

	/** The night colours chosen on the map settings page are stored and shown by the map. */
	@Test
	public void mapSetting_isStoredAndApplied() throws Exception {
		CompanionActivity map = Screens.startLicensed();
		SettingsActivity page = Screens.settingsPage(map, "pref_map");
		// The click opens a list dialog, and choose picks its entry by the text it shows.
		Screens.clickPreference(page, "DAYNIGHTMODE");
		choose(page.getString(R.string.settings_night));

		// The stored setting and the map's live mode are both checked, since storing alone would
		// not show that the map took the choice.
		assertEquals(DayNightMode.NIGHT_MODE, AppSettingsManager.Instance().getMapviewerDayNightMode());
		assertEquals(DayNightMode.NIGHT_MODE, Mapviewer.getDayNightMode());
	}

	/**
	 * The vehicle type, route type and motorways avoided chosen on the route settings page
	 * become the engine's and, after a new start, are still the ones shown there.
	 */
	@Test
	public void routeSetting_vehicleTypeAndRouteOptionsAreAppliedAndKeptAfterARestart() throws Exception {
		CompanionActivity map = Screens.startLicensed("Truck");
		// The routing page is reached through the full settings button and the start page, as a
		// user would reach it.
		map.findViewById(R.id.full_settings_button).performClick();
		Screens.clickPreference(follow(SettingsStartActivity.class), "pref_routing");
		SettingsActivity page = follow(SettingsActivity.class);
		Screens.clickPreference(page, "VEHICLETYPE");
		// choose matches this label by equality with the adapter's items, so the string must be
		// exactly the entry's text.
		choose("Car with caravan");
		Screens.clickPreference(page, "ROUTINGTYPE");
		choose(page.getString(R.string.settings_route_shortest));
		// The check box is clicked once, and the assertion below expects that single click to
		// leave it checked.
		Screens.clickPreference(page, "ROUTEAVOIDHIGHWAY");
		// The caravan choice is expected to load the engine profile named types_caravan.txt.
		assertEquals("types_caravan.txt", VehicleProfile.getActiveProfile().getProfileName());
		assertEquals(RoutingType.SHORTEST_ROUTE, Navigation.getRoutingType());
		assertTrue(Navigation.getRouteAvoidHighway());

		ApiHelper.reset(true); // a new process: the engine starts again, with nothing in its memory
		// The navigation stub and the licence are set up again as well, so the values shown below
		// can come only from what the app stored.
		ShadowNavigation.reset();
		ShadowLicence.setLicence("Truck");
		// This is the default product, started through Starts so that the earlier start's
		// singletons are forgotten.
		Activity again = Starts.launch(null).lastScreen();
		again.findViewById(R.id.full_settings_button).performClick();
		Screens.clickPreference(follow(SettingsStartActivity.class), "pref_routing");
		SettingsActivity shown = follow(SettingsActivity.class);
		// These summaries are read from a new settings page, so they reflect the persisted
		// choices.
		assertEquals("Car with caravan", shown.findPreference("VEHICLETYPE").getSummary());
		assertEquals(page.getString(R.string.settings_route_shortest), shown.findPreference("ROUTINGTYPE").getSummary());
		assertTrue(((CheckBoxPreference) shown.findPreference("ROUTEAVOIDHIGHWAY")).isChecked());
	}

	/** The imprint on the info page (here the blue-light product's) names the current year. */
	@Test
	public void infoPage_imprintNamesTheYear() throws Exception {
		ApiHelper.reset(true);
		ShadowLicence.setLicence();
		Activity map = Starts.launch("MAPTRIP_BLAULICHT").lastScreen();
		Screens.clickPreference(Screens.settingsPage(map, "pref_info"), "imprint");
		// The year is read at run time, so the expected text follows the calendar; all dialog
		// texts serve as the failure message.
		assertTrue(dialogTexts(), dialogTexts().contains("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + "."));
	}

	/**
	 * A new truck profile is stored in the user dir, made active in the engine and warned of;
	 * half an axle is refused at its field, and no profile is added.
	 */
	@Test
	public void truckProfile_isStoredAppliedAndWarnedOf() throws Exception {
		CompanionActivity map = Screens.startLicensed("Truck");
		map.findViewById(R.id.full_settings_button).performClick();
		Screens.clickPreference(follow(SettingsStartActivity.class), "truckprofiles");
		shadowOf(follow(TruckProfileMgrActivity.class)).clickMenuItem(R.id.menu_add);
		TruckProfileActivity edit = follow(TruckProfileActivity.class);
		// The count is taken before any save, to prove that the refused save adds no profile.
		int count = TruckProfileMgr.Instance().getProfiles().size();
		((EditText) edit.findViewById(R.id.name_edit)).setText("Tanker");
		((EditText) edit.findViewById(R.id.height_edit)).setText("3.9");
		EditText axles = (EditText) edit.findViewById(R.id.numberOfAxes_edit);
		// The prefilled axle value is kept, so that the valid save below uses the form's own axle
		// count.
		String whole = axles.getText().toString();
		axles.setText("2.5");
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		// The refusal shows as an error on the axle field itself.
		assertNotNull(axles.getError());
		assertEquals(count, TruckProfileMgr.Instance().getProfiles().size());
		axles.setText(whole);
		shadowOf(edit).clickMenuItem(R.id.menu_save);
		// Saving returns to the profile list, and populateItems gives the shadow list its item
		// views before position 0 is clicked; the assertions below expect Tanker to be that first
		// entry.
		ListView profiles = (ListView) follow(TruckProfileMgrActivity.class).findViewById(R.id.list);
		shadowOf(profiles).populateItems();
		shadowOf(profiles).performItemClick(0);
		// The map screen is stopped and started again, as when the settings screens covered it,
		// before the engine's active profile is checked.
		backTo(map);

		String stored = new String(Files.readAllBytes(new File(ApiHelper.getUserDataPath(), "truckprofiles.xml").toPath()));
		// (?s) lets the dot match line breaks, and [^>]* keeps name, height and isSelected inside
		// one TruckProfile tag, in that order.
		assertTrue(stored, stored.matches("(?s).*<TruckProfile name=\"Tanker\"[^>]* height=\"3.9\"[^>]* isSelected=\"true\".*"));
		TruckProfileMgr.reset(); // as at the next start: read back from the file
		// The height comes back as 3.9 from the file after the reset, with an exact comparison
		// (delta 0).
		assertEquals(3.9, TruckProfileMgr.Instance().getTruckProfile("Tanker").height, 0);
		assertTrue(TruckProfileMgr.Instance().getTruckProfile("Tanker").isSelected);
		VehicleProfile active = VehicleProfile.getActiveProfile();
		assertEquals(3.9, active.getVehicleHeight(), 0);
		// No weight was typed, so this value comes from what the form had prefilled.
		assertEquals(25000, active.getVehicleTotalWeight(), 0);
		assertTrue(active.getVehicleAttributesEnabled());

		// a route under the 3.5 m bridge of the map data, then driving towards it
		Screens.gpsFix(50.7400, 7.0980, 0);
		// The destination reaches the map screen as a waypoint extra on a new intent, given in the
		// map's coordinates through Screens.internal.
		Waypoint destination = new Waypoint();
		destination.setPosition(Screens.internal(50.7250, 7.0980));
		Screens.deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination));
		// With a vehicle height of 3.9 m and a 3.5 m bridge, the route is expected to break the
		// truck attributes; waitFor polls for up to 5000 ms.
		assertTrue(waitFor(() -> dialogTexts().contains(map.getString(R.string.warning_route_truckatt_violated)), 5000));
		Screens.gpsFix(50.7330, 7.0980, 0);
		// The bridge's limit is expected in a dialog as the texts 3 and ,5, each followed by a
		// line break in dialogTexts.
		assertTrue(waitFor(() -> dialogTexts().contains("3\n,5\n"), 5000));
	}

	/** Back on a truck profile's screen leads to the profile list, and the profile's screen is left. */
	@Test
	public void truckProfile_backLeavesTheProfileScreen() throws Exception {
		CompanionActivity map = Screens.startLicensed("Truck");
		map.findViewById(R.id.full_settings_button).performClick();
		Screens.clickPreference(follow(SettingsStartActivity.class), "truckprofiles");
		shadowOf(follow(TruckProfileMgrActivity.class)).clickMenuItem(R.id.menu_add);
		TruckProfileActivity edit = follow(TruckProfileActivity.class);

		// Only the key-down event is sent, so the screen is expected to go back on the down alone.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// follow fails unless the profile list is the next screen started.
		follow(TruckProfileMgrActivity.class);
		assertTrue(edit.isFinishing());
	}

	/** The DIN wheelchair profile becomes the engine's profile; a barrier on a footway is reported. */
	@Test
	public void accessProfileAndBarrierReport() throws Exception {
		// Both servers are mounted at the addresses the app calls, and Starts.end stops them after
		// the test.
		IdentifyServer identify = new IdentifyServer().mountAt(IdentifyServer.ADDRESS);
		BarrierReportServer gateway = new BarrierReportServer().mountAt(BarrierReportServer.ADDRESS);
		CompanionActivity map = startAccessProduct();

		// The access button is clicked only after access_schlender_button.
		map.findViewById(R.id.access_schlender_button).performClick();
		map.findViewById(R.id.access_button).performClick();
		AccessProfileActivity profile = follow(AccessProfileActivity.class);
		// The tap lands at (1, 1), just inside the DIN option's view.
		touch(profile.findViewById(R.id.access_profile_din), 1, 1);
		// The profile is checked only after the screen pauses and stops.
		leave(profile);
		assertEquals("W_150_I_6_S_1_H_3_P_90", VehicleProfile.getActiveProfile().getProfileName());
		assertTrue(ShadowInternal.isNarrowAccess());

		// a tap on the footway in the middle of the map
		Mapviewer.setCenterPoint(Screens.internal(50.7355, 7.1020));
		identify.addFootway(50.7355, 7.1020, "Markt", "footway", "2", "3%", "good", "paving_stones");
		View mapView = map.findViewById(R.id.map_view);
		touch(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		assertTrue(waitFor(() -> dialogTexts().contains("paving_stones"), 5000));
		// the car park 145 m away is in the tap's reach too: its dialog may show above the footway's
		Screens.clickText(dialogShowing("paving_stones"), map.getString(R.string.access_record));
		// The record screen is started some time after the click, so the test waits for up to 10 s
		// before following it.
		AccessRecordBarrierActivity record = followWhenStarted(AccessRecordBarrierActivity.class);
		record.findViewById(R.id.take_image_layout).performClick();
		// The camera request is only read here; the test answers it with receiveResult instead.
		Intent camera = shadowOf(record).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the photo the app stores in the device's media store (its first image)
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// The app writes into a buffer registered for image id 1, and the input supplier reads
		// that same buffer back.
		Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		shadowOf(record.getContentResolver()).registerOutputStream(stored, gallery);
		shadowOf(record.getContentResolver()).registerInputStreamSupplier(stored, () -> new ByteArrayInputStream(gallery.toByteArray()));
		// The camera answers with a 64 × 48 bitmap in the data extra.
		shadowOf(record).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		((TextView) record.findViewById(R.id.access_record_text_edit)).setText("Kerb without ramp");
		shadowOf(record).clickMenuItem(R.id.menu_send);

		assertTrue(waitFor(() -> !gateway.reports.isEmpty(), 5000));
		BarrierReportServer.Report report = gateway.reports.get(0);
		// The pattern allows for how exactly the tap resolves: latitude 50.735…, longitude 7.101…
		// or 7.102…, then an empty Note line and the typed text.
		assertTrue(report.message, report.message.matches("Latitude: 50\\.735\\d*\nLongitude: 7\\.10[12]\\d*\nNote: \nKerb without ramp"));
		assertEquals("image/png", report.imageType);
		// A decoded height of 48 shows that the PNG sent is the camera's 64 × 48 bitmap.
		assertEquals(48, BitmapFactory.decodeByteArray(report.image, 0, report.image.length).getHeight());
	}

	/** Starts the accessibility product past its licence agreement and returns the map screen. */
	private static CompanionActivity startAccessProduct() throws Exception {
		ApiHelper.reset(true);
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("VNAVI_ACCESS");
		// The positive button accepts the licence agreement dialog, and press then follows the app
		// to the map.
		Starts.press(launch, R.id.positive_button);
		return (CompanionActivity) launch.lastScreen();
	}

	/** Waits until the app starts the next screen, then follows it. */
	private static <T extends Activity> T followWhenStarted(Class<T> screen) throws Exception {
		// peekNextStartedActivity leaves the intent in place, so follow can still take it.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
		return follow(screen);
	}

	/** A finger's tap on a view at (x, y). */
	private static void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The down and up events share one down time and one position and come 80 ms apart, which
		// makes them a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		// The looper runs for 200 ms, so the work posted by the tap is done.
		Screens.run(200);
	}

	/** The view tree of the dialog showing the text. */
	private static View dialogShowing(String text) {
		// getShownDialogs also returns dialogs already dismissed, so isShowing keeps only the
		// visible ones.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && Screens.texts(dialog.getWindow().getDecorView()).contains(text))
				return dialog.getWindow().getDecorView();
		throw new AssertionError("no dialog shows " + text);
	}

	/** The user leaves a screen (back): it pauses and stops. */
	private static void leave(Activity screen) {
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		// The screen is only paused and stopped, not finished, so it can be restarted later.
		android.callActivityOnPause(screen);
		android.callActivityOnStop(screen);
		Screens.run(200);
	}

	/** The user goes back to a screen that others covered: it stops and starts again. */
	private static void backTo(Activity screen) {
		leave(screen);
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		// These calls follow the lifecycle order of restart, start and resume after a stop.
		android.callActivityOnRestart(screen);
		android.callActivityOnStart(screen);
		android.callActivityOnResume(screen);
		Screens.run(500);
	}

	/** Taps the entry with the given text in the list dialog shown last. */
	private static void choose(String text) {
		// This takes the first ListView in the latest dialog.
		ListView choices = Screens.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		// Every entry equal to the text is clicked; if none matches, nothing is clicked and no
		// error is raised here.
		for (int i = 0; i < choices.getAdapter().getCount(); i++)
			if (text.equals(choices.getAdapter().getItem(i)))
				choices.getAdapter().getView(i, null, choices).performClick();
		Screens.run(500);
	}
}
