/*
 * Tests the map screen through its user interface: each test starts the app to the map with
 * startMap, feeds GPS fixes with fix, and hands destinations in as intents through
 * Screens.deliver. It then checks the map through Mapviewer and NavigationController, and through
 * the views found by mapView and page. The fields mapController and map are set by startMap, or
 * directly in the route-quality test, and every helper depends on them. Menu actions go through
 * menu, which taps items in MenuActivity; nextIntent reads the activities the app asked to start.
 * After each test the navigation shadow is reset and Starts.end runs.
 */
package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.deliver;
import static de.velravik.maptrip.Screens.internal;
import static de.velravik.maptrip.Screens.spoken;
import static de.velravik.maptrip.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.settings.AppSettingsManager;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.GeocoderServer;
import de.velravik.servers.ReportServer;
import de.velravik.stubs.ShadowLicence;
import de.velravik.stubs.ShadowNavigation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The map and its guidance: the moving map, routes and turn-by-turn guidance to a destination
 * handed to the map screen, picking a destination on the map, the speed warning, the navigation
 * menu, voice announcements and the background. The drives are on Adenauerallee in Bonn, a road
 * of the engine stand-in's map data (speed limit 50 km/h).
 */
@RunWith(RobolectricTestRunner.class)
public class MapGuidanceTest {

	/**
	 * Plain latitude and longitude in degrees; internal converts them to the map's coordinates for
	 * comparisons with Mapviewer.
	 */
	private static final double START_LAT = 50.73220, START_LON = 7.10480;
	/** About 500 m down the road from the start. */
	private static final double DEST_LAT = 50.72850, DEST_LON = 7.10880;

	/**
	 * Both fields belong to the current test. startMap sets them, and the route-quality test sets
	 * them itself because it launches differently.
	 */
	private ActivityController<CompanionActivity> mapController;
	private CompanionActivity map;

	/** The app of a test stays alive in the JVM: its guidance ends, so that no event of it reaches the next. */
	@After
	public void endGuidance() {
		ShadowNavigation.reset();
		Starts.end();
	}

	@Test
	public void movingMap_followsTheOwnPositionUntilTheUserMovesIt() throws Exception {
		startMap();
		fix(START_LAT, START_LON, 0);

		// With free driving, a fix recentres the map on the own position, compared here in
		// internal coordinates.
		assertEquals(internal(START_LAT, START_LON), Mapviewer.getCenterPoint());
		assertEquals("Adenauerallee", text(R.id.street_text));
		// The autozoom button stays hidden while the map follows the own position.
		assertEquals(View.GONE, mapView(R.id.autozoom_button).getVisibility());

		// The drag moves 200 px east from the view's centre, in four steps.
		drag(mapView(R.id.map_view), 200, 0);
		Position moved = Mapviewer.getCenterPoint();
		assertTrue("the map moves west under a finger going east", moved.getXCoord() < internal(START_LAT, START_LON).getXCoord());
		assertEquals(View.VISIBLE, mapView(R.id.autozoom_button).getVisibility());
		fix(DEST_LAT, DEST_LON, 0);
		// Once the user has moved the map, a new fix no longer recentres it.
		assertEquals("the map stays where the user moved it", moved, Mapviewer.getCenterPoint());

		// The autozoom button resumes following, so the last fix becomes the centre and the button
		// hides again.
		mapView(R.id.autozoom_button).performClick();
		Screens.run(500);
		assertEquals(internal(DEST_LAT, DEST_LON), Mapviewer.getCenterPoint());
		assertEquals(View.GONE, mapView(R.id.autozoom_button).getVisibility());

		double distance = Mapviewer.getViewingDistance();
		// The fingers spread 200 px, so the viewing distance must shrink.
		pinch(mapView(R.id.map_view), 200);
		assertTrue("spread fingers zoom in", Mapviewer.getViewingDistance() < distance);

		// back from the settings with a 2D map, north up, in night colours
		PreferenceManager.getDefaultSharedPreferences(map).edit().putString("MAPPERSPECTIVE", "1")
				.putString("DAYNIGHTMODE", "1").commit();
		mapController.pause().resume();
		Screens.run(500);
		assertEquals(MapPerspective.PERSPECTIVE_2D_NORTHWARD, Mapviewer.getPerspective());
		assertEquals(DayNightMode.NIGHT_MODE, Mapviewer.getDayNightMode());
	}

