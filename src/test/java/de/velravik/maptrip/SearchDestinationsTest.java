package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.deliver;
import static de.velravik.maptrip.Screens.nextStarted;
import static de.velravik.maptrip.Screens.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ShadowGoogleApiAvailability;
import com.google.android.gms.common.ShadowGooglePlayServicesUtil;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.History;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.gui.QuickMenuView;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.GeocoderServer;
import de.velravik.stubs.DeviceCalendar;
import de.velravik.stubs.PhoneBook;
import de.velravik.stubs.ShadowFavorite;
import de.velravik.stubs.ShadowHistory;
import de.velravik.stubs.ShadowLicence;
import de.velravik.util.Globals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Destinations: the address search on the device's map data and online, POIs, contacts and
 * coordinates, favourites, recent destinations, tours and the dispatcher's quick start, each
 * ending in the destination (or tour) handed to the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDestinationsTest {

	@After
	public void stopServers() {
		Starts.end();
	}

	@Before
	public void noSearchUnderway() {
		// the screens' shared flags of an earlier test in this JVM
		Globals.ADD_NEW_FAVORITE = Globals.ADD_NEW_STOPOVER = Globals.NAVIGATE_TO_NEW_FAVORITE = false;
		Globals.SET_HOME_ADDRESS = Globals.SET_WORK_ADDRESS = false;
		Globals.SET_EXPRESSFAV1_ADDRESS = Globals.SET_EXPRESSFAV2_ADDRESS = false;
	}

	/**
	 * The address search on the map data lists the cities, streets and house numbers
	 * beginning with the text typed, level by level, and hands the house picked to the map; a
	 * city the map data does not know lists nothing.
	 */
	@Test
	public void addressSearch_cityStreetHouseNumber_handsTheHouseToTheMap() throws Exception {
		CompanionActivity map = startMap().get();
		Activity menu = Screens.start(new Intent(map, MenuActivity.class));
		clickMenuItem(menu, QuickMenuEnum.MI_ADDRESS);

		SearchAddressActivity cities = Screens.follow(SearchAddressActivity.class);
		type(cities, "Atlantis");
		assertEquals("", rows(cities));
		type(cities, "bo");
		assertEquals("Bonn (D-53111-53115)\n", rows(cities));
		clickRow(cities, "Bonn");

		SearchAddressActivity streets = Screens.follow(SearchAddressActivity.class);
		type(streets, "Ma");
		assertEquals("Markt (53111)\n", rows(streets));
		clickRow(streets, "Markt (53111)");

		SearchAddressActivity houses = Screens.follow(SearchAddressActivity.class);
		assertTrue(rows(houses).startsWith(map.getString(R.string.address_street_center)));
		type(houses, "1");
		assertEquals("1\n10\n", rows(houses));
		clickRow(houses, "10");

		Waypoint destination = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Bonn Markt 10 53111 DEU", destination.getCity() + " " + destination.getStreet() + " "
				+ destination.getHouseNo() + " " + destination.getZIP() + " " + destination.getCountry());
		Position wgs84 = Projection.internalCoordinatesToWGS84(destination.getPosition());
		assertEquals(50.73489, wgs84.getLatitude(), 1e-5);
		assertEquals(7.10280, wgs84.getLongitude(), 1e-5);
	}

	/**
	 * A postcode's street level lists the streets of recent destinations in it; the one
	 * picked leads to its house numbers (there is no city centre row at that level).
	 */
	@Test
	public void addressSearch_postcodeRecentStreet_leadsToItsHouseNumbers() throws Exception {
		ActivityController<CompanionActivity> map = startMap();
		Screens.gpsFix(50.73220, 7.10480, 0);
		clickMenuItem(Screens.start(new Intent(map.get(), MenuActivity.class)), QuickMenuEnum.MI_ADDRESS);
		searchAddress(Screens.follow(SearchAddressActivity.class), "Bonn", "Adenauer", "135");
		deliver(map, nextStarted(CompanionActivity.class));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));

		clickMenuItem(Screens.start(new Intent(map.get(), MenuActivity.class)), QuickMenuEnum.MI_ADDRESS);
		SearchAddressActivity cities = Screens.follow(SearchAddressActivity.class);
		type(cities, "53113");
		clickRow(cities, "53113");
		SearchAddressActivity streets = Screens.follow(SearchAddressActivity.class);
		assertEquals("Adenauerallee (53113)\n", rows(streets));
		clickRow(streets, "Adenauerallee");
		SearchAddressActivity houses = Screens.follow(SearchAddressActivity.class);
		type(houses, "1");
		assertEquals("1\n135\n", rows(houses));
	}

	/**
	 * The online address search (a developer option) asks the geocoder at the address of the
	 * app's setting for the text typed and hands the address picked to the map.
	 */
	@Test
	public void onlineSearch_askTheGeocoderServer_handsTheAddressToTheMap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GeocoderServer server = new GeocoderServer().mountAt(GeocoderServer.PHOTON);
		server.add("Deutschland", "50667", "Köln", "Hohe Straße", "100", "", 50.93900, 6.95530)
				.add("Deutschland", "50667", "Köln", "Hohe Straße", "52", "", 50.93640, 6.95460)
				.add("Deutschland", "10117", "Berlin", "Unter den Linden", "77", "Adlon", 52.51630, 13.38010);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		CompanionActivity map = startMap().get();
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_ADDRESS_PHOTON);

		SearchAddressActivityOffboardExternal search = Screens.follow(SearchAddressActivityOffboardExternal.class);
		type(search, "hohe str 100 köln");
		assertTrue(Screens.waitFor(() -> rows(search).contains("Hohe Straße"), 5000));
		assertEquals("hohe str 100 köln", server.requests.get(server.requests.size() - 1).param("q"));
		clickRow(search, "Hohe Straße");

		Waypoint destination = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Hohe Straße 100 50667 Köln", destination.getStreet() + " " + destination.getHouseNo() + " "
				+ destination.getZIP() + " " + destination.getCity());
		Position wgs84 = Projection.internalCoordinatesToWGS84(destination.getPosition());
		assertEquals(50.93900, wgs84.getLatitude(), 1e-6);
		assertEquals(6.95530, wgs84.getLongitude(), 1e-6);
	}

	/**
	 * A contact's postal address, found on the map data, and coordinates typed in become
	 * destinations handed to the map; coordinates out of range are refused.
	 */
	@Test
	public void contactsAndCoordinates_becomeDestinations() throws Exception {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY)
				.addPostalAddress("Bert Meier", "Domkloster 4", "50667", "Köln")
				.addPostalAddress("Anna Schmidt", "Adenauerallee 135", "53113", "Bonn");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		CompanionActivity map = startMap().get();
		Activity menu = Screens.start(new Intent(map, MenuActivity.class));

		clickMenuItem(menu, QuickMenuEnum.MI_CONTACTS);
		ContactsActivity contacts = Screens.follow(ContactsActivity.class);
		assertTrue(rows(contacts).matches("(?s)Anna Schmidt\nAdenauerallee 135.*Bert Meier\nDomkloster 4.*"));
		clickRow(contacts, "Bert Meier");
		assertTrue(Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
		Waypoint contact = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Bert Meier Domkloster 4 Köln", contact.getName() + " " + contact.getStreet() + " "
				+ contact.getHouseNo() + " " + contact.getCity());
		Position wgs84 = Projection.internalCoordinatesToWGS84(contact.getPosition());
		assertEquals(50.94130, wgs84.getLatitude(), 1e-5);
		assertEquals(6.95810, wgs84.getLongitude(), 1e-5);

		clickMenuItem(menu, QuickMenuEnum.MI_COORDINATE);
		CoordinateActivity coordinates = Screens.follow(CoordinateActivity.class);
		EditText latitude = (EditText) coordinates.findViewById(R.id.coordinate_latitude);
		EditText longitude = (EditText) coordinates.findViewById(R.id.coordinate_longitude);
		latitude.setText("95.0");
		longitude.setText("7,1");
		coordinates.findViewById(R.id.coordinate_button_ok).performClick();
		assertNotNull(latitude.getError());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		latitude.setText("50.5");
		coordinates.findViewById(R.id.coordinate_button_ok).performClick();
		wgs84 = Projection.internalCoordinatesToWGS84(
				nextStarted(CompanionActivity.class).<Waypoint>getParcelableExtra("waypoint").getPosition());
		assertEquals(50.5, wgs84.getLatitude(), 1e-9);
		assertEquals(7.1, wgs84.getLongitude(), 1e-9);
	}

	/**
	 * The POIs of a category around the own position are listed nearest first; one's details
	 * show its address and phone, and its start button hands it to the map.
	 */
	@Test
	public void poiSearch_categoryAroundOwnPosition_detailsAndStart() throws Exception {
		CompanionActivity map = startMap().get();
		Screens.gpsFix(50.73550, 7.10200, 0);
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_POI);
		SearchActivity categories = Screens.follow(SearchActivity.class);
		assertTrue(rows(categories).startsWith("Fuel stations\nParking\nRestaurants\n"));
		clickRow(categories, "Fuel stations");
		ListView modes = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		assertEquals(map.getString(R.string.poi_search_around_position), modes.getAdapter().getItem(0).toString());
		modes.getAdapter().getView(0, null, modes).performClick();
		Screens.run(200);

		PoiListActivity pois = Screens.follow(PoiListActivity.class);
		assertTrue(Screens.waitFor(() -> rows(pois).length() > 0, 5000));
		assertTrue(rows(pois), rows(pois).matches("(?s)Shell Beuel.*\nAral Reuterstraße.*\n"));
		AdapterView<?> list = list(pois);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		PoiDetailContainerActivity details = Screens.follow(PoiDetailContainerActivity.class);
		Screens.run(500);
		String shown = Screens.texts(details.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Aral Reuterstraße") && shown.contains("Reuterstraße 2") && shown.contains("0228 1001"));
		details.findViewById(R.id.button_start).performClick();
		Waypoint destination = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Aral Reuterstraße", destination.getName());
		Position wgs84 = Projection.internalCoordinatesToWGS84(destination.getPosition());
		assertEquals(50.72300, wgs84.getLatitude(), 1e-5);
		assertEquals(7.11100, wgs84.getLongitude(), 1e-5);
	}

	/**
	 * A chain's POI around the own position: its details page is the POI data service's page
	 * of the address the page builds, naming the POI and its address.
	 */
	@Test
	public void poiSearch_chainPoiDetails_pageOfThePoiDataService() throws Exception {
		CompanionActivity map = startMap().get();
		Screens.gpsFix(50.73550, 7.10200, 0);
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_POI);
		clickRow(Screens.follow(SearchActivity.class), "Restaurants");
		ListView modes = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		modes.getAdapter().getView(0, null, modes).performClick();
		Screens.run(200);

		PoiListActivity pois = Screens.follow(PoiListActivity.class);
		assertTrue(Screens.waitFor(() -> rows(pois).startsWith("Im Stiefel"), 5000));
		AdapterView<?> list = list(pois);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		PoiDetailContainerActivity details = Screens.follow(PoiDetailContainerActivity.class);
		Screens.run(500);
		WebView page = (WebView) details.findViewById(R.id.dynamic_data);
		assertEquals(View.VISIBLE, page.getVisibility());
		HttpURLConnection poiData = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		assertEquals(200, poiData.getResponseCode());
		String html = new String(poiData.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("Im Stiefel") && html.contains("Bonngasse 30"));
	}

	/** On the way to a destination, the POIs of a category along the route ahead are listed. */
	@Test
	public void poiSearch_categoryAlongTheRoute() throws Exception {
		ActivityController<CompanionActivity> map = startMap();
		Screens.gpsFix(50.73220, 7.10480, 0);
		Waypoint destination = new Waypoint();
		destination.setPosition(Screens.internal(50.72210, 7.11570));
		deliver(map, new Intent(map.get(), CompanionActivity.class).putExtra("waypoint", destination));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		clickMenuItem(Screens.start(new Intent(map.get(), MenuActivity.class)), QuickMenuEnum.MI_POI);
		clickRow(Screens.follow(SearchActivity.class), "Fuel stations");
		ListView modes = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		assertEquals(map.get().getString(R.string.poi_search_along_route), modes.getAdapter().getItem(1).toString());
		modes.getChildAt(1).performClick();
		// the mode tapped takes the mark in the list as the dialog closes
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) modes.getChildAt(1).findViewById(R.id.ckbox)).isChecked());
		Screens.run(200);

		PoiListActivity pois = Screens.follow(PoiListActivity.class);
		assertTrue(Screens.waitFor(() -> rows(pois).length() > 0, 5000));
		// its way there: along the route and off it
		assertTrue(rows(pois), rows(pois).matches("(?s)Aral Reuterstraße.*\n1\\.3 km\n"));
	}

	/**
	 * A stop of a tour dragged by its handle onto the row above takes its place, in the list and
	 * in the tour started; delete mode switched on and off before leaves the handles.
	 */
	@Test
	public void tour_stopDraggedByItsHandleMovesUp() throws Exception {
		CompanionActivity map = startMap().get();
		Screens.gpsFix(50.73550, 7.10200, 0);
		Itinerary stops = new Itinerary();
		stops.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		for (String street : new String[] { "Markt", "Adenauerallee" }) {
			Waypoint stop = new Waypoint();
			stop.setStreet(street);
			stops.appendWaypoint(stop);
		}
		NavigationController.Instance().setCurrentItinerary(stops);
		ItineraryActivity tour = Screens.start(new Intent(map, ItineraryActivity.class));
		ListView list = (ListView) tour.findViewById(R.id.itinerary_list);
		assertEquals("Markt\nAdenauerallee\n", rows(tour));
		// delete mode switched on and off gives the handles back
		for (int click = 0; click < 2; click++) {
			shadowOf(tour).clickMenuItem(R.id.menu_delete);
			Screens.run(200);
		}
		assertTrue(list.getChildAt(1).findViewById(R.id.drag_image).isShown());

		// the finger on the second stop's handle starts the drag; Android drops it on the first row
		long now = SystemClock.uptimeMillis();
		list.getChildAt(1).findViewById(R.id.drag_image).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		int[] first = new int[2];
		list.getChildAt(0).getLocationInWindow(first);
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP })
			list.getViewRootImpl().dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(first[0] + 10)
					.setY(first[1] + 10).build());
		Screens.run(200);

		assertEquals("Adenauerallee\nMarkt\n", rows(tour));
		tour.findViewById(R.id.itinerary_start).performClick();
		List<String> route = new ArrayList<String>();
		for (Waypoint wpt : nextStarted(CompanionActivity.class).<Itinerary>getParcelableExtra("itinerary").getWaypointIterator())
			route.add(wpt.getStreet());
		assertEquals(Arrays.asList("", "Adenauerallee", "Markt"), route);
	}

	/**
	 * A tour of two stops picked in the address search is saved to a file, loaded again into
	 * a new tour and started: the map gets the tour from the own position over both stops.
	 */
	@Test
	public void tour_addStops_saveLoadAndStart() throws Exception {
		CompanionActivity map = startMap().get();
		Screens.gpsFix(50.73550, 7.10200, 0);
		Activity menu = Screens.start(new Intent(map, MenuActivity.class));
		clickMenuItem(menu, QuickMenuEnum.MI_ITINERARY);
		clickMenuItem(menu, QuickMenuEnum.MI_ITINERARY_NEW);
		ActivityController<ItineraryActivity> tour = Robolectric.buildActivity(ItineraryActivity.class,
				nextStarted(ItineraryActivity.class)).setup();
		for (String[] stop : new String[][] { { "Bonn", "Adenauer", "135" }, { "Köln", "Domkloster", "4" } }) {
			tour.get().findViewById(R.id.itinerary_add).performClick();
			clickMenuItem(Screens.follow(SearchActivity.class), QuickMenuEnum.MI_ADDRESS);
			searchAddress(Screens.follow(SearchAddressActivity.class), stop[0], stop[1], stop[2]);
			deliver(tour, nextStarted(ItineraryActivity.class));
		}
		String stops = rows(tour.get());
		assertTrue(stops, stops.matches("(?s).*Adenauerallee 135.*Domkloster 4.*"));

		shadowOf(tour.get()).clickMenuItem(R.id.menu_save);
		Dialog save = ShadowDialog.getLatestDialog();
		views(save.getWindow().getDecorView(), EditText.class).get(0).setText("Weekly");
		save.findViewById(R.id.positive_button).performClick();
		shadowOf(tour.get()).clickMenuItem(R.id.menu_itinerary_new);
		assertEquals("", rows(tour.get()));

		tour.get().findViewById(R.id.itinerary_tab_saved).performClick();
		clickRow(tour.get(), "Weekly");
		assertEquals(stops, rows(tour.get()));
		tour.get().findViewById(R.id.itinerary_start).performClick();
		Itinerary started = nextStarted(CompanionActivity.class).getParcelableExtra("itinerary");
		List<String> route = new ArrayList<String>();
		for (Waypoint wpt : started.getWaypointIterator())
			route.add(wpt.getStreet() + " " + wpt.getHouseNo());
		assertEquals(Arrays.asList(" ", "Adenauerallee 135", "Domkloster 4"), route);
	}

	/**
	 * A tour under way lists the way to each stop ahead: to the next one, and on from it to the
	 * next but one (the leg to the next stop counted once). Visited again after the first stop is
	 * reached, it lists only the stop ahead, with its way.
	 */
	@Test
	public void tour_underWayListsTheWayToEachStop() throws Exception {
		ActivityController<CompanionActivity> map = guideTour(0, 2);
		// 336 m to the first stop, 1688 m on to the second
		ItineraryActivity tour = Screens.start(new Intent(map.get(), ItineraryActivity.class));
		String rows = rows(tour);
		assertTrue(rows, rows.matches("(?s)[^\\n]*\\n3[34]0 m\\n.*\\n2\\.0 km\\n.*"));
		tour.finish();
		Screens.gpsFix(50.73489, 7.10280, 0);
		rows = rows(Screens.start(new Intent(map.get(), ItineraryActivity.class)));
		assertTrue(rows, rows.matches("[^\\n]*\\n1\\.[0-9] km\\n[^\\n]*\\n"));
	}

	/**
	 * A tour under way whose next stop is a via point lists the way to the stop behind it once,
	 * before and after the via point is passed. Visited again after that stop is reached, it lists
	 * only the stop ahead, with its way.
	 */
	@Test
	public void tour_underWayBehindAViaPointListsTheWayToTheStop() throws Exception {
		ActivityController<CompanionActivity> map = guideTour(0.1, 3);
		// 336 m to the via point, 1688 m on to the stop, 680 m on to the last
		ItineraryActivity tour = Screens.start(new Intent(map.get(), ItineraryActivity.class));
		String rows = rows(tour);
		assertTrue(rows, rows.matches("[^\\n]*\\n[^\\n]*\\n2\\.0 km\\n[^\\n]*\\n[^\\n]*\\n2\\.7 km\\n[^\\n]*\\n"));
		tour.finish();
		Screens.gpsFix(50.73489, 7.10280, 0);
		rows = rows(Screens.start(new Intent(map.get(), ItineraryActivity.class)));
		assertTrue(rows, rows.matches("[^\\n]*\\n[^\\n]*\\n1\\.7 km\\n[^\\n]*\\n[^\\n]*\\n2\\.4 km\\n[^\\n]*\\n"));
		Screens.gpsFix(50.72210, 7.11570, 0);
		rows = rows(Screens.start(new Intent(map.get(), ItineraryActivity.class)));
		assertTrue(rows, rows.matches("[^\\n]*\\n680 m\\n[^\\n]*\\n"));
	}

	/** The map guiding from the position to the first stops given (two or three) on Adenauerallee, the first a via point of the radius given (km). */
	private static ActivityController<CompanionActivity> guideTour(double viaRadius, int count) throws Exception {
		ActivityController<CompanionActivity> map = startMap();
		Screens.gpsFix(50.73220, 7.10480, 0);
		Itinerary stops = new Itinerary();
		stops.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		for (double[] stop : Arrays.copyOf(new double[][] { { 50.73489, 7.10280, viaRadius }, { 50.72210, 7.11570, 0 }, { 50.72715, 7.11025, 0 } }, count)) {
			Waypoint wpt = new Waypoint();
			wpt.setPosition(Screens.internal(stop[0], stop[1]));
			wpt.setViaPointRadius(stop[2]);
			stops.appendWaypoint(wpt);
		}
		deliver(map, new Intent(map.get(), CompanionActivity.class).putExtra("itinerary", stops));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		Screens.gpsFix(50.73220, 7.10480, 0);
		return map;
	}

	/**
	 * The destination of a guidance is kept as a recent destination, also after a restart: the
	 * address search offers its city, the list of recent destinations starts the route there again
	 * and deletes it.
	 */
	@Test
	public void recentDestinations_guidedDestinationListedNavigatedAndDeleted() throws Exception {
		ActivityController<CompanionActivity> first = startMap();
		Screens.gpsFix(50.73220, 7.10480, 0);
		clickMenuItem(Screens.start(new Intent(first.get(), MenuActivity.class)), QuickMenuEnum.MI_ADDRESS);
		searchAddress(Screens.follow(SearchAddressActivity.class), "Bonn", "Markt", "10");
		deliver(first, nextStarted(CompanionActivity.class));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().getCurrentDestinationLength() > 0, 5000)); // under way
		Screens.gpsFix(50.73489, 7.10280, 0); // arrived: no guidance to take up at the next start
		// and the map has taken the arrival in on its UI thread (announcement, guidance views gone)
		assertTrue(Screens.waitFor(() -> !NavigationController.Instance().isRouteGuidanceActive()
				&& first.get().findViewById(R.id.journey_layout).getVisibility() == View.GONE, 5000));

		ShadowHistory.reset(); // a new process: the engine reads its recent destinations again
		ActivityController<CompanionActivity> map = startMap();
		Activity menu = Screens.start(new Intent(map.get(), MenuActivity.class));
		clickMenuItem(menu, QuickMenuEnum.MI_ADDRESS);
		assertEquals("Bonn\n", rows(Screens.follow(SearchAddressActivity.class)));
		clickMenuItem(menu, QuickMenuEnum.MI_HISTORY);
		RecentDestinationActivity recent = Screens.follow(RecentDestinationActivity.class);
		assertTrue(rows(recent).matches("(?s)Markt 10.*Bonn.*\n"));
		clickRow(recent, "Markt 10");
		Waypoint again = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Markt 10 Bonn", again.getStreet() + " " + again.getHouseNo() + " " + again.getCity());

		shadowOf(recent).clickMenuItem(R.id.menu_recent_destination_delete);
		clickRow(recent, "Markt 10");
		assertEquals("", rows(recent));
		assertFalse(History.getHistoryIterator().iterator().hasNext());
	}

	/**
	 * A recent destination deleted while a favourite is added, when the list leaves out the one
	 * that is a favourite already, is the one taken from the recent destinations.
	 */
	@Test
	public void recentDestinations_deletedWhileAddingAFavourite_theOtherIsKept() throws Exception {
		CompanionActivity map = startMap().get();
		for (String street : new String[] { "Markt", "Adenauerallee" }) {
			Waypoint destination = new Waypoint();
			destination.setStreet(street);
			destination.setCity("Bonn");
			if (street.equals("Adenauerallee"))
				destination.setFavoriteTag("Work");
			History.addHistoryEntry(destination); // the newest first
		}
		Globals.ADD_NEW_FAVORITE = true; // as the favourites' add does
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_HISTORY);
		RecentDestinationActivity recent = Screens.follow(RecentDestinationActivity.class);
		assertTrue(rows(recent), rows(recent).startsWith("Markt"));

		shadowOf(recent).clickMenuItem(R.id.menu_recent_destination_delete);
		clickRow(recent, "Markt");
		assertEquals("Adenauerallee", History.getHistoryIterator().iterator().next().getStreet());
	}

	/**
	 * A product that geocodes offboard (VNAVI_ACCESS) finds a free text with the engine's
	 * offboard geocoder and a contact's address with the simple geocoder at the app's setting;
	 * each answer goes to the map.
	 */
	@Test
	public void offboardProduct_engineAndSimpleGeocoder_handTheirAnswersToTheMap() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GeocoderServer server = new GeocoderServer().mountAt(app.getString(R.string.server_gcsimple));
		server.add("Deutschland", "50667", "Köln", "Domkloster", "4", "", 50.94120, 6.95800);
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY)
				.addPostalAddress("Bert Meier", "Domkloster 4", "50667", "Köln");
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ApiHelper.reset(true);
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("VNAVI_ACCESS");
		Starts.press(launch, R.id.positive_button); // the licence agreement
		Activity menu = Screens.start(new Intent(launch.lastScreen(), MenuActivity.class));

		clickMenuItem(menu, QuickMenuEnum.MI_ADDRESS);
		SearchAddressActivityOffboard search = Screens.follow(SearchAddressActivityOffboard.class);
		type(search, "markt 10 bonn");
		((EditText) search.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Screens.waitFor(() -> rows(search).contains("Markt 10"), 5000));
		clickRow(search, "Markt 10");
		Position wgs84 = Projection.internalCoordinatesToWGS84(
				nextStarted(CompanionActivity.class).<Waypoint>getParcelableExtra("waypoint").getPosition());
		assertEquals(50.73489, wgs84.getLatitude(), 1e-5);
		// a search screen closed is no longer kept by the geocoder for its later tasks
		ActivityController<SearchAddressActivityOffboard> closed = Robolectric.buildActivity(SearchAddressActivityOffboard.class).setup();
		closed.pause().stop().destroy();
		assertNotSame(closed.get(), ReflectionHelpers.getStaticField(Geocoder.class, "taskListener"));

		clickMenuItem(menu, QuickMenuEnum.MI_CONTACTS);
		ContactsActivity contacts = Screens.follow(ContactsActivity.class);
		clickRow(contacts, "Bert Meier");
		assertTrue(Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		String asked = URLDecoder.decode(server.requests.get(server.requests.size() - 1).rawQuery, StandardCharsets.ISO_8859_1);
		assertTrue(asked, asked.contains("&PLZ=50667&ORT=Köln&STR=Domkloster&HNR=4&"));
		Waypoint contact = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Bert Meier Domkloster 4", contact.getName() + " " + contact.getStreet() + " " + contact.getHouseNo());
		wgs84 = Projection.internalCoordinatesToWGS84(contact.getPosition());
		assertEquals(50.94120, wgs84.getLatitude(), 1e-6);
		assertEquals(6.95800, wgs84.getLongitude(), 1e-6);
	}

	/**
	 * The store's product on the online maps searches an address offboard level by level:
	 * the cities named, a street of the one picked and its house number, handed to the map;
	 * once guided there, its city, street and house number offered as recent ones lead there again.
	 */
	@Test
	public void offboardStructuredSearch_cityStreetHouseNumber_handsTheHouseToTheMap() throws Exception {
		Activity search = offboardStructuredSearch();
		Screens.gpsFix(50.73220, 7.10480, 0);
		for (String[] level : new String[][] { { "köln", "Köln (D-50667-50676)" }, { "hohe", "Hohe Straße (50667)" }, { "52", "52" } }) {
			Activity screen = search;
			type(screen, level[0]);
			((EditText) screen.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertTrue(Screens.waitFor(() -> rows(screen).length() > 0, 5000));
			assertEquals(level[1] + "\n", rows(screen));
			clickRow(screen, level[1]);
			if (!level[0].equals("52"))
				search = Screens.follow(SearchAddressActivityOffboardStructured.class);
		}
		Intent toMap = nextStarted(CompanionActivity.class);
		Waypoint destination = toMap.getParcelableExtra("waypoint");
		assertEquals("Hohe Straße 52 Köln", destination.getStreet() + " " + destination.getHouseNo() + " " + destination.getCity());
		assertEquals(50.93640, Projection.internalCoordinatesToWGS84(destination.getPosition()).getLatitude(), 1e-5);

		deliver(toMap);
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		Waypoint guided = NavigationController.Instance().getCurrentDestination();
		clickMenuItem(Screens.start(new Intent(search, MenuActivity.class)), QuickMenuEnum.MI_ADDRESS);
		for (String recent : new String[] { "Köln", "Hohe Straße", "52" })
			clickRow(Screens.follow(SearchAddressActivityOffboardStructured.class), recent);
		deliver(nextStarted(CompanionActivity.class));
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().getCurrentDestination() != guided, 5000)); // the new route's
		destination = NavigationController.Instance().getCurrentDestination();
		assertEquals(50.93640, Projection.internalCoordinatesToWGS84(destination.getPosition()).getLatitude(), 1e-5);
	}

	/** The structured search's city level also takes the text typed as the beginning of a postcode. */
	@Test
	public void offboardStructuredSearch_postcodeAtTheCityLevel_listsItsCity() throws Exception {
		Activity search = offboardStructuredSearch();
		type(search, "53604");
		((EditText) search.findViewById(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Screens.waitFor(() -> rows(search).length() > 0, 5000));
		assertEquals("Bad Honnef (D-53604)\n", rows(search));
	}

	/** The store's product started on the online maps, its address search open at the city level. */
	private static Activity offboardStructuredSearch() throws Exception {
		ApiHelper.reset(true);
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button); // the licence agreement
		Starts.press(launch, R.id.button_ok); // the trial period
		Starts.press(launch, R.id.negative_button); // no map download: the online maps
		clickMenuItem(Screens.start(new Intent(Screens.mapOf(launch).get(), MenuActivity.class)), QuickMenuEnum.MI_ADDRESS);
		Activity search = Screens.follow(SearchAddressActivityOffboardStructured.class);
		return search;
	}

	/**
	 * After the start the dispatcher offers Home; the first time it asks for the address,
	 * keeps it as Home and starts the route there; after a restart Home starts the route at once.
	 */
	@Test
	public void dispatcher_home_askedForOnceThenStartsAtOnce() throws Exception {
		CompanionActivity map = mapWithDispatcher();
		dispatcher(map).getView().findViewById(R.id.button_home).performClick();

		searchAddress(Screens.follow(SearchAddressActivity.class), "Köln", "Hohe", "52");
		Screens.follow(FavoritesSaveActivity.class); // Home is kept without asking
		Waypoint home = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint_direct");
		assertEquals("Hohe Straße 52", home.getStreet() + " " + home.getHouseNo());
		assertEquals("Hohe Straße 52", FavoriteHelper.getHome().getStreet() + " " + FavoriteHelper.getHome().getHouseNo());

		ShadowFavorite.reset(); // a new process: the engine reads its favourites again
		CompanionActivity again = startMap().get();
		assertTrue(Screens.waitFor(() -> dispatcher(again) != null && dispatcher(again).getView() != null, 5000));
		dispatcher(again).getView().findViewById(R.id.button_home).performClick();
		Waypoint direct = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint_direct");
		assertEquals(home.getPosition().getXCoord(), direct.getPosition().getXCoord(), 0.01);
		assertEquals(home.getPosition().getYCoord(), direct.getPosition().getYCoord(), 0.01);
	}

	/** The map at a start that is not the first (no intro tour before it), its dispatcher shown. */
	private static CompanionActivity mapWithDispatcher() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("INTROTOURSHOWN", true).commit();
		CompanionActivity map = startMap().get();
		assertTrue(Screens.waitFor(() -> dispatcher(map) != null, 5000));
		return map;
	}

	/**
	 * The dispatcher's Destination opens the menu; back in the menu, taken by it, returns to the
	 * map with the dispatcher shown again.
	 */
	@Test
	public void dispatcher_destination_backInTheMenuShowsTheDispatcherAgain() throws Exception {
		CompanionActivity map = mapWithDispatcher();
		dispatcher(map).getView().findViewById(R.id.button_navigate_1).performClick();
		MenuActivity menu = Screens.follow(MenuActivity.class);
		assertTrue(Screens.waitFor(() -> dispatcher(map) == null, 5000));

		assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		deliver(nextStarted(CompanionActivity.class));

		assertTrue(Screens.waitFor(() -> dispatcher(map) != null && dispatcher(map).getDialog().isShowing(), 5000));
	}

	/**
	 * The home and work recognition of the dispatcher's settings (its Settings tile) is
	 * switched by four daily alarms, one per end of the two windows (06:00-10:00, 15:00-19:00),
	 * each under its own id: a start (1001, 1003) takes the favourites' geofences away, an end
	 * (1002, 1004) brings them. The settings' favourites button opens them, the settings stay; back
	 * from them, a time changed is kept (the settings opened again show it).
	 */
	@Test
	public void dispatcherSettings_fourDailyAlarmsEachWithItsOwnId() throws Exception {
		// not the first start: no intro tour before the dispatcher, the location allowed
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("INTROTOURSHOWN", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<CompanionActivity> controller = startMap();
		CompanionActivity map = controller.get();
		assertTrue(Screens.waitFor(() -> dispatcher(map) != null, 5000));
		dispatcher(map).getView().findViewById(R.id.button_menue).performClick();
		Screens.run(200);
		DispatcherConfigFragment settings = (DispatcherConfigFragment) map.getSupportFragmentManager().getFragments()
				.stream().filter(f -> f instanceof DispatcherConfigFragment).findFirst().get();

		settings.getView().findViewById(R.id.geofence_checkbox).performClick();

		Map<Integer, Integer> idAtHour = new TreeMap<Integer, Integer>();
		Calendar at = Calendar.getInstance();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(map.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			at.setTimeInMillis(alarm.getTriggerAtMs());
			idAtHour.put(at.get(Calendar.HOUR_OF_DAY), shadowOf(alarm.operation).getSavedIntent().getIntExtra("ID", -1));
		}
		assertEquals("{6=1003, 10=1004, 15=1001, 19=1002}", idAtHour.toString());

		settings.getView().findViewById(R.id.button_favorite).performClick();
		Screens.run(200);
		nextStarted(FavoritesActivity.class);
		assertTrue(settings.isAdded());

		// the favourites covered the map, which stopped; back on it, the home window ends at 20:15
		controller.pause().stop();
		controller.restart().start().resume();
		settings.getView().findViewById(R.id.time_home_to).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(20, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settings.dismiss();
		Screens.run(200);
		dispatcher(map).getView().findViewById(R.id.button_menue).performClick();
		Screens.run(200);
		DispatcherConfigFragment again = (DispatcherConfigFragment) map.getSupportFragmentManager().getFragments()
				.stream().filter(f -> f instanceof DispatcherConfigFragment && f != settings).findFirst().get();
		assertEquals("20:15", ((TextView) again.getView().findViewById(R.id.time_home_to)).getText().toString());
	}

	/**
	 * Calendar destinations (a developer option): the More menu lists the coming events of the
	 * device's calendar that name a place; on a device with Play services the event picked becomes
	 * the destination, its place found by the Places service.
	 */
	@Test
	@Config(shadows = { ShadowGooglePlayServicesUtil.class, ShadowGoogleApiAvailability.class },
			instrumentedPackages = "com.google.android.gms.common")
	public void calendar_theEventPickedBecomesTheDestination() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		new GeocoderServer().add("DEU", "53111", "Bonn", "Markt", "10", "", 50.73489, 7.10280).mountAt(GeocoderServer.PLACES);
		long now = System.currentTimeMillis(), hour = 3600 * 1000L;
		Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY)
				.addEvent("Delivery", "Markt 10, Bonn", now + hour, now + 2 * hour)
				.addEvent("Phone call", null, now + hour, now + 2 * hour)
				.addEvent("Trade fair", "Köln", now + 30 * 24 * hour, now + 31 * 24 * hour);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		CompanionActivity map = startMap().get();

		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_CALENDAR);

		CalendarActivity calendar = Screens.follow(CalendarActivity.class);
		assertTrue(rows(calendar), rows(calendar).matches("Delivery\\n.*\\nMarkt 10, Bonn\\n"));

		clickRow(calendar, "Delivery");
		assertTrue(Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
		Waypoint destination = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Markt 10: Markt 10, 53111 Bonn, DEU", destination.getName() + ": " + destination.getCity());
		Position wgs84 = Projection.internalCoordinatesToWGS84(destination.getPosition());
		assertEquals(50.73489, wgs84.getLatitude(), 1e-6);
		assertEquals(7.10280, wgs84.getLongitude(), 1e-6);
	}

	/**
	 * The Places search of the main menu (a developer option on a device with Play services)
	 * opens the online address search.
	 */
	@Test
	@Config(shadows = { ShadowGooglePlayServicesUtil.class, ShadowGoogleApiAvailability.class },
			instrumentedPackages = "com.google.android.gms.common")
	public void placesSearch_opensTheOnlineAddressSearch() throws Exception {
		ShadowGooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("DEVOPTIONS", true).commit();
		CompanionActivity map = startMap().get();
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_ADDRESS_GOOGLE_PLACES);
		Screens.follow(SearchAddressActivityOffboardExternal.class);
	}

	/**
	 * A favourite added from an address search is listed under its name, starts the route
	 * when picked and is gone when deleted; the own position is kept as a favourite too.
	 */
	@Test
	public void favourites_addFromSearch_navigate_delete() throws Exception {
		CompanionActivity map = startMap().get();
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_FAVORITES);
		FavoritesActivity favorites = Screens.follow(FavoritesActivity.class);
		assertEquals("", rows(favorites));
		shadowOf(favorites).clickMenuItem(R.id.menu_favorits_add);
		clickMenuItem(Screens.follow(SearchActivity.class), QuickMenuEnum.MI_ADDRESS);
		searchAddress(Screens.follow(SearchAddressActivity.class), "Berlin", "Pariser", "1");

		FavoritesSaveActivity save = Screens.follow(FavoritesSaveActivity.class);
		((EditText) save.findViewById(R.id.name)).setText("Embassy");
		save.findViewById(R.id.save_favorite).performClick();
		favorites = Screens.follow(FavoritesActivity.class);
		assertTrue(rows(favorites).startsWith("Embassy\n"));
		assertTrue(rows(favorites).contains("Pariser Platz"));

		clickRow(favorites, "Embassy");
		Waypoint destination = nextStarted(CompanionActivity.class).getParcelableExtra("waypoint");
		assertEquals("Embassy Pariser Platz 1 Berlin", destination.getName() + " " + destination.getStreet() + " "
				+ destination.getHouseNo() + " " + destination.getCity());

		shadowOf(favorites).clickMenuItem(R.id.menu_favorits_delete);
		clickRow(favorites, "Embassy");
		assertEquals("", rows(favorites));
		assertFalse(Favorite.getFavoriteIterator().iterator().hasNext());

		// the own position is kept with the address nearest to it
		Screens.gpsFix(50.73550, 7.10200, 0);
		clickMenuItem(Screens.start(new Intent(map, MenuActivity.class)), QuickMenuEnum.MI_STORE_POSITION);
		Waypoint here = Favorite.getFavoriteIterator().iterator().next();
		assertEquals(map.getString(R.string.position_from_map) + " Markt 1", here.getName() + " " + here.getStreet()
				+ " " + here.getHouseNo());
	}

	/**
	 * Starts the build's product past the licence check to its map screen, as in a new process,
	 * and returns the screen's controller (the test drives its lifecycle).
	 */
	static ActivityController<CompanionActivity> startMap() throws Exception {
		ApiHelper.reset(true);
		ShadowLicence.setLicence("Truck");
		return Screens.mapOf(Starts.launch(null));
	}

	/** Goes through the three levels of the address search: city, street and house number. */
	static void searchAddress(SearchAddressActivity cities, String city, String street, String houseNo)
			throws Exception {
		type(cities, city);
		clickRow(cities, city);
		SearchAddressActivity streets = Screens.follow(SearchAddressActivity.class);
		type(streets, street);
		clickRow(streets, street);
		SearchAddressActivity houses = Screens.follow(SearchAddressActivity.class);
		type(houses, houseNo);
		clickRow(houses, houseNo);
	}

	private static DispatcherDlgFragment dispatcher(CompanionActivity map) {
		return (DispatcherDlgFragment) map.getSupportFragmentManager().findFragmentByTag("dispatcherdialog");
	}

	/** Clicks the entry of a menu grid (QuickMenuView, on any page) of the screen. */
	static void clickMenuItem(Activity screen, QuickMenuEnum item) {
		for (QuickMenuView grid : views(screen.getWindow().getDecorView(), QuickMenuView.class))
			if (Screens.tap(grid, item.getId()))
				return;
		throw new AssertionError(item + " not in the menu of " + screen.getClass().getSimpleName());
	}
	/** Types into the search field of an address search screen as the user would. */
	static void type(Activity screen, String text) {
		EditText field = screen.findViewById(R.id.search_text);
		field.setText(text);
		Screens.run(200);
	}

	/** The texts of the rows of the screen's list, one row a line. */
	static String rows(Activity screen) {
		AdapterView<?> list = list(screen);
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			all.append(Screens.texts(list.getAdapter().getView(i, null, list)).trim()).append('\n');
		return all.toString();
	}

	/** Clicks the first row of the screen's list whose texts hold text. */
	static void clickRow(Activity screen, String text) {
		AdapterView<?> list = list(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (Screens.texts(view).contains(text)) {
				list.performItemClick(view, i, list.getAdapter().getItemId(i));
				Screens.run(200);
				return;
			}
		}
		throw new AssertionError("no row \"" + text + "\" in " + rows(screen));
	}

	private static AdapterView<?> list(Activity screen) {
		List<ListView> lists = views(screen.getWindow().getDecorView(), ListView.class);
		if (lists.isEmpty())
			throw new AssertionError("no list on " + screen.getClass().getSimpleName());
		return lists.get(0);
	}
}
