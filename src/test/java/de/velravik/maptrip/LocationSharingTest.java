/*
 * Runs one sharing scenario end to end against a local sharing server, which is started before
 * each test. The app is launched to its map with developer options switched on, and a destination
 * is handed to the map through a new intent. The quick menu then creates a ticket, extends it and
 * expires it. Each check reads either what the server recorded (tickets, their properties, invites
 * and posted locations) or the intents Robolectric captured, so the server must exist before the
 * menu is used. The teardown hands over to Starts.end.
 */
package de.velravik.maptrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;

import com.briroto.android.controls.GTimePickerFragment;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.external.briroto.BrirotoHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.map.quickmenu.QuickMenuEnum;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.servers.BrirotoServer;
import de.velravik.stubs.ShadowLicence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sharing the trip through a location-sharing ticket, from the menu ("More", then the sharing
 * sub-menu), against the sharing server on this machine (settings server_briroto and
 * briroto_api_key). The drive is on Adenauerallee in Bonn, a road of the engine stand-in's map.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {

	/**
	 * Plain latitude and longitude in degrees; Screens.internal converts them before they reach
	 * the app.
	 */
	private static final double START_LAT = 50.73220, START_LON = 7.10480;
	private static final double DEST_LAT = 50.72850, DEST_LON = 7.10880;

	/**
	 * Built in startServer before every test; the test reads its tickets map directly, and each
	 * ticket's fields change as the app calls the server.
	 */
	private BrirotoServer server;

	@Before
	public void startServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The API key and base URL come from the same string resources the class comment names as
		// the app's settings, so the app's requests reach this server.
		server = new BrirotoServer(app.getString(R.string.briroto_api_key)).start(app.getString(R.string.server_briroto));
	}

	@After
	public void stopServer() {
		Starts.end();
	}

	@Test
	public void shareTheTrip_createsATicketToTheDestinationSharesItsLinkAndPostsThePosition() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the sharing menu is a developer option, which the user has turned on
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		// The map must be running before the first GPS fix and the intent below.
		ActivityController<CompanionActivity> map = startMap();
		Screens.gpsFix(START_LAT, START_LON, 0);
		Waypoint destination = new Waypoint();
		destination.setPosition(Screens.internal(DEST_LAT, DEST_LON));
		destination.setName("Bundeshaus");
		// the user picks the destination once the map has settled (an earlier one can be lost
		// while the map view is still starting)
		Screens.run(3000);
		// Pausing, delivering the intent and resuming is how an already running activity receives
		// a new intent; the waypoint extra carries the destination.
		map.pause().newIntent(new Intent(map.get(), CompanionActivity.class).putExtra("waypoint", destination)).resume();
		assertTrue(Screens.waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 15000));

		MenuActivity menu = openMenu(map);
		GridView more = moreMenu(menu);
		tap(more, QuickMenuEnum.MI_BRIROTO);
		tap(more, QuickMenuEnum.MI_BRIROTO_SEND);
		// The picker is found by its fragment tag. Clicking the first Button in its view accepts
		// the default duration, which is checked below as one hour.
		GTimePickerFragment picker = (GTimePickerFragment) menu.getSupportFragmentManager().findFragmentByTag("time_picker");
		Screens.views(picker.getView(), Button.class).get(0).performClick();
		// A one-element array lets the lambda store the captured intent, because a local captured
		// by a lambda must be effectively final.
		Intent[] chooser = new Intent[1];
		// getNextStartedActivity removes the intent from the queue as it reads it, so it is kept
		// here for the checks below.
		assertTrue(Screens.waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));

		// the server has the ticket: an hour (the picker's default) to the destination
		assertEquals(1, server.tickets.size());
		BrirotoServer.Ticket ticket = server.tickets.values().iterator().next();
		// 60 * 60 * 1000 = 3,600,000 ms, exactly one hour between the ticket's start and end.
		assertEquals(60 * 60 * 1000L, ticket.end - ticket.start);
		JSONObject place = (JSONObject) ticket.property("destination");
		assertNotNull(place);
		assertEquals("Bundeshaus", place.getString("name"));
		assertEquals(DEST_LAT, place.getDouble("lat"), 1e-5);
		assertEquals(DEST_LON, place.getDouble("lng"), 1e-5);
		// its link goes out through Android's share chooser
		assertEquals(1, ticket.invites.size());
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		// The chooser intent wraps the actual ACTION_SEND intent under EXTRA_INTENT.
		Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the message resource followed directly by the invite's URL, with no
		// separator between them.
		assertEquals(app.getString(R.string.briroto_send_message) + ticket.invites.get(0).getString("url"),
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(BrirotoHelper.getInstance().isBrirotoActive());

		// the position while driving reaches the ticket
		Screens.gpsFix(50.73000, 7.10700, 30);
		assertTrue(Screens.waitFor(() -> !ticket.locations.isEmpty(), 20000));
		// Only the newest posted location is checked; index 1 holds the latitude and index 2 the
		// longitude.
		double[] last = ticket.locations.get(ticket.locations.size() - 1);
		assertEquals(50.73000, last[1], 1e-5);
		assertEquals(7.10700, last[2], 1e-5);

		// the sharing menu now gives the trip 15 minutes more, then ends it
		long end = ticket.end;
		more = moreMenu(openMenu(map));
		tap(more, QuickMenuEnum.MI_BRIROTO);
		tap(more, QuickMenuEnum.MI_BRIROTO_PLUS15MIN);
		assertTrue(Screens.waitFor(() -> ticket.end > end, 10000));
		// 15 * 60 * 1000 = 900,000 ms added to the old end, with one minute of tolerance.
		assertEquals(end + 15 * 60 * 1000L, ticket.end, 60 * 1000L);
		// The menu is opened again before each action instead of reusing the grid from the
		// previous one.
		more = moreMenu(openMenu(map));
		tap(more, QuickMenuEnum.MI_BRIROTO);
		tap(more, QuickMenuEnum.MI_BRIROTO_EXPIRE);
		// Expiring counts as done once the ticket's end is no later than the current clock.
		assertTrue(Screens.waitFor(() -> ticket.end <= System.currentTimeMillis(), 10000));
	}

	/** The map's menu, opened as the user does. */
	private static MenuActivity openMenu(ActivityController<CompanionActivity> map) throws Exception {
		map.get().openMenu();
		// openMenu on the activity starts MenuActivity, which Screens.follow then returns.
		return Screens.follow(MenuActivity.class);
	}

	/** The menu's "More" page, shown. */
	private static GridView moreMenu(MenuActivity menu) {
		ViewPager pager = (ViewPager) menu.findViewById(R.id.menu_pager);
		// Page index 1 of the menu pager is the "More" page; the short run lets the pager settle.
		pager.setCurrentItem(1);
		Screens.run(100);
		// instantiateItem at position 1 yields that page's fragment, whose view holds the grid.
		return (GridView) ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView().findViewById(R.id.gridview);
	}

	/** Starts the app past the licence check to its map screen and closes the dispatcher as a user would. */
	private static ActivityController<CompanionActivity> startMap() throws Exception {
		ApiHelper.reset(true);
		// Clearing the static MTI instance through reflection makes the app build a new one
		// instead of reusing one from an earlier test in the same JVM.
		ReflectionHelpers.setStaticField(MTI.class, "instance", null);
		ShadowLicence.setLicence("Truck");
		ActivityController<CompanionActivity> map = Screens.mapOf(LaunchApp.launch(null, Screens.QUIET));
		Screens.driveFreely();
		return map;
	}

	/** Taps an entry of a quick menu grid, as the user would. */
	private static void tap(GridView grid, QuickMenuEnum entry) {
		// Screens.tap returns false when the grid has no item with that id, and the message then
		// names the entry.
		assertTrue("no menu entry " + entry, Screens.tap(grid, entry.getId()));
	}
}
