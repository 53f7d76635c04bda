package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.LiveServer;
import de.velravik.stubs.ShadowLicence;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs fed by the live services server (a replacement on this machine at the address of the
 * app's setting) through the engine: live traffic, speed cameras, fuel prices, truck parking, the
 * look-ahead.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveServicesTest {

	/** On the Adenauerallee of the map data, heading north. */
	private static final double LAT = 50.7240, LON = 7.1140;

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServers() {
		Starts.end();
	}

	/**
	 * The traffic page's fuel box shows the cheapest price around, and its fuel page lists
	 * the stations around, the cheapest first.
	 */
	@Test
	public void fuelPrices_cheapestStationAroundFirst() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addFuelStation("1", "Aral Adenauerallee", 50.7250, 7.1130, "Adenauerallee 10", "Bonn", "Diesel", "1.659");
		live.addFuelStation("2", "Jet Museumsmeile", 50.7200, 7.1180, "Museumsmeile 2", "Bonn", "Diesel", "1.549");
		live.addFuelStation("3", "Shell Kessenich", 50.7160, 7.1100, "Kessenicher Str. 5", "Bonn", "Diesel", "1.589");
		live.addFuelStation("4", "Far away", 50.9000, 7.1100, "", "Köln", "Diesel", "1.399");
		CompanionActivity map = Screens.startLicensed("Truck");
		Screens.gpsFix(LAT, LON, 0);
		assertTrue(waitFor(() -> FuelStationSearchManager.Instance().getAllWaypoints().size() == 3, 20000));
		map.setActiveFragment(FragmentType.TRAFFICFRAGMENT);
		TextView price = (TextView) map.findViewById(R.id.fuelstation_price_traffic);
		assertTrue(waitFor(() -> price.isShown() && price.getText().toString().startsWith("1.54"), 5000));

		map.findViewById(R.id.fuelstation_layout).performClick();
		CameraFuelActivity fuel = Screens.follow(CameraFuelActivity.class);
		ListView list = (ListView) fuel.findViewById(R.id.fuel_list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 3, 5000));
		String first = Screens.texts(list.getAdapter().getView(0, null, list));
		assertTrue(first, first.contains("Jet Museumsmeile") && first.contains("1.54"));
		assertFalse(Screens.texts(list).contains("Far away"));
	}

	/**
	 * With the camera warner on, driving towards a mobile camera warns of it; passed, the
	 * driver answers it was not there, and the server drops it; then he reports a new one.
	 */
	@Test
	public void speedCamera_warnConfirmAndReport() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addCamera("cam-1", true, 50.7300, LON, 50, "Adenauerallee");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("RADARWARNER", true).commit();
		CompanionActivity map = Screens.startLicensed("Truck");

		// northwards at 60 km/h: 900, 500, 250 and 80 m before the camera
		View warning = map.findViewById(R.id.trafficam_box_grand);
		assertFalse(warning.isShown());
		for (double before : new double[] { 900, 500, 250, 80 })
			Screens.gpsFix(50.7300 - before / 111200, LON, 60);
		assertTrue(waitFor(() -> warning.isShown(), 3000));

		Screens.gpsFix(50.7300 + 200 / 111200.0, LON, 60);
		assertTrue(waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CameraReportConfirmFragment, 10000));
		CameraReportConfirmFragment confirm = (CameraReportConfirmFragment) map.getSupportFragmentManager().findFragmentByTag("dialog");
		confirm.getDialog().findViewById(R.id.button_no).performClick();
		assertTrue(waitFor(() -> live.poi("cam-1") == null, 5000));

		Screens.gpsFix(50.7320, LON, 60);
		map.findViewById(R.id.speed_box).performClick();
		Screens.run(500);
		CameraReportDlgFragment report = (CameraReportDlgFragment) map.getSupportFragmentManager().findFragmentByTag("dialog");
		report.getDialog().findViewById(R.id.button_report).performClick();
		assertTrue(waitFor(() -> live.pois("BlitzerDeMobile").size() == 1, 5000));
		assertEquals(50.7320, live.pois("BlitzerDeMobile").get(0).lat, 0.0005);
	}

	/**
	 * The camera warner switched on in the settings while the app runs shows the cameras on
	 * the map and warns of the camera ahead, and the look-ahead warnings switched on while driving along a road follow its
	 * most probable path: the horizon list shows the danger ahead.
	 */
	@Test
	public void warnersSwitchedOnWhileRunning_takeEffectAtOnce() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addCamera("cam-1", true, 50.7300, LON, 50, "Adenauerallee");
		live.addTrafficEvent("W1", "dangerous situation", "Adenauerallee", "Bonn-Süd", "Bonn-Zentrum", "Wrong-way driver",
				lat(0.5), lon(0.5), lat(0.45), lon(0.45), 0, 1701);
		ApiHelper.reset(true);
		ShadowLicence.setLicence("Truck");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HORIZONTWARNING", false).commit();
		CompanionActivity map = Screens.mapOf(Starts.launch(null)).get();
		Screens.gpsFix(lat(0), lon(0), 50, BEARING);
		Screens.gpsFix(lat(0.1), lon(0.1), 50, BEARING);
		SettingsActivity page = Screens.settingsPage(map, "pref_warning");
		Screens.clickPreference(page, "RADARWARNER");
		assertTrue(waitFor(() -> PoiCategoryHelper.getMobileBlitzerCategory() != null
				&& Mapviewer.isPoiCategoryVisible(PoiCategoryHelper.getMobileBlitzerCategory()), 5000));
		Screens.clickPreference(page, "HORIZONTWARNING");
		assertTrue(Navigation.getUseMostProbablePath());
		Screens.gpsFix(lat(0.2), lon(0.2), 50, BEARING);
		Screens.gpsFix(lat(0.3), lon(0.3), 50, BEARING);
		map.onClickButtonHorizon();
		View list = Screens.follow(HorizontListActivity.class).findViewById(R.id.horizont_list);
		assertTrue(waitFor(() -> Screens.texts(list).contains(app.getString(R.string.horizont_wrong_way_driver)), 20000));

		View warning = map.findViewById(R.id.trafficam_box_grand);
		for (double before : new double[] { 900, 500, 250, 80 })
			Screens.gpsFix(50.7300 - before / 111200, LON, 60);
		assertTrue(waitFor(() -> warning.isShown(), 3000));
	}

	/**
	 * The parking page lists the truck parkings around, nearest first, with their
	 * occupancy and distance (imperial units set: yards, miles); on the way to a destination, 500 m before a parking the driver is asked how full
	 * it is, and his answer reaches the server.
	 */
	@Test
	public void truckParking_listAndReportOccupancy() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addParking("P1", "Rastplatz Rheinaue", lat(0.5), lon(0.5), "Adenauerallee", 40, "FREE");
		live.addParking("P2", "Autohof Kessenich", 50.7150, 7.1000, "Kessenicher Str.", 60, "FULL");
		CompanionActivity map = Screens.startLicensed("Truck");
		Screens.clickPreference(Screens.settingsPage(map, "pref_general"), "UNITSYSTEMMETERS");
		Screens.gpsFix(lat(0.3), lon(0.3), 0, BEARING);
		assertTrue(waitFor(() -> PreparkSearchManager.Instance().getAllWaypoints().size() == 2, 20000));

		map.findViewById(R.id.prepark_layout).performClick();
		CameraPreparkActivity parking = Screens.follow(CameraPreparkActivity.class);
		assertTrue(waitFor(() -> Screens.texts(parking.getWindow().getDecorView()).contains("Rastplatz Rheinaue"), 5000));
		String shown = Screens.texts(parking.getWindow().getDecorView());
		// the last page, of all parkings, ends with the farther one
		assertTrue(shown, shown.contains("Rastplatz Rheinaue\nAdenauerallee\nFree\n298 yd") && shown.endsWith("Autohof Kessenich\nKessenicher Str.\nFull\n1.0 mi\n"));
		parking.finish();

		guideAlongTheRoad(map);
		for (double f : new double[] { 0.2, 0.3, 0.4 })
			Screens.gpsFix(lat(f), lon(f), 50, BEARING);
		assertTrue(waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("preparkdialog") != null, 5000));
		PreparkReportFragment report = (PreparkReportFragment) map.getSupportFragmentManager().findFragmentByTag("preparkdialog");
		report.getDialog().findViewById(R.id.prepark_report_btn_full).performClick();
		assertTrue(waitFor(() -> "FULL".equals(live.poi("P1").details.get("situation")), 5000));
	}

	/**
	 * The truck parking warner switched off in the settings while the app runs asks no more
	 * about a parking ahead; the parkings' update set to 10 minutes there lists a new parking
	 * within 11 minutes (not after the 30 minutes set before).
	 */
	@Test
	public void truckParkingSettingsChangedWhileRunning_takeEffectAtOnce() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addParking("P1", "Rastplatz Rheinaue", lat(0.5), lon(0.5), "Adenauerallee", 40, "FREE");
		CompanionActivity map = Screens.startLicensed("Truck");
		Screens.gpsFix(lat(0), lon(0), 0, BEARING);
		assertTrue(waitFor(() -> PreparkSearchManager.Instance().getAllWaypoints().size() == 1, 20000));
		SettingsActivity warnings = Screens.settingsPage(map, "pref_warning");
		Screens.clickPreference(warnings, "PREPARKSTATIONWARNER");
		Screens.clickPreference(warnings, "PREPARKREFRESHTIME");
		ListView choices = Screens.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		choices.getAdapter().getView(0, null, choices).performClick(); // 10 min
		live.addParking("P2", "Autohof Kessenich", 50.7150, 7.1000, "Kessenicher Str.", 60, "FULL");
		Screens.run(11 * 60 * 1000);
		assertTrue(waitFor(() -> PreparkSearchManager.Instance().getAllWaypoints().size() == 2, 5000));

		guideAlongTheRoad(map);
		for (double f : new double[] { 0.2, 0.3, 0.4 })
			Screens.gpsFix(lat(f), lon(f), 50, BEARING);
		Screens.run(3000);
		assertNull(map.getSupportFragmentManager().findFragmentByTag("preparkdialog"));
	}

	/**
	 * With the look-ahead on, on the way to a destination the horizon list shows the
	 * dangers the server reports on the road ahead, the nearest first, and nothing off the road.
	 */
	@Test
	public void horizon_listsTheDangersAhead() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addTrafficEvent("D1", "dangerous situation", "Adenauerallee", "Bonn-Zentrum", "Bonn-Süd", "Object on the road",
				lat(0.8), lon(0.8), lat(0.82), lon(0.82), 0, 1600);
		live.addTrafficEvent("W1", "dangerous situation", "Adenauerallee", "Bonn-Süd", "Bonn-Zentrum", "Wrong-way driver",
				lat(0.5), lon(0.5), lat(0.45), lon(0.45), 0, 1701);
		live.addTrafficEvent("X1", "dangerous situation", "Rheinufer", "Beuel", "Bonn", "Object on the road",
				50.7400, 7.1300, 50.7410, 7.1310, 0, 1600);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("HORIZONTWARNING", true).commit();
		CompanionActivity map = Screens.startLicensed("Truck");
		guideAlongTheRoad(map);

		map.onClickButtonHorizon();
		HorizontListActivity horizon = Screens.follow(HorizontListActivity.class);
		View list = horizon.findViewById(R.id.horizont_list);
		String wrongWay = app.getString(R.string.horizont_wrong_way_driver), danger = app.getString(R.string.horizont_danger);
		assertTrue(waitFor(() -> Screens.texts(list).contains(danger), 20000));
		String shown = Screens.texts(list);
		assertTrue(shown, shown.indexOf(wrongWay) >= 0 && shown.indexOf(wrongWay) < shown.indexOf(danger));
		assertEquals(shown, shown.indexOf(danger), shown.lastIndexOf(danger));
	}

	/**
	 * The look-ahead product as it comes (its look-ahead warnings on) without guidance:
	 * heading along the Adenauerallee, the traffic page's horizon box shows the way to the nearest
	 * item and the list each danger and POI ahead on the road once, nearest first, with its
	 * distance; one driven past leaves the list; back at the road's start and leaving it (nothing
	 * ahead), the list and the box empty.
	 */
	@Test
	public void horizon_withoutGuidance_listsEachItemAheadOnce() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addTrafficEvent("W1", "dangerous situation", "Adenauerallee", "Bonn-Süd", "Bonn-Zentrum", "Wrong-way driver",
				lat(0.5), lon(0.5), lat(0.45), lon(0.45), 0, 1701);
		live.addCamera("C1", false, lat(0.3), lon(0.3), 50, "Adenauerallee");
		live.addFuelStation("F1", "Aral Adenauerallee", lat(0.7), lon(0.7), "Adenauerallee 10", "Bonn", "Diesel", "1.659");
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_EHORIZON");
		Starts.press(launch, R.id.neutral_button); // trial period
		Screens.gpsFix(lat(0), lon(0), 50, BEARING);
		Screens.gpsFix(lat(0.1), lon(0.1), 50, BEARING);
		CompanionActivity map = (CompanionActivity) launch.lastScreen();
		TextView next = (TextView) map.findViewById(R.id.horizon_text_traffic);
		assertTrue(waitFor(() -> next.isShown() && !next.getText().toString().isEmpty(), 20000));
		assertEquals(272, Integer.parseInt(next.getText().toString()), 15); // to the camera

		map.openMenu();
		View list = Screens.follow(HorizontListActivity.class).findViewById(R.id.horizont_list);
		String camera = app.getString(R.string.horizont_poi_blitzer), wrongWay = app.getString(R.string.horizont_wrong_way_driver),
				fuel = app.getString(R.string.horizont_poi_fuelstation);
		assertTrue(waitFor(() -> Screens.texts(list).contains(fuel), 20000));
		String shown = Screens.texts(list);
		// the road's speed limit at the position itself may lead until the next position passes it
		assertTrue(shown, shown.matches("(" + Pattern.quote(app.getString(R.string.horizont_speedlimit)) + "\n0 m\n50\n)?"
				+ Pattern.quote(camera) + "\n\\d+ m\n" + Pattern.quote(wrongWay) + "\n\\d+ m\n"
				+ Pattern.quote(fuel) + "\n.*\n\\d+ m\n"));
		Screens.gpsFix(lat(0.4), lon(0.4), 50, BEARING);
		assertTrue(waitFor(() -> !Screens.texts(list).contains(camera), 5000));
		Screens.gpsFix(lat(0), lon(0), 50, BEARING + 180); // back at its start, leaving it: nothing lies ahead
		assertTrue(waitFor(() -> Screens.texts(list).isEmpty() && !next.isShown(), 5000));
	}

	/**
	 * While the look-ahead list shows, its rows' distances follow the position.
	 */
	@Test
	public void horizon_listDistancesFollowThePosition() throws Exception {
		new LiveServer().mount(app).addFuelStation("F1", "Aral Adenauerallee", lat(0.7), lon(0.7), "Adenauerallee 10", "Bonn", "Diesel", "1.659");
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_EHORIZON");
		Starts.press(launch, R.id.neutral_button); // trial period
		Screens.gpsFix(lat(0), lon(0), 50, BEARING);
		Screens.gpsFix(lat(0.1), lon(0.1), 50, BEARING);
		((CompanionActivity) launch.lastScreen()).openMenu();
		View list = Screens.follow(HorizontListActivity.class).findViewById(R.id.horizont_list);
		assertTrue(waitFor(() -> Screens.texts(list).matches("(?s).*\n\\d+ m\n"), 20000));
		int before = Integer.parseInt(Screens.texts(list).replaceAll("(?s).*\n(\\d+) m\n", "$1"));
		Screens.gpsFix(lat(0.4), lon(0.4), 50, BEARING);
		assertTrue(waitFor(() -> Integer.parseInt(Screens.texts(list).replaceAll("(?s).*\n(\\d+) m\n", "$1")) < before - 300, 5000));
	}

	/**
	 * A type switched off in the look-ahead settings while driving leaves the horizon list at
	 * once, a danger too, whose category the wrong-way drivers share.
	 */
	@Test
	public void horizon_typeSwitchedOffLeavesTheList() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addTrafficEvent("W1", "dangerous situation", "Adenauerallee", "Bonn-Süd", "Bonn-Zentrum", "Wrong-way driver",
				lat(0.5), lon(0.5), lat(0.45), lon(0.45), 0, 1701);
		live.addTrafficEvent("D1", "dangerous situation", "Adenauerallee", "Bonn-Zentrum", "Bonn-Süd", "Object on the road",
				lat(0.55), lon(0.55), lat(0.57), lon(0.57), 0, 1600);
		CompanionActivity map = Screens.startLicensed("Truck");
		Screens.gpsFix(lat(0), lon(0), 50, BEARING);
		Screens.gpsFix(lat(0.1), lon(0.1), 50, BEARING);
		map.onClickButtonHorizon();
		View list = Screens.follow(HorizontListActivity.class).findViewById(R.id.horizont_list);
		String danger = app.getString(R.string.horizont_danger);
		assertTrue(waitFor(() -> Screens.texts(list).contains(danger), 20000));

		Screens.clickPreference(Screens.settingsPage(map, "pref_warning"), "HORIZONTTYPES");
		ListView types = Screens.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < types.getAdapter().getCount(); i++)
			if (danger.equals(types.getAdapter().getItem(i)))
				types.getAdapter().getView(i, null, types).performClick();
		Screens.gpsFix(lat(0.15), lon(0.15), 50, BEARING);
		String wrongWay = app.getString(R.string.horizont_wrong_way_driver);
		assertTrue(waitFor(() -> Screens.texts(list).contains(wrongWay) && !Screens.texts(list).contains(danger), 10000));
	}

	/**
	 * On the way to a destination the traffic list shows the jam on the route first, before
	 * a nearer event off the route, and offers a detour around it; taken, the route no longer
	 * leads through it.
	 */
	@Test
	public void traffic_jamOnTheRouteFirstThenDetourAroundIt() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addTrafficEvent("J1", "traffic jam", "Adenauerallee", "Bonn-Zentrum", "Bonn-Süd", "Stationary traffic",
				lat(0.6), lon(0.6), lat(0.7), lon(0.7), 5, 101);
		live.addTrafficEvent("R1", "roadwork", "Bonngasse", "Markt", "Rhein", "Roadworks", 50.7335, 7.1030, 50.7340,
				7.1040, 30, 701);
		CompanionActivity map = Screens.startLicensed("Truck", "TrafficEvents");
		guideAlongTheRoad(map);

		map.onClickButtonTraffic();
		TrafficActivity traffic = Screens.follow(TrafficActivity.class);
		ListView list = (ListView) traffic.findViewById(R.id.traffic_list);
		assertTrue(waitFor(() -> list.getAdapter().getCount() == 2, 5000));
		assertTrue(Screens.texts(list.getAdapter().getView(0, null, list)).contains("Adenauerallee"));

		list.performItemClick(null, 0, 0);
		Screens.run(200);
		assertTrue(Screens.dialogTexts().contains(app.getString(R.string.traffic_reroute_question)));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		Screens.run(500);
		Screens.deliver(Screens.nextStarted(CompanionActivity.class));
		Screens.run(1000);

		map.onClickButtonTraffic();
		TrafficActivity again = Screens.follow(TrafficActivity.class);
		ListView after = (ListView) again.findViewById(R.id.traffic_list);
		assertTrue(waitFor(() -> after.getAdapter().getCount() == 2, 5000));
		assertTrue(Screens.texts(after.getAdapter().getView(0, null, after)).contains("Bonngasse"));
	}

	/**
	 * On a product that takes a faster route around a jam by itself (after asking), the route
	 * comparison offers the current and the new route; the user's tap on the new one is guided.
	 */
	@Test
	public void trafficAutomatic_theNewRouteTappedIsGuided() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addTrafficEvent("J1", "traffic jam", "Adenauerallee", "Bonn-Zentrum", "Bonn-Süd", "Stationary traffic",
				lat(0.6), lon(0.6), lat(0.7), lon(0.7), 5, 101);
		ApiHelper.reset(true);
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("VNAVI_ACCESS");
		Starts.press(launch, R.id.positive_button); // the licence agreement
		CompanionActivity map = Screens.mapOf(launch).get();
		guideAlongTheRoad(map);
		assertTrue(waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("trafficreroute") != null, 5000));
		Screens.run(500);
		double direct = NavigationController.Instance().getCurrentDestinationLength();

		View comparison = map.getSupportFragmentManager().findFragmentByTag("trafficreroute").getView();
		for (TextView label : Screens.views(comparison, TextView.class))
			if ("New route".contentEquals(label.getText()))
				((View) label.getParent()).performClick();
		Screens.gpsFix(lat(0.15), lon(0.15), 50, BEARING);
		assertTrue(NavigationController.Instance().getCurrentDestinationLength() + " m around " + direct,
				NavigationController.Instance().getCurrentDestinationLength() > direct + 300);
	}

	/**
	 * With the developer options on, a driver who takes a station as his fuel stop (the fuel
	 * page's Start), drives there and stands 13 m from it for 400 s has his approach reported.
	 */
	@Test
	public void fuelStop_approachIsReported() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addFuelStation("1", "Aral Adenauerallee", lat(0.3), lon(0.3), "Adenauerallee 60", "Bonn", "Diesel", "1.659");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		ShadowLicence.setLicence("Truck");
		CompanionActivity map = Screens.mapOf(Starts.launch(null)).get();
		Screens.gpsFix(lat(0.1), lon(0.1), 50, BEARING);
		assertTrue(waitFor(() -> FuelStationSearchManager.Instance().getAllWaypoints().size() == 1, 20000));
		Screens.deliver(new Intent(map, CompanionActivity.class).putExtra("fuelstop",
				FuelStationSearchManager.Instance().getCheapestFuelstation()));

		Screens.gpsFix(lat(0.29), lon(0.29), 30, BEARING);
		for (int standing = 0; standing <= 400; standing += 50) {
			Screens.gpsFix(lat(0.3) + 13 / 111200.0, lon(0.3), 0, BEARING);
			Screens.run(50000);
		}
		assertTrue(waitFor(() -> live.requests.stream().anyMatch(r -> r.path.equals("/fuel/approach") && "1".equals(r.param("id"))), 5000));
	}

	/**
	 * A fuel stop taken from the fuel page during a guidance, Truck Diesel chosen in its fuel
	 * settings: at the station the fuel saver tells the saving on that fuel, the litres filled up
	 * add it to the statistics (on with the ranking, a developer option) and the guidance goes on.
	 */
	@Test
	public void fuelSaver_atTheFuelStop_tellsTheSavingOnTheChosenFuel() throws Exception {
		LiveServer live = new LiveServer().mount(app);
		live.addFuelStation("1", "Jet", lat(0.4), lon(0.4), "Adenauerallee 50", "Bonn", "Diesel", "1.590", "LKWDiesel", "1.490");
		live.addFuelStation("2", "Aral", lat(0.5), lon(0.5), "Adenauerallee 60", "Bonn", "Diesel", "1.450", "LKWDiesel", "1.590");
		live.addFuelStation("3", "Shell", lat(0.6), lon(0.6), "Adenauerallee 70", "Bonn", "Diesel", "1.550", "LKWDiesel", "1.570");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		CompanionActivity map = Screens.startLicensed("Truck");
		guideAlongTheRoad(map);
		assertTrue(waitFor(() -> FuelStationSearchManager.Instance().getAllWaypoints().size() == 3, 20000));
		map.setActiveFragment(FragmentType.TRAFFICFRAGMENT);
		map.findViewById(R.id.fuelstation_layout).performClick();
		CameraFuelActivity fuel = Screens.follow(CameraFuelActivity.class);
		fuel.findViewById(R.id.fuel_settings_button).performClick();
		Screens.run(500);
		View settings = fuel.getSupportFragmentManager().findFragmentByTag("fuelsettingsdialog").getView();
		ListView types = (ListView) settings.findViewById(R.id.fuelsettings_fueltype_list);
		types.getAdapter().getView(Fueltype.LKWDiesel.ordinal(), null, types).performClick();
		settings.findViewById(R.id.button_ok).performClick();
		Screens.run(500);
		fuel.findViewById(R.id.button_start).performClick(); // the cheapest station's details: Add fuel stop
		Screens.deliver(Screens.nextStarted(CompanionActivity.class));

		for (double at = 0.15; at < 0.4; at += 0.05)
			Screens.gpsFix(lat(at), lon(at), 40, BEARING);
		Screens.gpsFix(lat(0.4), lon(0.4), 0, BEARING);
		assertTrue(waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("fuelsaverdialog") != null, 5000));
		View saver = ((FuelsaverDlgFragment) map.getSupportFragmentManager().findFragmentByTag("fuelsaverdialog")).getView();
		assertEquals("At Jet you paid 9.0 cent per litre of Truck Diesel less than the average price of 1.580 €.",
				((TextView) saver.findViewById(R.id.fuelsaver_text)).getText().toString());
		float saved = MaptripStatisticsManager.Instance().getStatistics(MaptripStatsType.FUELSAVE_EURO).total;
		((EditText) saver.findViewById(R.id.fuelsaver_litres)).setText("40");
		saver.findViewById(R.id.button_ok).performClick();
		Screens.run(500);
		assertEquals(saved + 4, MaptripStatisticsManager.Instance().getStatistics(MaptripStatsType.FUELSAVE_EURO).total, 0);
		Screens.deliver(Screens.nextStarted(CompanionActivity.class)); // the route saved before the fuel stop
		assertTrue(waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
	}

	/**
	 * Starts the guidance from one end of the Adenauerallee of the map data to the other (north-west
	 * to south-east) and drives the first tenth of it.
	 */
	private static void guideAlongTheRoad(CompanionActivity map) {
		Screens.gpsFix(lat(0), lon(0), 0, BEARING);
		Waypoint destination = new Waypoint();
		destination.setPosition(Screens.internal(lat(1), lon(1)));
		Screens.deliver(new Intent(map, CompanionActivity.class).putExtra("waypoint", destination));
		assertTrue(waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		Screens.gpsFix(lat(0.1), lon(0.1), 50, BEARING);
	}

	/** The latitude a fraction along that road. */
	private static double lat(double fraction) {
		return 50.73220 + fraction * (50.72210 - 50.73220);
	}

	/** The longitude a fraction along that road. */
	private static double lon(double fraction) {
		return 7.10480 + fraction * (7.11570 - 7.10480);
	}

	/** The road's direction (degrees). */
	private static final float BEARING = 145;
}
