/*
 * Drives the app's server-backed screens end to end under Robolectric, each test mounting its own
 * server replacements at the addresses in the app's string resources before starting the app.
 * Screens and Starts do the starting, clicking and waiting, and the After method ends whatever the
 * tests started. The map-download tests share helpers that build one published data set and walk
 * the first start of the store product through licence, trial, storage choice and country list.
 * The order matters: each server must be published before the start that queries it, because the
 * start makes its first request right away.
 */
package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.dialogTexts;
import static de.velravik.maptrip.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.extension.DataSetCountry;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.download.InfoMessageChecker;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.DataServer;
import de.velravik.servers.InfoMessageServer;
import de.velravik.servers.LocalServer;
import de.velravik.servers.OlrRouteServer;
import de.velravik.servers.RankingServer;
import de.velravik.servers.UgcServer;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.stubs.ShadowLicence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs of the map screen that talk to the app's servers (replacements on this machine, at the
 * addresses of the app's server settings): the info message, disclaimer and intro tour at start;
 * the driver ranking; the company account; the route server; the map download.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {

	/**
	 * The Robolectric application shared by every test; its string resources give the server
	 * addresses the replacements are mounted at, so app and test always agree on them.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * JUnit runs this after every test, including a failed one, so Starts.end is the one teardown
	 * between tests.
	 */
	@After
	public void stopServers() {
		Starts.end();
	}

	/**
	 * The server's info message, the navigation advice and the intro tour greet a first start;
	 * a message is shown once, a new one again, one for a newer app not.
	 */
	@Test
	public void start_showsInfoMessageDisclaimerAndIntroTour() throws Exception {
		// The message must be published before the start, because the start's own check is the
		// first of the requests counted below.
		InfoMessageServer info = new InfoMessageServer().mountAt(app.getString(R.string.server_infomessage));
		info.publish("7", "9.0", "Map server maintenance tonight");

		CompanionActivity map = Screens.startLicensed("Truck");

		assertTrue(waitFor(() -> dialogTexts().contains("Map server maintenance tonight"), 5000));
		// The stored version is what later checks compare against to decide whether a message is
		// new.
		assertEquals("7", AppSettingsManager.Instance().getInfoMessageVersion());
		assertTrue(dialogTexts().contains(map.getString(R.string.navigationadvice_title)));
		assertNotNull(map.getSupportFragmentManager().findFragmentByTag("tour"));
		assertTrue(AppSettingsManager.Instance().isShowIntroTour());

		// Baseline count of shown dialogs, so a repeated check of the same version can be shown to
		// add none.
		int shown = ShadowDialog.getShownDialogs().size();
		new InfoMessageChecker(app.getString(R.string.server_infomessage), map).update();
		// Absence of a dialog can't be waited for, so the test waits until the second request has
		// been answered and then runs 500 ms more before counting.
		assertTrue(waitFor(() -> info.requests.size() == 2, 5000));
		Screens.run(500);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// A higher version with the same app version counts as new and is shown again.
		info.publish("8", "9.0", "New speed cameras around Bonn");
		new InfoMessageChecker(app.getString(R.string.server_infomessage), map).update();
		assertTrue(waitFor(() -> dialogTexts().contains("New speed cameras around Bonn"), 5000));
		// Version 9 requires app version 42.0, which this app is below; the fourth request proves
		// the check ran, yet no dialog may appear.
		info.publish("9", "42.0", "Only for app 42");
		new InfoMessageChecker(app.getString(R.string.server_infomessage), map).update();
		assertTrue(waitFor(() -> info.requests.size() == 4, 5000));
		Screens.run(500);
		assertFalse(dialogTexts().contains("Only for app 42"));
	}

	/**
	 * A new driver registers on the ranking screen (More menu, with the developer options
	 * on), his driving and the minutes the app is active are reported in the background, and the
	 * board ranks him with the others.
	 */
	@Test
	public void ranking_registerDriveAndSeeTheBoard() throws Exception {
		RankingServer server = new RankingServer().mountAt(app.getString(R.string.server_ranking));
		// Seeds a second driver so the board has someone to show before bob's results exist.
		server.addDriver("anna", "secret", "DISTANCE", 5000);
		// commit writes synchronously, so the developer option is on before the start below reads
		// the preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DEVOPTIONS", true).commit();
		CompanionActivity map = Screens.startLicensed("Truck");

		RankingBoardActivity ranking = Screens.start(new Intent(map, RankingBoardActivity.class));
		// Switches the ranking screen to its registration form; the fields filled next belong to
		// that form.
		ranking.findViewById(R.id.do_register).performClick();
		((TextView) ranking.findViewById(R.id.username_register)).setText("bob");
		((TextView) ranking.findViewById(R.id.password_1)).setText("pw");
		((TextView) ranking.findViewById(R.id.password_2)).setText("pw");
		((TextView) ranking.findViewById(R.id.email)).setText("bob@example.org");
		ranking.findViewById(R.id.button_register).performClick();
		// A successful registration lists the new user name in the result container.
		assertTrue(waitFor(() -> Screens.texts(ranking.findViewById(R.id.result_container)).contains("bob"), 5000));
		ranking.findViewById(R.id.button_result_ok).performClick();
		assertTrue(waitFor(() -> Screens.texts(ranking.findViewById(R.id.ranking_container)).contains("anna"), 5000));

		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK)); // a minute of the app active
		// about 300 m northwards at 50 km/h; fixes closer than 0.7 s are not counted
		for (int i = 0; i < 4; i++) {
			// Each step of 0.0009 degrees of latitude is about 100 m, so four fixes make three
			// gaps, about 300 m, which clears the 250 m the server total must exceed.
			Screens.gpsFix(50.0 + i * 0.0009, 8.0, 50);
			// 750 ms between fixes stays above the 0.7 s threshold; closer fixes would be dropped
			// and the distance would fall short.
			Thread.sleep(750);
		}
		// 10 * 60 * 1000 is 600,000 ms, ten minutes; after this the reported totals are expected
		// at the server.
		Screens.run(10 * 60 * 1000);
		assertTrue(waitFor(() -> server.total("bob", "DISTANCE") > 250, 5000));
		// One TIME_TICK broadcast must add exactly one minute; the delta of 0 makes the double
		// comparison exact.
		assertEquals(1, server.total("bob", "MAPTRIP_ACTIVE_TIME"), 0); // counted once, though the map was paused and resumed
		ranking.findViewById(R.id.ranking_tab_board).performClick();
		assertTrue(waitFor(() -> Screens.texts(ranking.findViewById(R.id.ranking_container)).contains("bob"), 5000));
	}

	/**
	 * A driver logs in to his company account in the settings; from the next start of the
	 * map he gets the company's banner, its licence and its POIs, and his device takes one of the
	 * company's licences.
	 */
	@Test
	public void companyAccount_bannerLicenceAndPois() throws Exception {
		// The same image bytes serve as both the company banner and the car icon below.
		byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
				Base64.DEFAULT);
		UgcServer ugc = new UgcServer().mountAt(app.getString(R.string.server_ugc));
		// The company gets id 42, which the account added below refers to; a device that logs in
		// is recorded in company.devices.
		UgcServer.Company company = ugc.addCompany("42", "Spedition Muster", "2030-12-31", "DEU", 5);
		company.files.put("banner/banner.png", png);
		company.files.put("car_icon/car.png", png);
		// Semicolon-separated lines: the C line defines the category UGC_Depot, and the P line
		// adds one POI to it with street, number, postcode, town, latitude and longitude.
		company.files.put("pois.txt", "C;UGC_Depot;Depots\nP;UGC_Depot;Depot Nord;Adenauerallee;1;53113;Bonn;50.73;7.106\n"
				.getBytes("UTF-8"));
		ugc.addAccount("fahrer@muster.de", "geheim", "42");
		// Opens the general settings page of a licensed start and clicks the UGCLOGIN preference,
		// which opens the login dialog read next.
		Screens.clickPreference(Screens.settingsPage(Screens.startLicensed("Truck"), "pref_general"), "UGCLOGIN");
		Dialog login = ShadowDialog.getLatestDialog();
		((TextView) login.findViewById(R.id.ugc_username)).setText("fahrer@muster.de");
		((TextView) login.findViewById(R.id.ugc_password)).setText("geheim");
		login.findViewById(R.id.positive_button).performClick();
		// Business-customer status is set only after the server accepted the login, so this waits
		// for that answer.
		assertTrue(waitFor(() -> AppSettingsManager.Instance().getUgcLoginIsBusinessCustomer(), 5000));

		// A second start: the company's banner, licence and POIs are applied at a start after the
		// login, not in the session where it happened.
		CompanionActivity map = (CompanionActivity) Starts.launch(null).lastScreen();

		ImageView banner = (ImageView) map.findViewById(R.id.calling_app_logo);
		// behind the dispatcher of this start (not the first)
		assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null, 5000));
		assertTrue(LicenseManager.Instance().isFullLicense());
		// Exactly one of the company's licences is taken, by this device.
		assertEquals(1, company.devices.size());
		// The category from pois.txt is registered once the company POIs are loaded.
		assertNotNull(PoiCategoryHelper.getPoiCategory(PoiType.MAR_UGC));
	}

	/** The login of an account the company has not registered is refused and forgotten. */
	@Test
	public void companyAccount_unregisteredLoginIsRefused() throws Exception {
		UgcServer ugc = new UgcServer().mountAt(app.getString(R.string.server_ugc));
		// The company exists, but no account is added for it, so the stored credentials match
		// nothing on the server.
		UgcServer.Company company = ugc.addCompany("42", "Spedition Muster", "2030-12-31", "DEU", 5);
		// Credentials are written straight into the preferences, so the start logs in without the
		// settings dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UGCUSERNAME", "fahrer@muster.de")
				.putString("UGCPASSWORD", "geheim").commit();

		Screens.startLicensed("Truck");

		// A refused login clears the stored user name; an empty name is the sign the refusal was
		// handled.
		assertTrue(waitFor(() -> AppSettingsManager.Instance().getUgcLoginUserName().isEmpty(), 5000));
		// The first request proves the start did send the stored name to the server rather than
		// skipping the login.
		assertEquals("fahrer@muster.de", ugc.requests.get(0).param("email"));
		// A refused login must not take a company licence.
		assertTrue(company.devices.isEmpty());
	}

	/**
	 * A map folder configured for a dispatcher's route server: a route the server announces over
	 * its WebSocket is downloaded into the route folder (also for a user without saved routes,
	 * who has none yet), the server is told so, and Start drives it.
	 */
	@Test
	public void routeServer_announcedRouteIsLoadedAndStarted() throws Exception {
		// The empty esri.cfg in the map folder's appconfig directory is what configures the app
		// for the route server; only its presence is needed, so no content is written.
		File config = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/"
				+ SystemManager.getMaptripDir() + "/appconfig/esri.cfg");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), new byte[0]);
		// The WebSocket server records connected apps in apps and the app's acknowledgements in
		// answers.
		OlrRouteServer server = new OlrRouteServer().start(app.getString(R.string.server_websocket), OlrRouteServer.FILES);
		Screens.startLicensed("Truck", "OPENLR");
		// A fix at speed 0 gives the app a position, so a route announced later has a start point.
		Screens.gpsFix(50.7322, 7.1048, 0);
		// Publishing before the app connects would be lost, so the test waits for the connection
		// first.
		assertTrue(waitFor(() -> !server.apps.isEmpty(), 10000)); // the app is connected

		// a line location from (50.7300, 7.1000) to (50.7260, 7.1110), OpenLR's binary format
		server.publish(Base64.decode("CwUMhCQTHRscEARM/nAbHA==", Base64.DEFAULT));

		assertTrue(waitFor(() -> !server.answers.isEmpty(), 10000));
		// A single true answer: the route was downloaded and the server told so exactly once.
		assertEquals(Arrays.asList(true), server.answers);
		Dialog received = ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts().contains(app.getString(R.string.map_ws_received)));
		// Clicks the dialog's start text; clickText returns false when no such text is found.
		assertTrue(Screens.clickText(received.getWindow().getDecorView(), app.getString(R.string.map_ws_start)));
		assertTrue(waitFor(() -> NavigationController.Instance().isRouteGuidanceActive(), 5000));
		// Guidance runs on the route calculated from the announced OpenLR location, not on one
		// entered in the app.
		assertTrue(NavigationController.Instance().isOpenLrCalculated());
	}

	/**
	 * At the first start of the store product the user chooses to download the map data;
	 * of the data server's countries (those of his product) he picks Germany, and the common data
	 * and Germany's are downloaded and installed before the map starts.
	 */
	@Test
	public void mapDownload_chosenCountryIsInstalled() throws Exception {
		DataServer server = new DataServer().mountAt("http://localhost/dataserver");
		// Publishes the data set as number 3; the update tests later publish number 4 to mark a
		// newer release.
		server.dataSet("full_TomTom_Countrywise_EUROPE").publish(3, mapFiles());

		LaunchApp.Launch launch = download("deu");

		File root = new File(SystemManager.Instance().getExtractDir(false));
		// Austria was published but not chosen, so its routing file must not be installed.
		assertFalse(new File(root, "data/mapset/data/routing_geocoder/aut/RtgAndNvc.iwmono").exists());
		// The installed properties file carries the release string of mapFiles.
		assertTrue(new String(Files.readAllBytes(new File(root, "data/mapset/mapset.properties").toPath()), "UTF-8")
				.contains("MAP_RELEASE=2025.03"));
		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
	}

	/**
	 * Germany is installed when the data server publishes a newer release of it (the release
	 * in a file of the same size); in the settings "Update map now" offers Germany again, with the
	 * size of what changed, and its newer files are installed: the map's release follows.
	 */
	@Test
	public void mapUpdate_newerReleaseIsInstalled() throws Exception {
		DataServer server = new DataServer().mountAt("http://localhost/dataserver");
		server.dataSet("full_TomTom_Countrywise_EUROPE").publish(3, mapFiles());
		LaunchApp.Launch launch = download("deu");
		Map<String, byte[]> newer = new LinkedHashMap<String, byte[]>();
		// This properties content is the same length as the one in mapFiles, so the size of what
		// changed comes from the map file alone.
		newer.put("/data/mapset/mapset.properties", "MAP_PROVIDER=TomTom\nMAP_COUNTRY_GROUP=EUR\nMAP_RELEASE=2025.09\n".getBytes("UTF-8"));
		// 2 << 20 is 2,097,152 bytes, 2 MiB, against the 60,000 bytes of the first release; the 2
		// passed to the expected text below matches it.
		newer.put("/data/mapset/data/maps/deu/map.iwmap", new byte[2 << 20]);
		server.dataSet("full_TomTom_Countrywise_EUROPE").publish(4, newer);

		Screens.clickPreference(Screens.settingsPage(launch.lastScreen(), "pref_update"), "MAPUPDATENOW");
		LaunchApp.follow(launch, Screens.QUIET);
		chooseCountry(launch, "deu");
		// dialogTexts() as the assertion message shows the actual dialog texts when the expected
		// one is missing.
		assertTrue(dialogTexts(), dialogTexts().contains(app.getString(R.string.mapdownload_downloadinfo_message, 2)));
		Starts.press(launch, R.id.positive_button); // download the size shown

		File root = new File(SystemManager.Instance().getExtractDir(false));
		// Only the new length proves the newer file replaced the old one, since the path already
		// existed.
		assertTrue(waitFor(() -> new File(root, "data/mapset/data/maps/deu/map.iwmap").length() == 2 << 20, 10000));
		LaunchApp.follow(launch, Screens.QUIET);
		Starts.press(launch, R.id.button_ok); // the start again: trial period; the map closed before starts it again
		Starts.press(launch, R.id.button_ok); // trial period, then the map
		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
		// The engine reports the new release, not just the file on disk.
		assertEquals("2025.09", Api.getSystemAttribute(SystemAttribute.MAP_RELEASE));
		// A later start must not download again or replace the updated files.
		Starts.launch("MAPTRIP_STORE"); // a later start leaves the map installed as it is
		assertTrue(new String(Files.readAllBytes(new File(root, "data/mapset/mapset.properties").toPath()), "UTF-8")
				.contains("MAP_RELEASE=2025.09"));
	}

	/**
	 * Germany and Austria are installed; in "Update map now" the user unticks Austria, is
	 * told that old map data will be deleted, and Austria's data is deleted, Germany's kept.
	 */
	@Test
	public void mapUpdate_untickedCountryIsDeleted() throws Exception {
		DataServer server = new DataServer().mountAt("http://localhost/dataserver");
		server.dataSet("full_TomTom_Countrywise_EUROPE").publish(3, mapFiles());
		// Installs both countries, so the checkbox for Austria starts out ticked.
		LaunchApp.Launch launch = download("deu", "aut");

		Screens.clickPreference(Screens.settingsPage(launch.lastScreen(), "pref_update"), "MAPUPDATENOW");
		LaunchApp.follow(launch, Screens.QUIET);
		// Clicking the already ticked checkbox unticks it; with nothing new to download, only a
		// deletion remains.
		chooseCountry(launch, "aut"); // unticks Austria
		assertTrue(dialogTexts(), dialogTexts().contains(app.getString(R.string.mapdownload_downloadinfo_only_delete_message)));
		Starts.press(launch, R.id.positive_button);

		File root = new File(SystemManager.Instance().getExtractDir(false));
		assertTrue(waitFor(() -> !new File(root, "data/mapset/data/routing_geocoder/aut/RtgAndNvc.iwmono").exists(), 10000));
		// Germany's routing file remains after the deletion.
		assertTrue(new File(root, "data/mapset/data/routing_geocoder/deu/RtgAndNvc.iwmono").isFile());
	}

	/**
	 * At the first start the user declines the download of Germany's map; the start goes on
	 * to the map in online mode, with the data the app ships (the country list deleted the folder).
	 */
	@Test
	public void mapDownload_declined_startsTheOnlineMap() throws Exception {
		DataServer server = new DataServer().mountAt("http://localhost/dataserver");
		server.dataSet("full_TomTom_Countrywise_EUROPE").publish(3, mapFiles());
		// Stops at the size confirmation of the download, so this test can answer No.
		LaunchApp.Launch launch = chooseToDownload("deu");
		Starts.press(launch, R.id.negative_button); // "No" to the size shown
		Starts.press(launch, R.id.button_ok); // the start again: trial period, then the map
		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
		// Not onboard means the map runs in online mode with the data the app ships.
		assertFalse(AppSettingsManager.Instance().isMapModeOnboard());
	}

	/**
	 * At the first start the user chooses to download the map while the data server can't be
	 * reached (no server on this machine answers); the download screen tells him there is no
	 * network, and its OK ends the app over the start screen.
	 */
	@Test
	public void mapDownload_dataServerUnreachable_showsNoNetworkAndExits() throws Exception {
		// No DataServer is mounted here, and stopAll then stops whatever server was running, so
		// the download request gets no answer.
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button); // licence agreement
		Starts.press(launch, R.id.button_ok); // trial period
		// Stopped only now, after the licence and trial screens, so that only the data download
		// meets the missing network.
		LocalServer.stopAll(); // offline
		Starts.press(launch, R.id.positive_button); // download the map now
		Starts.press(launch, R.id.negative_button); // on the internal storage
		assertEquals(DataDownloadActivity.class, launch.lastScreen().getClass());
		assertTrue(dialogTexts(), dialogTexts().contains(app.getString(R.string.network_message)));

		// OK, without following the start screen on: it ends the process (System.exit)
		ShadowDialog.getLatestDialog().findViewById(R.id.neutral_button).performClick();
		// Idling the main looper runs the work the click posted, which starts the next activity.
		shadowOf(Looper.getMainLooper()).idle();
		// The start screen is relaunched with map_download_abort; the process exit itself is not
		// followed.
		Intent start = shadowOf(app).getNextStartedActivity();
		assertNotNull(start);
		assertEquals(MaptripApplication.getStartActivity().getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("map_download_abort", false));
	}

	/** The store's data set: the engine stand-in's map data, release 2025.03, and three countries. */
	private static Map<String, byte[]> mapFiles() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		Path mapData = Paths.get("stubs/mapdata/maptrip");
		// try-with-resources closes the directory stream that Files.walk keeps open.
		try (Stream<Path> walk = Files.walk(mapData.resolve("data"))) {
			for (Path file : (Iterable<Path>) walk::iterator)
				if (Files.isRegularFile(file))
					files.put("/" + mapData.relativize(file), Files.readAllBytes(file));
		}
		// Put after the walk, so it replaces any properties file found there and fixes the release
		// read by the tests.
		files.put("/data/mapset/mapset.properties", "MAP_PROVIDER=TomTom\nMAP_COUNTRY_GROUP=EUR\nMAP_RELEASE=2025.03\n".getBytes("UTF-8"));
		// France is published too, but the country list offers only the product's two, which
		// chooseCountry asserts.
		for (String country : new String[] { "deu", "aut", "fra" }) {
			// Each country adds 40,000 routing bytes and 60,000 map bytes, 100,000 bytes per
			// country.
			files.put("/data/mapset/data/routing_geocoder/" + country + "/RtgAndNvc.iwmono", new byte[40000]);
			files.put("/data/mapset/data/maps/" + country + "/map.iwmap", new byte[60000]);
		}
		return files;
	}

	/** The first start of the store product, up to the countries (ISO3) chosen for the download. */
	private static LaunchApp.Launch chooseToDownload(String... countries) throws Exception {
		// A licence is set first, so the start runs through the agreement and trial screens to the
		// download offer.
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button); // licence agreement
		Starts.press(launch, R.id.button_ok); // trial period
		Starts.press(launch, R.id.positive_button); // download the map now
		Starts.press(launch, R.id.negative_button); // on the internal storage
		// Leaves the launch at the size confirmation, so callers decide whether to accept.
		chooseCountry(launch, countries);
		return launch;
	}

	/**
	 * The first start of the store product, choosing to download the countries' maps (ISO3), until
	 * the map screen.
	 */
	private static LaunchApp.Launch download(String... countries) throws Exception {
		LaunchApp.Launch launch = chooseToDownload(countries);
		// Accepting the shown size starts the download.
		Starts.press(launch, R.id.positive_button); // download the size shown

		File root = new File(SystemManager.Instance().getExtractDir(false));
		// Every caller includes deu, so its routing file appearing marks the download as
		// installed.
		assertTrue(waitFor(() -> new File(root, "data/mapset/data/routing_geocoder/deu/RtgAndNvc.iwmono").isFile(), 10000));
		LaunchApp.follow(launch, Screens.QUIET);
		// After installation the app starts again and passes the trial screen to the map.
		Starts.press(launch, R.id.button_ok); // the start again: trial period, then the map
		return launch;
	}

	/** Ticks (or unticks) countries (ISO3) in the country list of the map download, of the product's countries, and confirms. */
	private static void chooseCountry(LaunchApp.Launch launch, String... chosen) {
		DataDownloadActivity download = (DataDownloadActivity) launch.lastScreen();
		// The country list dialog is added asynchronously, so the test waits for its fragment by
		// tag before reading it.
		assertTrue(waitFor(() -> download.getSupportFragmentManager().findFragmentByTag("datasetlistdialog") != null, 5000));
		DialogFragment countries = (DialogFragment) download.getSupportFragmentManager().findFragmentByTag("datasetlistdialog");
		ListView list = (ListView) countries.getDialog().findViewById(R.id.dataset_list);
		// The data set has three countries, but only the product's two are listed.
		assertEquals(2, list.getAdapter().getCount()); // the product's: Germany and Austria
		// Rows are matched by index between the laid-out children and the adapter items; a click
		// toggles, so it ticks an unticked country and unticks a ticked one.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Arrays.asList(chosen).contains(((DataSetCountry) list.getAdapter().getItem(i)).country))
				((CheckBox) list.getChildAt(i).findViewById(R.id.checkbox)).performClick();
		// Confirming moves the start to the next screen, which follow then tracks.
		countries.getDialog().findViewById(R.id.dataset_list_ok).performClick();
		LaunchApp.follow(launch, Screens.QUIET);
	}
}
