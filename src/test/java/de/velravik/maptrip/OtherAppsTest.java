/*
 * Starts the app with a Truck licence and usually a GPS fix, hands it an outside Intent through
 * LaunchApp.deliver (a geo: link, a maptrip or web link, or the NAVIGATE action), and checks the
 * destination that NavigationController received last. The MTI tests work differently: startMti
 * registers a receiver that collects every JSON answer broadcast on the listener action into the
 * shared answers list. command then broadcasts each request on the command action, and answer
 * looks up the reply by command name and requestId, newest first. startMti must run before command
 * or answer, because without its receiver no answer is ever recorded.
 */
package de.velravik.maptrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.VehicleType;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.mti.MTI;
import de.velravik.settings.AppSettingsManager;
import de.velravik.stubs.ShadowLicence;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Other apps drive the app: they start a navigation through a link or the NAVIGATE action, and a
 * fleet app remotely controls it through MTI broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest {

	/**
	 * Both the answer receiver and the command broadcasts go through this one Application, so
	 * broadcasts sent here reach the receiver registered here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test gets a new instance, so the list starts empty. Within a test it is never cleared,
	 * and lastAnswer scans from the end, so a later answer to the same command and id hides an
	 * earlier one.
	 */
	private final List<JSONObject> answers = new ArrayList<JSONObject>();

	/** A geo: link's position (here with the map's zoom, as Android's form has it) becomes the destination of the guidance started. */
	@Test
	public void geoLink_itsPositionIsTheGuidancesDestination() throws Exception {
		// The z=16 query only carries the map zoom; the assertion checks just the position.
		otherAppStarts(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:53.5511,9.9937?z=16")));

		// assertDestination waits up to 5 s for a destination whose x coordinate is nonzero, then
		// compares it within 1e-6 degrees.
		assertDestination(53.5511, 9.9937);
	}

	/** A geo: link that starts the app before the first GPS fix is guided once the fix comes. */
	@Test
	public void geoLink_beforeTheFirstFix_isGuidedFromTheFix() throws Exception {
		ShadowLicence.setLicence("Truck");
		// Unlike otherAppStarts, the link goes straight into Starts.launch and no fix exists yet,
		// so the guidance cannot start at once.
		Starts.launch(null, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:53.5511,9.9937")));
		// The fix comes only after the link; the guidance has to start from it, which is why the
		// next line waits up to 5 s.
		Screens.gpsFix(53.5, 9.9, 0);

		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		assertDestination(53.5511, 9.9937);
	}

	/** Another app's NAVIGATE action with coordinates starts the guidance as a calling app. */
	@Test
	public void navigateAction_itsCoordinatesAreTheGuidancesDestination() throws Exception {
		// xcoord carries the longitude and ycoord the latitude, as the assertion on the next lines
		// shows (53.5488, 10.0125).
		otherAppStarts(new Intent("de.velravik.maptrip.navi.action.NAVIGATE").putExtra("xcoord", "10.0125")
				.putExtra("ycoord", "53.5488").putExtra("callingApp", "com.example.fleet"));

		assertDestination(53.5488, 10.0125);
		assertTrue(AppSettingsManager.Instance().isCallingApp());
	}

	/** All stops of a maptrip link (posx0/posy0, posx1/posy1) are guided, in order, after the own position. */
	@Test
	public void maptripLink_allItsStopsAreTheGuidancesItinerary() throws Exception {
		otherAppStarts(new Intent(Intent.ACTION_VIEW,
				Uri.parse("maptrip://navigate?posx0=9.9937&posy0=53.5511&posx1=10.0125&posy1=53.5488")));

		// The destination is the last stop of the link, posx1/posy1.
		assertDestination(53.5488, 10.0125);
		List<Position> stops = new ArrayList<Position>();
		for (Waypoint stop : NavigationController.Instance().getNavigation().getItinerary().getWaypointIterator())
			stops.add(stop.getPosition());
		// Three waypoints: the own position first, then posx0/posy0, then posx1/posy1, so index 1
		// holds the link's first stop.
		assertEquals(3, stops.size());
		assertNear(53.5511, 9.9937, stops.get(1));
	}

	/** A maptrip link's route file is guided; its path is taken as the link names it (the device's has capitals). */
	@Test
	public void maptripLink_itsRouteFileIsGuided() throws Exception {
		guideRouteFileByLink("maptrip://navigate");
	}

	/** The web form of a maptrip link (http://maptrip.de/navigate) guides its route file by the path it names. */
	@Test
	public void maptripWebLink_itsRouteFileIsGuided() throws Exception {
		guideRouteFileByLink("http://maptrip.de/navigate");
	}

	/**
	 * Shared by both link forms: it writes an OpenLR route file under the user data path, names
	 * its path in the route parameter with type=openlr, and expects a guidance calculated from
	 * that file.
	 */
	private static void guideRouteFileByLink(String link) throws Exception {
		ShadowLicence.setLicence("Truck");
		LaunchApp.Launch launch = Starts.launch(null);
		Screens.gpsFix(50.7322, 7.1048, 0);
		File route = new File(ApiHelper.getUserDataPath(), "routes/Detour.olr");
		route.getParentFile().mkdirs();
		// The same file content that RoutesTest writes to Detour.olr.
		Files.write(route.toPath(), "CwUMhCQTHRscEARM/nAbHA==".getBytes());
		// Uri.encode also escapes the path's slashes, so the whole path stays one query value; the
		// app must take the path exactly as given.
		LaunchApp.deliver(launch, null, new Intent(Intent.ACTION_VIEW,
				Uri.parse(link + "?type=openlr&route=" + Uri.encode(route.getPath()))), Screens.QUIET);

		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		// This tells a route built from the file apart from an ordinary route to a single
		// destination.
		assertTrue(NavigationController.Instance().isOpenLrCalculated());
	}

	/**
	 * A calling app's address is looked up on the device's map data and becomes the
	 * destination; an address not found there is no destination, not even the one before.
	 */
	@Test
	public void navigateAction_itsAddressIsLookedUp_anAddressNotFoundIsNone() throws Exception {
		// otherAppStarts gives the fix (53.5, 9.9) first, so the looked-up address in Bonn is
		// routed from there.
		LaunchApp.Launch launch = otherAppStarts(navigate("Bonn", "Markt", "10"));
		assertDestination(50.73489, 7.10280);
		// A positive way left means the route is calculated; only then does the fix at the
		// destination end the guidance.
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().getCurrentDestinationLength() > 0, 5000)); // under way
		Screens.gpsFix(50.73489, 7.10280, 0); // arrived
		assertTrue(Screens.waitFor(() -> !NavigationController.Instance().isRouteGuidanceActive(), 5000));
		// Moving off the old destination means a guidance restarted to it would stay active, so
		// the check after the unknown address would catch it.
		Screens.gpsFix(53.5, 9.9, 0); // and went on

		// The second address is delivered to the same running launch, after the first guidance has
		// ended.
		LaunchApp.deliver(launch, null, navigate("Atlantis", "Nowhere", "1"), Screens.QUIET);

		// Checked with no wait: a failed lookup must leave no guidance at all, including none to
		// the earlier Markt 10.
		assertFalse(NavigationController.Instance().isRouteGuidanceActive());
	}

	/** A fleet app's MTI commands are carried out and answered with the request's id. */
	@Test
	public void mti_commandIsCarriedOutAndAnswered() throws Exception {
		startMti();
		// command broadcasts the request and then runs the app for 200 ms.
		command("{\"command\":\"Mapviewer.setCenterPoint\",\"requestId\":7,\"params\":{\"latitude\":53.5511,\"longitude\":9.9937}}");

		assertTrue(MTI.isEnabled());
		// answer waits up to 5 s for the reply carrying requestId 7; a returnCode of 0 is taken as
		// success.
		assertEquals(0, answer("MapviewerListener.setCenterPointResult", 7).getInt("returnCode"));
		// The centre point comes back in internal coordinates; assertNear converts it to WGS84.
		assertNear(53.5511, 9.9937, Mapviewer.getCenterPoint());
	}

	/** The vehicle profiles the product offers are listed to the fleet app, which picks one. */
	@Test
	public void mti_vehicleProfilesAreListedAndActivated() throws Exception {
		startMti();
		// The count, the profile at index 2 and its activation are sent in this order, each with
		// its own requestId so the answers can be told apart.
		command("{\"command\":\"VehicleProfile.getVehicleProfilesCount\",\"requestId\":2,\"params\":{}}");
		command("{\"command\":\"VehicleProfile.getVehicleProfile\",\"requestId\":3,\"params\":{\"index\":2}}");
		command("{\"command\":\"VehicleProfile.activateVehicleProfile\",\"requestId\":4,\"params\":{\"index\":2}}");

		// car, the two truck profiles and the caravan
		assertEquals(4, answer("VehicleProfileListener.getVehicleProfilesCountResult", 2).getJSONObject("params")
				.getInt("numberOfAvailableProfiles"));
		// Index 2 of the four listed profiles is the interurban truck.
		JSONObject profile = answer("VehicleProfileListener.getVehicleProfileResult", 3).getJSONObject("params");
		assertEquals("types_truck_interurban.txt", profile.getString("profileName"));
		assertEquals(VehicleType.TRUCK.getIntVal(), profile.getInt("vehicleType"));
		assertEquals(0, answer("VehicleProfileListener.activateVehicleProfileResult", 4).getInt("returnCode"));
		// Beyond the success code, the profile the app now reports as active is checked as well.
		assertEquals("types_truck_interurban.txt", VehicleProfile.getActiveProfile().getProfileName());
	}

	/** The truck's measures a fleet app sends as whole numbers (JSON writes 12000.0 as 12000) are taken. */
	@Test
	public void mti_truckMeasuresInWholeNumbersAreTaken() throws Exception {
		startMti();
		// Whole numbers such as 12000 and 4 reach the app as JSON integers, while 2.5 is a
		// fraction; both kinds must be read as measures.
		command("{\"command\":\"VehicleProfile.setExtendedVehicleAttributes\",\"requestId\":2,\"params\":{\"load\":0,"
				+ "\"totalWeightInKg\":12000,\"weightPerAxleInKg\":4000,\"totalLengthInMeters\":10,\"vehicleWidthInMeters\":2.5,"
				+ "\"vehicleHeightInMeters\":4,\"numberOfAxles\":3}}");

		assertEquals(0, answer("VehicleProfileListener.setExtendedVehicleAttributesResult", 2).getInt("returnCode"));
		// Weight and height are compared as doubles within 0.01.
		assertEquals(12000, VehicleProfile.getActiveProfile().getVehicleTotalWeight(), 0.01);
		assertEquals(4, VehicleProfile.getActiveProfile().getVehicleHeight(), 0.01);
	}

	/**
	 * The commands the app hands to the engine are answered by it: an address is geocoded and
	 * becomes the destination of the guidance the fleet app starts (answered also after refused
	 * starts of a reference route and a follow-me route); a command the engine does not
	 * know is refused; the fleet app's stop of the guidance is answered.
	 */
	@Test
	public void mti_engineCommandsAreAnswered() throws Exception {
		LaunchApp.Launch launch = startMti();
		// Gives a position in Bonn before any command, so the later guidance to the geocoded Markt
		// 1 can be calculated from it.
		Screens.gpsFix(50.7400, 7.0980, 0);
		// refused starts (a missing route file, follow-me not licensed) do not keep a later start from being answered
		command("{\"command\":\"Navigation.startReferenceRoute\",\"requestId\":9,\"params\":{\"routeFile\":\"/none/ref.nmea\","
				+ "\"doGuideThroughStartingPoint\":true}}");
		command("{\"command\":\"FollowMeRoute.startFollowGpsPath\",\"requestId\":10,\"params\":{\"nmeaFile\":\"/none/fmr.nmea\"}}");
		// Both refused starts are answered, each with its own error code, before the geocoding
		// starts.
		assertEquals(ApiError.FILE_DOES_NOT_EXIST.getIntVal(), answer("NavigationListener.startReferenceRouteResult", 9).getInt("returnCode"));
		assertEquals(ApiError.NO_LICENCE.getIntVal(), answer("FollowMeRouteListener.startFollowGpsPathResult", 10).getInt("returnCode"));
		command("{\"command\":\"Geocoder.geocodeAddress\",\"requestId\":11,\"params\":{\"country\":\"DEU\","
				+ "\"city\":\"Bonn\",\"street\":\"Markt\",\"houseNumber\":\"1\"}}");
		// The geocodeId from answer 11 is the handle that appendGeocodedDestination needs for
		// request 12.
		int geocodeId = answer("GeocoderListener.geocodeAddressResult", 11).getJSONObject("params").getInt("geocodeId");
		command("{\"command\":\"Navigation.appendGeocodedDestination\",\"requestId\":12,\"params\":{\"geocodeId\":"
				+ geocodeId + "}}");
		command("{\"command\":\"Navigation.startNavigation\",\"requestId\":13,\"params\":{}}");
		LaunchApp.follow(launch, Screens.QUIET);
		// Expected to be refused as an unknown command (checked below).
		command("{\"command\":\"Gui.showScreen\",\"requestId\":14,\"params\":{\"sScreenName\":\"map\"}}");

		assertEquals(0, answer("NavigationListener.appendGeocodedDestinationResult", 12).getInt("returnCode"));
		// Where Markt 1 in Bonn was geocoded.
		assertDestination(50.73556, 7.10197);
		assertTrue(NavigationController.Instance().isRouteGuidanceActive());
		// first waiting for the map, then started
		assertTrue(Screens.waitFor(() -> lastAnswer("NavigationListener.startNavigationResult", 13) != null
				&& lastAnswer("NavigationListener.startNavigationResult", 13).optInt("returnCode") == ApiError.OK.getIntVal(), 5000));
		assertEquals(ApiError.UNKNOWN_COMMAND.getIntVal(), answer("GuiListener.showScreenResult", 14).getInt("returnCode"));

		// its stop is answered once the guidance ended, also after a stop of a follow-me route not running
		command("{\"command\":\"FollowMeRoute.stopFollowGpsPath\",\"requestId\":15,\"params\":{}}");
		// A stop for a follow-me route that is not running comes first; the navigation stop must
		// still be answered.
		command("{\"command\":\"Navigation.stopNavigation\",\"requestId\":16,\"params\":{}}");
		LaunchApp.follow(launch, Screens.QUIET);
		// Waits for the newest answer to request 16 to carry OK, because an answer sent earlier
		// with the same id may carry another code.
		assertTrue(Screens.waitFor(() -> lastAnswer("NavigationListener.stopNavigationResult", 16) != null
				&& lastAnswer("NavigationListener.stopNavigationResult", 16).optInt("returnCode") == ApiError.OK.getIntVal(), 5000));
	}

	/** The app started with a licence, another app listening for its MTI answers, MTI on. */
	private LaunchApp.Launch startMti() throws Exception {
		ShadowLicence.setLicence("Truck");
		LaunchApp.Launch launch = Starts.launch(null);
		// Every broadcast on the listener action is parsed from its json extra into answers.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					answers.add(new JSONObject(intent.getStringExtra("json")));
				} catch (Exception e) {
					// An answer that is not valid JSON fails the test from inside the receiver.
					throw new AssertionError(e);
				}
			}
		}, new IntentFilter("de.velravik.MTI.listener"));
		// Api.init is what turns MTI on (MTI.isEnabled is asserted later); it uses requestId 1, so
		// the tests start their own ids from 2.
		command("{\"command\":\"Api.init\",\"requestId\":1,\"params\":{}}");
		return launch;
	}

	/** The last answer of the command to the request, waited for. */
	private JSONObject answer(String command, int requestId) throws Exception {
		// The result of waitFor is ignored; the null check below fails instead, with a message
		// listing every answer received.
		Screens.waitFor(() -> lastAnswer(command, requestId) != null, 5000);
		JSONObject answer = lastAnswer(command, requestId);
		if (answer == null)
			throw new AssertionError("no " + command + " to " + requestId + " in " + answers);
		return answer;
	}

	/**
	 * Searches newest first. optString and optInt skip answers that lack a field instead of
	 * throwing; a missing requestId reads as 0, which no request here uses.
	 */
	private JSONObject lastAnswer(String command, int requestId) {
		for (int i = answers.size() - 1; i >= 0; i--)
			if (answers.get(i).optString("command").equals(command) && answers.get(i).optInt("requestId") == requestId)
				return answers.get(i);
		return null;
	}

	/** The app runs, with a GPS fix, when another app's intent reaches it. */
	private static LaunchApp.Launch otherAppStarts(Intent intent) throws Exception {
		ShadowLicence.setLicence("Truck");
		LaunchApp.Launch launch = Starts.launch(null);
		Screens.gpsFix(53.5, 9.9, 0);
		return LaunchApp.deliver(launch, null, intent, Screens.QUIET);
	}

	/** A fleet app's NAVIGATE action to an address. */
	private static Intent navigate(String city, String street, String houseNo) {
		// The house number goes under the lowercase key housenumber; callingApp marks the sender
		// as a calling app.
		return new Intent("de.velravik.maptrip.navi.action.NAVIGATE").putExtra("city", city).putExtra("street", street)
				.putExtra("housenumber", houseNo).putExtra("callingApp", "com.example.fleet");
	}

	private void command(String json) {
		app.sendBroadcast(new Intent("de.velravik.MTI.command").putExtra("json", json));
		// The 200 ms let the app receive and handle the broadcast before the test goes on.
		Screens.run(200);
	}

	private static void assertDestination(double latitude, double longitude) {
		// A destination x coordinate of 0 means none has been set yet, so the wait ends on the
		// first destination the app sets.
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().getLastDestination().getXCoord() != 0, 5000));
		assertNear(latitude, longitude, NavigationController.Instance().getLastDestination());
	}

	private static void assertNear(double latitude, double longitude, Position internal) {
		assertNotNull(internal);
		Position wgs84 = Projection.internalCoordinatesToWGS84(internal);
		// 1e-6 degrees is about 0.1 m of latitude.
		assertEquals(latitude, wgs84.getLatitude(), 1e-6);
		assertEquals(longitude, wgs84.getLongitude(), 1e-6);
	}
}
