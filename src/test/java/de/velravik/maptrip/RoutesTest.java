package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.internal;
import static de.velravik.maptrip.Screens.spoken;
import static de.velravik.maptrip.Screens.views;
import static de.velravik.maptrip.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.NavRouteStatistic;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.adapter.ItineraryListItemAdapter;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.followme.FollowMeEvent;
import de.velravik.maptrip.followme.FollowMeEventManager;
import de.velravik.maptrip.followme.FollowMeEventType;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.settings.SystemManager;
import de.velravik.stubs.ShadowLicence;
import de.velravik.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the special routes: blue-light routing, the evacuation route, reference and
 * OpenLR routes from a file, follow-me routes and GPS tracks. The drives are in
 * Bonn, on Adenauerallee (a road of the engine stand-in's map data).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

	private static final double START_LAT = 50.73220, START_LON = 7.10480;

	private CompanionActivity map;

	/** With blue-light routing on, entering the destination's area is announced. */
	@Test
	public void blueLight_entersTheUnlockedDestinationArea() throws Exception {
		start("MAPTRIP_BLAULICHT");
		PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("TTS", true).commit(); // speech output on
		fix(START_LAT, START_LON);
		mapView(R.id.blaulicht_button).performClick();
		assertEquals(1000, Navigation.getRouteRecklessRadiusMeters());

		Waypoint destination = new Waypoint();
		destination.setPosition(internal(50.72210, 7.11570));
		deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination));
		assertTrue(waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		String started = map.getString(R.string.beginning_of_blaulicht_routing);
		assertFalse(spoken().contains(started));

		fix(50.72600, 7.11100); // about 550 m before the destination
		assertTrue(spoken(), waitFor(() -> spoken().contains(started), 5000));
	}

	/**
	 * The evacuation dialog of the start leads to the getaway route, which is then guided;
	 * another app's stop_navigation ends it, and its show_evacuate_route shows the route again.
	 */
	@Test
	public void evacuation_showsAndGuidesTheGetawayRoute() throws Exception {
		start("MAPTRIP_FLUCHT");
		fix(START_LAT, START_LON);
		assertTrue(waitFor(() -> dialogButton(R.id.button_evacuate) != null, 5000));
		dialogButton(R.id.button_evacuate).performClick();
		// the route for 30 minutes (the setting's default) at the stand-in's 50 km/h is shown
		assertTrue(waitFor(() -> dialogButton(R.id.button_route1) != null && routeMeters() > 0, 5000));
		assertEquals(25000, routeMeters(), 100);
		dialogButton(R.id.button_route1).performClick();

		assertTrue(waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		Position destination = Projection.internalCoordinatesToWGS84(NavigationController.Instance().getCurrentDestination().getPosition());
		assertEquals(START_LAT + 25000 / 111195.0, destination.getLatitude(), 0.001);

		deliver(new Intent(map, CompanionActivity.class).putExtra("stop_navigation", true));
		assertFalse(NavigationController.Instance().isRouteGuidanceActive());
		deliver(new Intent(map, CompanionActivity.class).putExtra("show_evacuate_route", true));
		assertTrue(waitFor(() -> dialogButton(R.id.button_route1) != null, 5000));
		dialogButton(R.id.button_exit).performClick(); // and leaves it, the map back on its page
		assertTrue(waitFor(() -> ((SwitchableMapView) mapView(R.id.map_view)).getSurfaceView() != null, 5000));
	}

	/** The getaway route shown is guided by itself when the user does not answer within a minute. */
	@Test
	public void evacuation_unansweredTheRouteIsGuidedAfterAMinute() throws Exception {
		start("MAPTRIP_FLUCHT");
		fix(START_LAT, START_LON);
		assertTrue(waitFor(() -> dialogButton(R.id.button_evacuate) != null, 5000));
		dialogButton(R.id.button_evacuate).performClick();
		assertTrue(waitFor(() -> dialogButton(R.id.button_route1) != null && routeMeters() > 0, 5000));
		Screens.run(59000);
		assertFalse(NavigationController.Instance().isRouteGuidanceActive());
		Screens.run(2000);
		assertTrue(waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
	}

	/**
	 * A recorded track as reference route and an OpenLR route, both from the route folder, are
	 * guided, and driven by the simulation when started in simulation.
	 */
	@Test
	public void referenceAndOpenLrRoutes_fromTheRouteFolderAreGuided() throws Exception {
		start(null, "REFROUTE", "OPENLR");
		fix(START_LAT, START_LON);
		File routes = new File(ApiHelper.getUserDataPath(), "routes");
		routes.mkdirs();
		Files.write(new File(routes, "Adenauerallee.nmea").toPath(), String.join("\n",
				"$GPRMC,120000.00,A,5043.8000,N,00706.4200,E,27.0,140.0,010124,,,A*66",
				"$GPRMC,120010.00,A,5043.5600,N,00706.6600,E,27.0,140.0,010124,,,A*6A",
				"$GPRMC,120020.00,A,5043.3260,N,00706.9420,E,27.0,140.0,010124,,,A*62").getBytes());
		// a line location from (50.7300, 7.1000) to (50.7260, 7.1110), Base64 of the binary format
		Files.write(new File(routes, "Detour.olr").toPath(), "CwUMhCQTHRscEARM/nAbHA==".getBytes());

		// a route file that is gone gives no route
		deliver(new Intent(map, CompanionActivity.class).putExtra("refroute", new File(routes, "Gone.nmea").getPath()));
		press(map.getString(R.string.contin));
		Screens.run(500);
		assertEquals(map.getString(R.string.map_toast_no_route), ShadowToast.getTextOfLatestToast());

		// the More menu's reference routes list the recorded tracks; the advice is confirmed
		pickSavedRoute(new Intent(map, ItineraryActivity.class).putExtra("show_only_refroute", true), "Adenauerallee");
		assertTrue(waitFor(() -> Screens.dialogTexts().contains(map.getString(R.string.map_refroute_advice)), 5000));
		// a guidance started while the advice is open gives way to the reference route
		Waypoint other = new Waypoint();
		other.setPosition(internal(50.72600, 7.11100));
		deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", other));
		assertTrue(waitFor(() -> isGuidedTo(50.72600, 7.11100), 5000));
		press(map.getString(R.string.contin));
		assertTrue(waitFor(() -> isGuidedTo(50.72210, 7.11570)
				&& Math.abs(NavigationController.Instance().getCurrentDestinationLength() - routeMeters()) < 20, 5000));

		// the tours' saved list holds the OpenLR route
		pickSavedRoute(new Intent(map, ItineraryActivity.class).putExtra("menu_pager_index", 1), "Detour");
		assertTrue(waitFor(() -> isGuidedTo(50.72600, 7.11100), 5000));
		assertTrue(NavigationController.Instance().isOpenLrCalculated());
		// a tour edited meanwhile lists each stop, its via point in the middle too
		Itinerary tour = new Itinerary();
		tour.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		for (String street : new String[] { "Markt", "Adenauerallee", "Domkloster" }) {
			Waypoint stop = new Waypoint();
			stop.setStreet(street);
			stop.setViaPointRadius(street.equals("Adenauerallee") ? 0.1 : 0);
			tour.appendWaypoint(stop);
		}
		NavigationController.Instance().setCurrentItinerary(tour);
		assertEquals("Markt\nAdenauerallee\nDomkloster\n", SearchDestinationsTest.rows(Screens.start(new Intent(map, ItineraryActivity.class))));

		// started in simulation, each is driven on without the GPS (a guidance started between them)
		for (boolean simulation : new boolean[] { true, false }) {
			deliver(new Intent(map, CompanionActivity.class).putExtra("refroute", new File(routes, "Adenauerallee.nmea").getPath())
					.putExtra("simulation", simulation));
			press(map.getString(R.string.contin));
			assertTrue(waitFor(() -> isGuidedTo(50.72210, 7.11570), 5000));
			assertTrue("drives on", !simulation || drivesOn());
		}
		deliver(new Intent(map, CompanionActivity.class).putExtra("openlr", new File(routes, "Detour.olr").getPath()).putExtra("simulation", true));
		assertTrue(waitFor(() -> isGuidedTo(50.72600, 7.11100), 5000));
		assertTrue("drives on", drivesOn());
	}

	/**
	 * A collection tour recorded on the map is followed again; stopped half way, or ended by
	 * another route while paused, the app tells how many of the tour's collection points were not
	 * visited (MAPTRIP's follow-me is the lite one, which shows no collecting sides); replayed in
	 * simulation, it shows the way on and ends at its end.
	 */
	@Test
	public void followMe_aRecordedTourIsFollowedUpToItsCollectionPoints() throws Exception {
		start(null, "FOLLOW_ME");
		fix(START_LAT, START_LON);
		// the More menu's follow-me recorder: record, collect on the left, drive the tour, save it
		menu(QuickMenuEnum.MI_START_FOLLOWME_RECORDING);
		deliver(nextStarted());
		assertTrue(mapView(R.id.imageview_followme_recorder_record).isShown() && mapView(R.id.imageview_followme_recorder_stop).isShown());
		mapView(R.id.imageview_followme_recorder_record).performClick();
		mapView(R.id.imageview_followme_select_left).performClick();
		fix(50.73100, 7.10600);
		fix(50.73000, 7.10700);
		fix(50.72900, 7.10810);
		mapView(R.id.imageview_followme_recorder_stop).performClick();
		Screens.run(200);
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Collection");
		press(map.getString(R.string.ok));
		assertTrue(waitFor(() -> new File(ApiHelper.getUserDataPath(), "routes/Collection.nmea").isFile(), 5000));

		// the More menu's follow-me routes: the tour is followed with the GPS, then stopped
		pickSavedRoute(new Intent(map, ItineraryActivity.class).putExtra("show_only_followme", true), "Collection");
		assertTrue(waitFor(() -> FollowMeController.Instance().isRouteGuidanceActive(), 5000));
		assertFalse(mapView(R.id.speed_box).isShown());
		fix(50.73100, 7.10600);
		deliver(new Intent(map, CompanionActivity.class).putExtra("stop_navigation", true));
		assertFalse(FollowMeController.Instance().isRouteGuidanceActive());
		assertTrue(Screens.dialogTexts(), Screens.dialogTexts().contains(map.getString(R.string.followme_not_all_points_collected_msg, 2)));
		// followed again and paused, an OpenLR route started ends it: the points left are told as well
		press(map.getString(R.string.yes));
		pickSavedRoute(new Intent(map, ItineraryActivity.class).putExtra("show_only_followme", true), "Collection");
		assertTrue(waitFor(() -> FollowMeController.Instance().isRouteGuidanceActive(), 5000));
		fix(50.73100, 7.10600);
		deliver(new Intent(map, CompanionActivity.class).putExtra("followme_pause", true));
		assertTrue(FollowMeController.Instance().isFollowMeNavigationPaused());
		deliver(new Intent(map, CompanionActivity.class).putExtra("openlr", "/none/Detour.olr"));
		assertTrue(Screens.dialogTexts(), Screens.dialogTexts().contains(map.getString(R.string.followme_not_all_points_collected_msg, 2)));

		FollowMeActions actions = new FollowMeActions();
		FollowMeController.Instance().addListener(actions);
		deliver(new Intent(map, CompanionActivity.class).putExtra("followme",
				new File(ApiHelper.getUserDataPath(), "routes/Collection.nmea").getPath()).putExtra("simulation", true));
		// on the recorded route the way on is shown, not "Route left"; its end ends the guidance
		assertTrue(waitFor(() -> "Adenauerallee".equals(((TextView) mapView(R.id.next_street_text)).getText().toString()), 5000));
		assertTrue(actions.toString(), waitFor(() -> actions.contains(FmrActionType.END), 10000));
		assertEquals(0, FollowMeController.Instance().getRemainingCollectionPointsNum());
		assertTrue(waitFor(() -> !FollowMeController.Instance().isRouteGuidanceActive(), 5000));
	}

	/** The follow-me events keep their kind when the list is saved and read again (an icon stays an icon). */
	@Test
	public void followMe_eventsKeepTheirKindWhenSaved() throws Exception {
		start(null);
		File events = new File(ApiHelper.getUserDataPath(), "FollowMeEvents.xml");
		Files.write(events.toPath(), "<FOLLOWME_EVENTS><EVENT type=\"2\" value=\"gate.png\"/></FOLLOWME_EVENTS>".getBytes());
		new FollowMeEventManager().addEvent(new FollowMeEvent(FollowMeEventType.TEXT, "Gate", null));
		assertEquals(FollowMeEventType.ICON, new FollowMeEventManager().getEvents().get(0).getType());
	}

	/**
	 * Following a tour, the guidance bar's distance is the way left to the tour's end, not to
	 * the end of the road under way; with spoken advice its turn and its end are said.
	 */
	@Test
	public void followMe_theDistanceShownIsTheWayLeftToTheToursEnd() throws Exception {
		start(null, "FOLLOW_ME");
		PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("TTS", true).commit();
		fix(START_LAT, START_LON);
		File tour = new File(ApiHelper.getUserDataPath(), "routes/Tour.nmea");
		tour.getParentFile().mkdirs();
		Files.write(tour.toPath(), String.join("\n", // a right turn into about 530 m of Adenauerallee's 1.4 km
				"$GPRMC,115955.00,A,5043.7700,N,00706.3600,E,27.0,50.0,010124,,,A*52",
				"$GPRMC,120000.00,A,5043.8000,N,00706.4200,E,27.0,140.0,010124,,,A*66",
				"$GPRMC,120020.00,A,5043.5600,N,00706.6600,E,27.0,140.0,010124,,,A*6A").getBytes());
		deliver(new Intent(map, CompanionActivity.class).putExtra("followme", tour.getPath()));
		assertTrue(waitFor(() -> FollowMeController.Instance().isRouteGuidanceActive(), 5000));
		Screens.gpsFix(50.72950, 7.10600, 30, 50); // before the turn, at it, then half way
		Screens.gpsFix(50.73000, 7.10700, 30, 140);
		Screens.gpsFix(50.72800, 7.10900, 30, 140);
		Screens.run(400);
		assertEquals("263 m", ((TextView) mapView(R.id.navigation_data_three_text)).getText() + " "
				+ ((TextView) mapView(R.id.navigation_data_three_text_unit)).getText());
		Screens.gpsFix(50.72600, 7.11100, 30, 140); // at its end
		assertTrue(spoken(), waitFor(() -> spoken().contains("You have reached your destination"), 5000));
		assertEquals("In 90 metres, turn right onto Adenauerallee\nIn 260 metres, you reach your destination\n"
				+ "You have reached your destination\n", spoken());
	}

	/**
	 * With a GPS log replayed in place of the device's GPS (from its start again at its end), a
	 * track recorded from the menu holds the replayed positions.
	 */
	@Test
	public void gpsTrack_recordsTheReplayedGpsLog() throws Exception {
		File mapDir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/files/" + SystemManager.getMaptripDir());
		mapDir.mkdirs();
		String log = String.join("\n", TRACK);
		Files.write(new File(mapDir, "gpsdemo.log").toPath(), log.getBytes());
		start("VNAVI_ACCESS");

		menu(QuickMenuEnum.MI_START_GPS_RECORDING);
		views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Rhine walk");
		press(map.getString(R.string.ok));
		deliver(nextStarted());
		assertTrue(mapView(R.id.gpxrecording_button).isShown());
		File gpx = new File(ApiHelper.getUserDataPath(), "routes/" + Util.encodeFilename("Rhine walk") + ".gpx");
		assertTrue(waitFor(() -> trackPoints(gpx).size() >= 3, 10000));
		mapView(R.id.gpxrecording_button).performClick();
		press(map.getString(R.string.ok));
		assertTrue(waitFor(() -> !GpsHelper.isRecording(), 3000));
		assertFalse("no folder named as the track", new File(ApiHelper.getUserDataPath(), "routes/" + Util.encodeFilename("Rhine walk")).exists());

		List<String> points = trackPoints(gpx);
		for (String point : points)
			assertTrue(point + " replayed", log.contains(point));
		Screens.run(1500);
		assertEquals(points, trackPoints(gpx)); // stopped
	}

	/** An NMEA log along Adenauerallee (its fix lines between the position lines, as a GPS writes them). */
	private static final String[] TRACK = {
			"$GPGGA,120000.00,5043.8000,N,00706.4200,E,1,08,1.0,60.0,M,47.0,M,,*5E",
			"$GPRMC,120000.00,A,5043.8000,N,00706.4200,E,27.0,140.0,010124,,,A*66",
			"$GPGGA,120001.00,5043.5600,N,00706.6600,E,1,08,1.0,60.0,M,47.0,M,,*52",
			"$GPRMC,120001.00,A,5043.5600,N,00706.6600,E,27.0,140.0,010124,,,A*6A",
			"$GPGGA,120002.00,5043.3260,N,00706.9420,E,1,08,1.0,60.0,M,47.0,M,,*5A",
			"$GPRMC,120002.00,A,5043.3260,N,00706.9420,E,27.0,140.0,010124,,,A*62" };

	/** The track points of a GPX file as NMEA would write them (ddmm.mmmm,N,dddmm.mmmm), empty without the file. */
	private static List<String> trackPoints(File gpx) {
		List<String> points = new ArrayList<String>();
		try {
			Matcher m = Pattern.compile("<trkpt lat=\"([\\d.]+)\" lon=\"([\\d.]+)\"").matcher(new String(Files.readAllBytes(gpx.toPath())));
			while (m.find()) {
				double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
				points.add(String.format(Locale.US, "%02d%07.4f,N,%03d%07.4f,E", (int) lat, (lat - (int) lat) * 60, (int) lon,
						(lon - (int) lon) * 60));
			}
		} catch (IOException e) {
			// not yet written
		}
		return points;
	}

	// ---------------------------------------------------------------------------------------

	/** Keeps the follow-me actions FollowMeController hands its listeners. */
	private static final class FollowMeActions extends CopyOnWriteArrayList<FmrActionType> implements FollowMeStateListener {
		public void followMeAction(FmrActionType action, String text) { add(action); }
		public void OnFollowMeStarted() { }
		public void OnFollowMeStopped() { }
		public void OnFollowMePaused() { }
		public void OnFollowMeContinued() { }
		public void OnStartFollowMeError(ApiError err) { }
		public void followMeRouteProgress(double progressInPercent) { }
		public void followMeEvent(int event, String text) { }
	}

	/** Opens the menu from the map's menu button and taps the item on the first page holding it. */
	private void menu(QuickMenuEnum item) throws Exception {
		mapView(R.id.quick_menu_button).performClick();
		ViewPager pager = (ViewPager) Screens.start(nextStarted()).findViewById(R.id.menu_pager);
		assertTrue("menu item " + item, waitFor(() -> {
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				pager.setCurrentItem(i);
				Screens.run(100);
				if (Screens.tap((QuickMenuView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView()
						.findViewById(R.id.gridview), item.getId()))
					return true;
			}
			return false;
		}, 3000));
		Screens.run(200);
	}

	/** The next Activity the app asks Android to start (waits for it). */
	private static Intent nextStarted() {
		assertTrue("an Activity started", waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the route list the intent names and taps the saved route; the map gets what it starts. */
	private void pickSavedRoute(Intent intent, String name) throws Exception {
		ItineraryActivity itineraries = Screens.start(intent);
		ListView list = (ListView) itineraries.findViewById(R.id.itinerary_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((ItineraryListItemAdapter.ItineraryListItem) list.getAdapter().getItem(i)).getItineraryName())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				deliver(nextStarted());
				return;
			}
		throw new AssertionError("no saved route " + name);
	}

	/** A guidance runs to a destination within 20 m of the position, under way (the engine has reported its way left). */
	private static boolean isGuidedTo(double lat, double lon) {
		Waypoint destination = NavigationController.Instance().getCurrentDestination();
		if (!NavigationController.Instance().isRouteGuidanceActive() || NavigationController.Instance().getCurrentDestinationLength() <= 0
				|| destination == null || destination.getPosition() == null)
			return false;
		Position p = Projection.internalCoordinatesToWGS84(destination.getPosition());
		return Math.abs(p.getLatitude() - lat) * 111195 < 20 && Math.abs(p.getLongitude() - lon) * 70500 < 20;
	}

	/** Starts the product (null: the build's own) with an engine licence of the given features. */
	private void start(String product, String... features) throws Exception {
		ApiHelper.reset(true);
		ShadowLicence.setLicence(features);
		// a user who has started the app before: it showed its intro tour, location access was allowed
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("INTROTOURSHOWN", true).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LaunchApp.Launch launch = Starts.launch(product);
		if (launch.lastScreen() instanceof EulaActivity)
			Starts.press(launch, R.id.positive_button); // the user accepts the licence agreement
		map = Screens.mapOf(launch).get();
		Screens.driveFreely(); // the dispatcher's start dialog (products with one)
	}

	/** The way left to the destination shrinks within 10 s, with no GPS fix. */
	private static boolean drivesOn() {
		waitFor(() -> NavigationController.Instance().getCurrentDestinationLength() > 0, 5000);
		double left = NavigationController.Instance().getCurrentDestinationLength();
		return left > 0 && waitFor(() -> NavigationController.Instance().getCurrentDestinationLength() < left - 1, 10000);
	}

	/** The length of the route calculated last, 0 before. */
	private static int routeMeters() {
		Navigation route = NavigationController.Instance().getNavigation();
		return route == null ? 0 : Math.max(0, route.getRouteStatistic(NavRouteStatistic.ROUTE_LENGTH_METERS, 0, 1));
	}

	/** A GPS fix of the device, and half a second for the app. */
	private void fix(double lat, double lon) {
		Screens.gpsFix(lat, lon, 0);
		Screens.run(400);
	}

	/** Hands an Intent to the running map screen as Android does for its single task; the app gets 1.5 s. */
	private void deliver(Intent intent) {
		Screens.deliver(intent);
		Screens.run(1000);
	}

	/** A view of the map page. */
	private View mapView(int id) {
		return map.getSupportFragmentManager().getFragments().stream().filter(CompanionMapFragment.class::isInstance)
				.findFirst().get().getView().findViewById(id);
	}

	/** Presses the button with the text on the topmost dialog showing that has one. */
	private static void press(String text) {
		List<Dialog> dialogs = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		Collections.reverse(dialogs);
		for (Dialog dialog : dialogs)
			if (dialog.isShowing() && Screens.clickText(dialog.getWindow().getDecorView(), text))
				return;
		throw new AssertionError("no button " + text + " in " + Screens.dialogTexts());
	}

	/** The view with the id in a dialog showing now, or null. */
	private static View dialogButton(int id) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(id) != null)
				return dialog.findViewById(id);
		return null;
	}
}