	@Test
	public void guidance_simulatedDriveToAWaypointShowsTheWayAndArrives() throws Exception {
		startMap();
		// Simulation speed "8" keeps the simulated drive of about 500 m within the waits below.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putString("SIMULATIONSPEED", "8").commit();
		fix(START_LAT, START_LON, 0);

		Waypoint destination = new Waypoint();
		destination.setPosition(internal(DEST_LAT, DEST_LON));
		destination.setStreet("Adenauerallee");
		destination.setCity("Bonn");
		deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination).putExtra("simulation", true));

		assertTrue(Screens.waitFor(() -> mapView(R.id.journey_layout).getVisibility() == View.VISIBLE, 5000));
		assertEquals("Adenauerallee", text(R.id.next_street_text));
		assertEquals("m", text(R.id.navigation_data_three_text_unit));
		// The remaining distance is shown in metres. It must lie between 300 and 500 because the
		// destination is about 500 m away and the simulation has started.
		int meters = Integer.parseInt(text(R.id.navigation_data_three_text));
		assertTrue(meters + " m left", meters > 300 && meters <= 500);
		// the arrival time: now plus the time left (at most a minute off at the turn of a minute)
		Date eta = new SimpleDateFormat("H:mm").parse(text(R.id.navigation_data_one_text));
		Date expected = new SimpleDateFormat("H:mm").parse(new SimpleDateFormat("H:mm").format(new Date(
				System.currentTimeMillis() + (long) (NavigationController.Instance().getCurrentDestinationTime() * 1000))));
		assertTrue(eta + " for " + expected, Math.abs(eta.getTime() - expected.getTime()) <= 60000);

		// Arrival is detected as route guidance ending.
		assertTrue("arrives", Screens.waitFor(() -> !NavigationController.Instance().isRouteGuidanceActive(), 15000));
		Screens.run(500);
		assertEquals(View.GONE, mapView(R.id.journey_layout).getVisibility());
		assertEquals(View.VISIBLE, mapView(R.id.journey_layout_default).getVisibility());
		// after the guidance the map names the street of each fix again
		fix(50.64250, 7.22644, 0); // Hauptstraße
		assertEquals("Hauptstraße", text(R.id.street_text));
	}

	@Test
	public void pickOnMap_aLongPressedPositionBecomesTheDestination() throws Exception {
		startMap();
		fix(START_LAT, START_LON, 0);

		// Selecting a position starts an activity; delivering it puts the map into picking mode.
		menu(QuickMenuEnum.MI_SELECT_POSITION);
		deliver(nextIntent());
		View mapView = mapView(R.id.map_view);
		// The touch lands 100 px right of and 100 px below the view's centre.
		float x = mapView.getWidth() / 2f + 100, y = mapView.getHeight() / 2f + 100;
		long t = SystemClock.uptimeMillis();
		// The DOWN and UP share the down time t, and one second passes between them, so the map
		// sees a long press rather than a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Screens.run(1000);
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		Screens.run(500);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains(map.getString(R.string.destination_from_map)));
		assertTrue(((Button) dialog.findViewById(R.id.address_button)).getText().toString().contains("Adenauerallee 1"));
		Button position = (Button) dialog.findViewById(R.id.position_button);
		assertTrue(position.getText().toString().contains(map.getString(R.string.position_from_map)));
		// The position button starts guidance through an intent, which is delivered to the map
		// next.
		position.performClick();
		deliver(nextIntent());

		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		// A fix after guidance starts puts the own position at the start before the destination is
		// compared.
		fix(START_LAT, START_LON, 0);
		Position destination = NavigationController.Instance().getCurrentDestination().getPosition();
		// 100 pixels right of the map's centre (the own position), below it (less the status bar)
		double metersPerUnit = Math.cos(Math.toRadians(START_LAT));
		double pixel = Mapviewer.getGroundResolution();
		Position start = internal(START_LAT, START_LON);
		assertEquals(100 * pixel, (destination.getXCoord() - start.getXCoord()) * metersPerUnit, 1);
		// Y falls southward. The drop must be positive but at most 100 px of ground, since the
		// status bar takes some of the vertical offset.
		double south = (start.getYCoord() - destination.getYCoord()) * metersPerUnit;
		assertTrue(south + " m south", south > 0 && south <= 100 * pixel);
		assertEquals(View.VISIBLE, mapView(R.id.journey_layout).getVisibility());
	}

	/** Picking a new favourite on the map: a POI tapped there is saved from its details page. */
	@Test
	public void pickOnMap_aPoiTappedForANewFavouriteIsSavedFromItsDetails() throws Exception {
		startMap();
		fix(START_LAT, START_LON, 0);
		// The route goes through the favourites list, its add action and then the search screen's
		// pick-on-map item, so the pick belongs to a new favourite.
		SearchDestinationsTest.clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_FAVORITES);
		shadowOf(Screens.follow(FavoritesActivity.class)).clickMenuItem(R.id.menu_favorits_add);
		SearchDestinationsTest.clickMenuItem(Screens.follow(SearchActivity.class), QuickMenuEnum.MI_SELECT_POSITION);
		deliver(nextIntent());

		// the user moved the map to the restaurant Im Stiefel and taps it
		Mapviewer.setCenterPoint(internal(50.73720, 7.10160));
		View mapView = mapView(R.id.map_view);
		long t = SystemClock.uptimeMillis();
		// A short press, with UP 50 ms after DOWN, counts as a tap rather than a long press.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
		assertTrue(Screens.waitFor(() -> Screens.dialogTexts().contains("Im Stiefel"), 5000));
		// The dialog's neutral button opens the POI's details page.
		ShadowDialog.getLatestDialog().findViewById(R.id.neutral_button).performClick();
		Screens.run(1000);

		PoiDetailContainerActivity details = Screens.follow(PoiDetailContainerActivity.class);
		Button add = (Button) details.findViewById(R.id.button_start);
		assertEquals(map.getString(R.string.favorite_add_new), add.getText().toString());
		add.performClick();
		Screens.follow(FavoritesSaveActivity.class).findViewById(R.id.save_favorite).performClick();
		// The first favourite is taken, on the assumption that it is the only one saved in this
		// test.
		Waypoint saved = Favorite.getFavoriteIterator().iterator().next();
		assertEquals("Im Stiefel Bonngasse 30", saved.getName() + " " + saved.getStreet() + " " + saved.getHouseNo());
	}

	@Test
	public void navigationMenu_overviewBlockAndStop() throws Exception {
		startMap();
		fix(START_LAT, START_LON, 0);
		Waypoint destination = new Waypoint();
		destination.setPosition(internal(DEST_LAT, DEST_LON));
		deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		fix(START_LAT, START_LON, 0);

		// route overview: the whole way ahead, from above
		menu(QuickMenuEnum.MI_ROUTE_OVERVIEW);
		// Delivering the overview intent changes the map's centre, perspective and distance, which
		// are checked next.
		deliver(nextIntent());
		Position center = Mapviewer.getCenterPoint(), start = internal(START_LAT, START_LON), end = internal(DEST_LAT, DEST_LON);
		// The centre lies midway between start and destination, within 2 internal units.
		assertEquals((start.getXCoord() + end.getXCoord()) / 2, center.getXCoord(), 2);
		assertEquals((start.getYCoord() + end.getYCoord()) / 2, center.getYCoord(), 2);
		assertEquals(MapPerspective.PERSPECTIVE_2D_NORTHWARD, Mapviewer.getPerspective());
		// The east–west extent in metres uses the same cos(latitude) scaling; the view must be
		// wider than that.
		double eastWest = (end.getXCoord() - start.getXCoord()) * Math.cos(Math.toRadians(START_LAT));
		assertTrue(Mapviewer.getViewingDistance() + " m wide", Mapviewer.getViewingDistance() > eastWest);

		// block 1 km ahead: more than the way left, the app asks for less until the engine takes it;
		// the route goes around the blocked stretch, and without the block it is the direct one again
		double direct = NavigationController.Instance().getCurrentDestinationLength();
		// Sub-item 1000 asks to block 1 km, which the app reduces until the engine accepts it.
		menu(QuickMenuEnum.MI_BLOCK_RANGE, 1000);
		assertTrue(NavigationController.Instance().isBlockedRoute());
		// A fix after blocking lets the rerouted length be read.
		fix(START_LAT, START_LON, 0);
		assertTrue(NavigationController.Instance().getCurrentDestinationLength() + " m around " + direct,
				NavigationController.Instance().getCurrentDestinationLength() > direct + 500);
		// Sub-item -1 removes the block, and the route returns to the direct length within 1 m.
		menu(QuickMenuEnum.MI_BLOCK_RANGE, -1);
		fix(START_LAT, START_LON, 0);
		assertEquals(direct, NavigationController.Instance().getCurrentDestinationLength(), 1);

		// with miles and yards "100 y" blocks 100 yards (91 m) ahead
		AppSettingsManager.Instance().setBoolean("UNITSYSTEMMETERS", false);
		menu(QuickMenuEnum.MI_BLOCK_RANGE, 100);
		// the way around turns beside the middle of the blocked stretch
		List<Position> stops = new ArrayList<Position>();
		for (Waypoint stop : NavigationController.Instance().getNavigation().getItinerary().getWaypointIterator())
			stops.add(stop.getPosition());
		// The second-to-last itinerary waypoint is the turn of the way around; the last is the
		// destination.
		Position turn = stops.get(stops.size() - 2);
		double dx = end.getXCoord() - start.getXCoord(), dy = end.getYCoord() - start.getYCoord();
		// The dot product with the start-to-destination vector, divided by its length, gives the
		// turn's distance along the road in internal units.
		double along = ((turn.getXCoord() - start.getXCoord()) * dx + (turn.getYCoord() - start.getYCoord()) * dy) / Math.hypot(dx, dy);
		// The middle of 91.44 m is 45.72 m; after cos(latitude) scaling the turn must lie within 2
		// m of it.
		assertEquals(100 * 0.9144 / 2, along * Math.cos(Math.toRadians(START_LAT)), 2);
		menu(QuickMenuEnum.MI_BLOCK_RANGE, -1);

		// Quitting also goes through an activity whose intent must be delivered back to the map.
		menu(QuickMenuEnum.MI_QUIT_NAVIGATION);
		deliver(nextIntent());
		assertFalse(NavigationController.Instance().isRouteGuidanceActive());
		assertEquals(View.GONE, mapView(R.id.journey_layout).getVisibility());
	}

	@Test
	public void speedWarning_overTheRoadsLimitTheSpeedSignTurnsRed() throws Exception {
		startMap();
		fix(START_LAT, START_LON, 0);
		// the user swipes to the traffic page, which shows the speed and the sign
		((ViewPager) map.findViewById(R.id.pager)).setCurrentItem(1);
		Screens.run(500);
		View trafficPage = page(CompanionTrafficFragment.class);

		// 70 km/h on a road limited to 50 km/h shows the red speed drawable.
		fix(50.73100, 7.10610, 70);
		assertEquals("50", ((TextView) trafficPage.findViewById(R.id.speedlimit_text)).getText().toString());
		assertEquals("70", ((TextView) trafficPage.findViewById(R.id.currentspeed_value)).getText().toString());
		assertEquals(R.drawable.speed_tra_ro, drawable(trafficPage.findViewById(R.id.currentspeed_view)));

		// 45 km/h is under the limit, so the sign goes back to the green drawable.
		fix(50.73000, 7.10720, 45);
		assertEquals(R.drawable.speed_tra_gn, drawable(trafficPage.findViewById(R.id.currentspeed_view)));
	}

	@Test
	public void voice_announcesTheWayAndTheArrivalAndTakesCommands() throws Exception {
		// the device's speech recogniser, and the microphone the user allowed
		ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(recogniser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(recogniser,
				new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		startMap();
		simulateToTheDestinationSpoken();
		// once within 500 m, once within 100 m, on arrival
		assertTrue(spoken(), spoken().matches("In [1-5][0-9]0 metres, you reach your destination\n"
				+ "In (100|[1-9]0) metres, you reach your destination\nYou have reached your destination\n"));

		// a long press on the menu button listens; the user says "Karte 2D"
		mapView(R.id.quick_menu_button).performLongClick();
		Bundle heard = new Bundle();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("Karte 2D")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		Screens.run(500);
		assertEquals(MapPerspective.PERSPECTIVE_2D_DRIVING_DIRECTION, Mapviewer.getPerspective());
		// The recognised command is spoken back in lower case.
		assertTrue(spoken().endsWith("karte 2d\n"));

		// "Navigation Markt 10 Bonn": the online geocoder finds the address said, which goes to the map
		GeocoderServer geocoder = new GeocoderServer().mountAt(map.getString(R.string.server_gcsimple));
		geocoder.add("Deutschland", "53111", "Bonn", "Markt", "10", "", 50.73489, 7.10280);
		mapView(R.id.quick_menu_button).performLongClick();
		heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("Navigation Markt 10 Bonn")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
		// peekNextStartedActivity leaves the intent in place, so nextIntent can still take it.
		assertTrue(Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
		// The waypoint carries internal coordinates, which are converted back to WGS84 before
		// comparing.
		Position said = Projection.internalCoordinatesToWGS84(nextIntent().<Waypoint>getParcelableExtra("waypoint").getPosition());
		assertEquals(50.73489, said.getLatitude(), 1e-5);
		assertEquals(7.10280, said.getLongitude(), 1e-5);
	}

	@Test
	public void voice_withMilesSetSaysYardsAndMiles() throws Exception {
		startMap();
		// Clicking the UNITSYSTEMMETERS preference switches announcements to miles and yards, as
		// the expected phrases show.
		Screens.clickPreference(Screens.settingsPage(map, "pref_general"), "UNITSYSTEMMETERS");
		simulateToTheDestinationSpoken();
		// The first phrase is 0.2 or 0.3 miles, or 100 to 490 yards; the second is 10 to 110
		// yards; then the arrival.
		assertTrue(spoken(), spoken().matches("In (0\\.[23] miles|[1-4][0-9]0 yards), you reach your destination\n"
				+ "In (1[01]0|[1-9]0) yards, you reach your destination\nYou have reached your destination\n"));
	}

	/** With spoken advice, a simulation from the start to the destination, until its arrival is said. */
	private void simulateToTheDestinationSpoken() throws Exception {
		// Spoken advice is switched on, and simulation speed 8 keeps the drive short.
		PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("TTS", true)
				.putString("SIMULATIONSPEED", "8").commit();
		fix(START_LAT, START_LON, 0);
		Waypoint destination = new Waypoint();
		destination.setPosition(internal(DEST_LAT, DEST_LON));
		deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination).putExtra("simulation", true));
		assertTrue("arrives", Screens.waitFor(() -> spoken().contains("You have reached your destination"), 20000));
	}

	@Test
	public void routeQuality_afterTheFifthArrivalTheFeedbackNamesStartAndDestinationInDegrees() throws Exception {
		// With 4 successful navigations stored, this arrival is the fifth, which triggers the
		// feedback dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("SUCCESSFULNAVIGATIONS", 4).putString("SIMULATIONSPEED", "8").commit();
		// The report server collects the submitted form under the app's server_routequality URL.
		ReportServer feedback = new ReportServer("form").mountAt(RuntimeEnvironment.getApplication().getString(R.string.server_routequality));
		ApiHelper.reset(true);
		// This test sets the licence and launch arguments differently from startMap, and must
		// accept the licence agreement by pressing the positive button.
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("VNAVI_ACCESS");
		Starts.press(launch, R.id.positive_button); // the licence agreement
		mapController = Screens.mapOf(launch);
		map = mapController.get();
		fix(START_LAT, START_LON, 0);
		Waypoint destination = new Waypoint();
		destination.setPosition(internal(DEST_LAT, DEST_LON));
		deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination).putExtra("simulation", true));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		// arrived, and the map has taken the arrival in on its UI thread (its ten seconds begin there)
		assertTrue("arrives", Screens.waitFor(() -> !NavigationController.Instance().isRouteGuidanceActive()
				&& NavigationController.Instance().getCurrentDestination() == null, 15000));

		// ten seconds later the fifth arrival asks how the navigation was: thumbs down, sent
		Screens.run(11000);
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeFeedbackButton).performClick();
		Screens.run(300);
		assertTrue(Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), map.getString(R.string.send)));
		assertTrue(Screens.waitFor(() -> !feedback.reports.isEmpty(), 5000));
		// Start and destination are sent as "lat,lon" in degrees and compared within 1e-4 degrees.
		String[] start = feedback.reports.get(0).get("start").split(","), end = feedback.reports.get(0).get("destination").split(",");
		assertEquals(START_LAT, Double.parseDouble(start[0]), 1e-4);
		assertEquals(START_LON, Double.parseDouble(start[1]), 1e-4);
		assertEquals(DEST_LAT, Double.parseDouble(end[0]), 1e-4);
		assertEquals(DEST_LON, Double.parseDouble(end[1]), 1e-4);
	}

	@Test
	public void background_theMapLeftStopsTheGpsUntilItIsBack() throws Exception {
		startMap();
		fix(START_LAT, START_LON, 0);
		LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		// A running map holds a GPS request, and the traffic mode is saved to compare after
		// returning.
		assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		TrafficMode traffic = Traffic.getHandlingMode();
		NotificationManager notifications = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);

		// the Home key: the map leaves the screen, and the notification can bring it back
		mapController.userLeaving().pause().stop();
		map.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		Screens.run(500);
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(TrafficMode.DISABLE, Traffic.getHandlingMode());
		// The first notification's content intent targets CompanionActivity, so tapping it returns
		// to the map.
		assertEquals(CompanionActivity.class.getName(), shadowOf(shadowOf(notifications).getAllNotifications().get(0)
				.contentIntent).getSavedIntent().getComponent().getClassName());

		// On return, the GPS request, the saved traffic mode and normal following come back, and
		// the notification is gone.
		mapController.restart().resume();
		Screens.run(500);
		assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(traffic, Traffic.getHandlingMode());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		fix(DEST_LAT, DEST_LON, 0);
		assertEquals(internal(DEST_LAT, DEST_LON), Mapviewer.getCenterPoint());
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Starts the app past the licence check to its map screen and closes the dispatcher as a user
	 * would.
	 */
	private void startMap() throws Exception {
		// ApiHelper is reset and the licence set before launch, so each test starts the same way.
		ApiHelper.reset(true);
		ShadowLicence.setLicence("Truck");
		mapController = Screens.mapOf(Starts.launch(null));
		map = mapController.get();
		Screens.driveFreely();
	}

	/** A GPS fix of the device (speed in km/h), and half a second for the app. */
	private void fix(double lat, double lon, double speedKmh) {
		// The app is run for 400 ms so that it handles the fix before the test asserts.
		Screens.gpsFix(lat, lon, speedKmh);
		Screens.run(400);
	}

	/** The next Activity the app asked Android to start. */
	private static Intent nextIntent() {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each intent is
		// returned once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("an Activity started", next != null);
		return next;
	}

	/**
	 * Opens the menu from the map's menu button and taps the items given (an item, then the
	 * items of its sub-menu) on the first page holding the item.
	 */
	private void menu(QuickMenuEnum item, int... subItems) throws Exception {
		// The menu button starts MenuActivity, which is started from the captured intent.
		mapView(R.id.quick_menu_button).performClick();
		Screens.run(200);
		MenuActivity menu = Screens.start(nextIntent());
		ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_pager);
		// Pages are visited in order until one holds the item; its sub-items are then tapped on
		// the same grid.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i);
			Screens.run(200);
			// getItem of the FragmentPagerAdapter gives the page's fragment; its grid is a
			// QuickMenuView.
			Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
			QuickMenuView grid = (QuickMenuView) page.getView().findViewById(R.id.gridview);
			if (tap(grid, item.getId())) {
				for (int sub : subItems)
					assertTrue("menu item " + sub, tap(grid, sub));
				return;
			}
		}
		// Reached only when no page holds the item.
		throw new AssertionError("no menu item " + item);
	}

	/** A view of the map page. */
	private View mapView(int id) {
		// Views are looked up only inside the CompanionMapFragment's view.
		return page(CompanionMapFragment.class).findViewById(id);
	}

	/** A page of the map screen. */
	private View page(Class<? extends CompanionFragment> type) {
		// The first fragment of the given type is used; get() throws if the screen has none.
		return map.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
	}

	/** The drawable resource an ImageView shows. */
	private static int drawable(View image) {
		// The Robolectric shadow of the drawable gives the resource id it was created from.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) mapView(id)).getText().toString();
	}

	/** Two fingers on a view moving apart by the given pixels. */
	private static void pinch(View v, float spread) {
		// Finger 0 goes down 50 px left of centre. At step 0 finger 1 joins 50 px right of centre,
		// with pointer index 1 shifted into the action. Each of the four steps moves both fingers
		// out by spread/8, so with 200 the gap grows from 100 to 300 px.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[0].id = 0;
		fingers[1].id = 1;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 50, y, 0));
		for (int i = 0; i <= 4; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = x - 50 - spread / 8 * i;
			at[1].x = x + 50 + spread / 8 * i;
			at[0].y = at[1].y = y;
			at[0].pressure = at[1].pressure = 1;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			// Events are spaced 20 ms apart starting at t + 10, each with two pointers.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i + 10, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		Screens.run(500);
	}

	/** A finger moving across a view by (dx, dy) pixels. */
	private static void drag(View v, float dx, float dy) {
		// The finger goes down at the centre, moves a quarter of (dx, dy) every 20 ms, and lifts
		// at the full offset after 100 ms.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		Screens.run(500);
	}
}
