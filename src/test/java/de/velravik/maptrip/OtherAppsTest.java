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
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Projection;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.mti.MTI;
import de.velravik.settings.AppSettingsManager;
import de.velravik.stubs.ShadowLicence;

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

	private final Application app = RuntimeEnvironment.getApplication();

	/** J28: a geo: link's position becomes the destination of the guidance started. */
	@Test
	public void geoLink_itsPositionIsTheGuidancesDestination() throws Exception {
		otherAppStarts(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:53.5511,9.9937")));

		assertDestination(53.5511, 9.9937);
	}

	/** J28: another app's NAVIGATE action with coordinates starts the guidance as a calling app. */
	@Test
	public void navigateAction_itsCoordinatesAreTheGuidancesDestination() throws Exception {
		otherAppStarts(new Intent("de.velravik.maptrip.navi.action.NAVIGATE").putExtra("xcoord", "10.0125")
				.putExtra("ycoord", "53.5488").putExtra("callingApp", "com.example.fleet"));

		assertDestination(53.5488, 10.0125);
		assertTrue(AppSettingsManager.Instance().isCallingApp());
	}

	/**
	 * J28: a calling app's address is looked up on the device's map data and becomes the
	 * destination; an address not found there is no destination, not even the one before.
	 */
	@Test
	public void navigateAction_itsAddressIsLookedUp_anAddressNotFoundIsNone() throws Exception {
		LaunchApp.Launch launch = otherAppStarts(navigate("Bonn", "Markt", "10"));
		assertDestination(50.73489, 7.10280);
		Screens.gpsFix(50.73489, 7.10280, 0); // arrived
		assertTrue(Screens.waitFor(() -> !NavigationController.Instance().isRouteGuidanceActive(), 5000));
		Screens.gpsFix(53.5, 9.9, 0); // and went on

		LaunchApp.deliver(launch, null, navigate("Atlantis", "Nowhere", "1"), Screens.QUIET);

		assertFalse(NavigationController.Instance().isRouteGuidanceActive());
	}

	/** J29: a fleet app's MTI commands are carried out and answered with the request's id. */
	@Test
	public void mti_commandIsCarriedOutAndAnswered() throws Exception {
		ShadowLicence.setLicence("Truck");
		Starts.launch(null);
		final List<JSONObject> answers = new ArrayList<JSONObject>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					answers.add(new JSONObject(intent.getStringExtra("json")));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}, new IntentFilter("de.velravik.MTI.listener"));

		command("{\"command\":\"Api.init\",\"requestId\":1,\"params\":{}}");
		command("{\"command\":\"Mapviewer.setCenterPoint\",\"requestId\":7,\"params\":{\"latitude\":53.5511,\"longitude\":9.9937}}");

		assertTrue(MTI.isEnabled());
		JSONObject answer = answers.get(answers.size() - 1);
		assertEquals("MapviewerListener.setCenterPointResult", answer.getString("command"));
		assertEquals(7, answer.getInt("requestId"));
		assertEquals(0, answer.getInt("returnCode"));
		assertNear(53.5511, 9.9937, Mapviewer.getCenterPoint());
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
		return new Intent("de.velravik.maptrip.navi.action.NAVIGATE").putExtra("city", city).putExtra("street", street)
				.putExtra("housenumber", houseNo).putExtra("callingApp", "com.example.fleet");
	}

	private void command(String json) {
		app.sendBroadcast(new Intent("de.velravik.MTI.command").putExtra("json", json));
		Screens.run(200);
	}

	private static void assertDestination(double latitude, double longitude) {
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().getLastDestination().getXCoord() != 0, 5000));
		assertNear(latitude, longitude, NavigationController.Instance().getLastDestination());
	}

	private static void assertNear(double latitude, double longitude, Position internal) {
		assertNotNull(internal);
		Position wgs84 = Projection.internalCoordinatesToWGS84(internal);
		assertEquals(latitude, wgs84.getLatitude(), 1e-6);
		assertEquals(longitude, wgs84.getLongitude(), 1e-6);
	}
}
