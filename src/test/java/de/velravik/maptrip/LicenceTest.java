/*
 * Robolectric tests of licensing at start: each launches a product flavour through Starts (null
 * for the default), answers dialogs by button ID, and checks the dialogs, screens and singletons
 * that hold the licence state. The licence comes either from ShadowLicence.setLicence, which sets
 * the engine licence directly, or from a LicenceServer and a CallingAppServer mounted at the
 * addresses in the string resources, whose recorded requests the tests inspect. Each test mounts
 * its servers before launching, because the start already queries them. The @After step ends the
 * launch and its servers.
 */
package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.dialogTexts;
import static de.velravik.maptrip.Screens.texts;
import static de.velravik.maptrip.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.iabilling.util.IabHelper;
import de.velravik.iabilling.util.Purchase;
import de.velravik.license.LicenseManager;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.servers.CallingAppServer;
import de.velravik.servers.LicenceServer;
import de.velravik.settings.SystemManager;
import de.velravik.stubs.ShadowLicence;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Licences and purchases: the engine licence, the licence server (a replacement that refuses
 * every request), the partner apps offered when the licence has run out, the voucher screen and
 * the store (a stand-in that leaves every purchase unpaid unless a test records one).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void stopServers() {
		// Runs after every test, so the servers mounted here are gone before the next test mounts
		// its own at the same addresses.
		Starts.end();
	}

	/**
	 * The engine's online licence request is refused again; the map stays unlicensed. The
	 * info page's device ID is the one the refusal names.
	 */
	@Test
	public void engineLicence_connectRefused_theMapStaysUnlicensed() throws Exception {
		LaunchApp.Launch launch = Starts.launch(null);
		String refusal = app.getString(R.string.license_not_valid_message);
		// Counts the dialogs shown so far, so that the check after pressing OK can tell a newly
		// shown refusal from the first one.
		int shown = launch.dialogs.size();
		assertTrue(texts(launch.dialogs.get(shown - 1).getWindow().getDecorView()).contains(refusal));

		Starts.press(launch, R.id.positive_button);

		// Pressing OK asks again; a further dialog with the same refusal shows that the second
		// request was refused too.
		assertTrue(launch.dialogs.size() > shown);
		assertTrue(texts(launch.dialogs.get(launch.dialogs.size() - 1).getWindow().getDecorView()).contains(refusal));
		assertTrue(ApiHelper.isNoLicense());
		assertFalse(ApiHelper.isInitialized());
		assertFalse(FeatureManager.Instance().hasFeature(Feature.TRUCK));
		String device = ApiHelper.getDeviceId(app);
		// The device ID must match ApiHelper's value in two places: the refusal dialog and the
		// info page of the settings.
		assertTrue(dialogTexts().contains("DeviceId: " + device));
		assertEquals(device, Screens.settingsPage(launch.lastScreen(), "pref_info").findPreference("INFO_DEVICEID").getSummary());
	}

	/** A licence's feature names become the app's features: some by name, some by prefix. */
	@Test
	public void engineLicence_setByTheTest_bringsItsFeatures() throws Exception {
		// The names cover each way a name can map: exact names (Truck, FOLLOW_ME), names with a
		// suffix that still count by their prefix (TrafficEventsDEU, BlueLightRoutingA), and
		// REFROUTE_X, which the asserts below show grants nothing.
		ShadowLicence.setLicence("Truck", "FOLLOW_ME", "TrafficEventsDEU", "BlueLightRoutingA", "REFROUTE_X");
		Starts.launch(null);

		FeatureManager features = FeatureManager.Instance();
		assertTrue(features.hasFeature(Feature.TRUCK));
		assertTrue(features.hasFeature(Feature.API_FOLLOWME));
		assertTrue(features.hasFeature(Feature.TRAFFIC_EVENTS));
		assertTrue(features.hasFeature(Feature.API_BLUELIGHT_ROUTING));
		// API_REFROUTE stays off despite REFROUTE_X, and API_OPENLR, which no name in the licence
		// mentions, stays off as well.
		assertFalse(features.hasFeature(Feature.API_REFROUTE));
		assertFalse(features.hasFeature(Feature.API_OPENLR));
	}

	/**
	 * The licence server refuses the licence query; the app shows the server's reason,
	 * stays unlicensed and offers the partner apps the partner app server lists, and the purchase.
	 */
	@Test
	public void vnavi_licenceRefused_offersThePartnerApps() throws Exception {
		LicenceServer licences = mountLicenceServer();
		CallingAppServer partners = mountCallingAppServer();
		partners.publish("Truck Parking", "com.example.parking", "3082aa", true);
		partners.publish("Fleet Office", "com.example.fleet", "3082bb", false);
		// The EULA must be accepted before the licence query can be checked below.
		LaunchApp.Launch launch = Starts.launch("VNAVI");
		Starts.press(launch, R.id.positive_button); // the EULA

		String device = ApiHelper.getDeviceId(app);
		// The licence query carries the device ID in its id parameter, and the refusal text names
		// the same ID.
		assertEquals(device, licences.requests.get(0).param("id"));
		assertTrue(dialogTexts().contains("No licence for the device " + device));
		assertFalse(LicenseManager.Instance().isGuidanceAllowed());

		// When the partner server lists apps, the refusal's neutral button leads to the partner
		// app list; the test below shows where it leads when none are listed.
		Starts.press(launch, R.id.neutral_button);

		Activity list = launch.lastScreen();
		assertEquals(CallingAppActivity.class, list.getClass());
		String offered = texts(list.findViewById(R.id.package_list));
		assertTrue(offered.contains("Truck Parking"));
		assertTrue(offered.contains("Fleet Office"));
		assertTrue(offered.contains(app.getString(R.string.callingapp_in_app_billing)));
	}

	/**
	 * With no partner app listed, the refusal's OK leads back to the start screen, which shows
	 * the partner server's splash screen (an image file) and the refusal again.
	 */
	@Test
	public void vnavi_licenceRefusedWithoutPartners_okShowsTheSplashScreenAgain() throws Exception {
		mountLicenceServer();
		mountCallingAppServer();
		LaunchApp.Launch launch = Starts.launch("VNAVI");
		Starts.press(launch, R.id.positive_button); // the EULA

		// With nothing published, the same button returns to the start screen instead.
		Starts.press(launch, R.id.neutral_button);

		Activity start = launch.lastScreen();
		assertEquals(StartActivityVNavi.class, start.getClass());
		// A non-null drawable shows that the splash image was loaded.
		assertNotNull(((ImageView) start.findViewById(R.id.splash_image)).getDrawable());
		assertTrue(dialogTexts().contains("No licence for the device"));
	}

	/** A partner app starting the navigation is refused: no signature is known. */
	@Test
	public void vnavi_partnerAppNavigates_itsSignatureIsRefused() throws Exception {
		mountLicenceServer();
		mountCallingAppServer().publish("Fleet Office", "com.example.fleet", "3082bb", false);
		PackageInfo partner = new PackageInfo();
		partner.packageName = "com.example.fleet";
		// The installed package carries the same signature string that was published for it on the
		// partner server.
		partner.signatures = new Signature[] { new Signature("3082bb") };
		shadowOf(app.getPackageManager()).installPackage(partner);
		// The action and extras form a navigation request, and callingApp names the installed
		// partner package.
		Intent navigate = new Intent("de.velravik.maptrip.navi.action.NAVIGATE").putExtra("callingApp", "com.example.fleet")
				.putExtra("city", "Hamburg").putExtra("street", "Hafenstrasse");
		LaunchApp.Launch launch = Starts.launch("VNAVI", navigate);

		Starts.press(launch, R.id.positive_button); // the EULA

		// The app stays on the start screen and shows the calling app error instead of opening the
		// map.
		assertEquals(StartActivityVNavi.class, launch.lastScreen().getClass());
		assertTrue(dialogTexts().contains(app.getString(R.string.callingapp_error_message)));
		// its OK ends the app (the process); the map is not started
		for (Activity screen : launch.screens)
			assertFalse(screen instanceof CompanionActivity);
	}

	/**
	 * The IDrive start shows the voucher screen while its map is not bought; the licence
	 * server refuses the voucher, nothing is stored and the map stays unbought.
	 */
	@Test
	public void iDriveVoucher_refusedByTheLicenceServer() throws Exception {
		LicenceServer licences = mountLicenceServer();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_IDRIVE");
		// The IDrive flavour opens its own start screen first; the voucher screen is the last
		// screen opened.
		assertEquals(StartActivityIDrive.class, launch.screens.get(0).getClass());
		AlpineVoucherActivity voucher = (AlpineVoucherActivity) launch.lastScreen();

		((EditText) voucher.findViewById(R.id.edit_voucher)).setText("ALP-1234");
		// The voucher check reaches the licence server in the background, hence the wait below.
		voucher.findViewById(R.id.button_check).performClick();

		assertTrue(waitFor(() -> dialogTexts().contains(app.getString(R.string.license_not_valid_message)), 5000));
		assertEquals("ALP-1234", licences.requests.get(0).param("voucher"));
		// No licence file is written under the app's user folder when the voucher is refused.
		assertFalse(new File(SystemManager.searchMaptripRootDir() + SystemManager.getMaptripDir() + "user/licence").exists());
		assertFalse(ProductManager.Instance().getDefaultProduct().isPurchased());
	}

	/** The IDrive voucher screen's test period leads to the map, and so does the next start while it runs. */
	@Test
	public void iDriveTrial_started_reachesTheMapAlsoAtTheNextStart() throws Exception {
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_IDRIVE");

		launch.lastScreen().findViewById(R.id.button_start_testperiod).performClick();
		LaunchApp.follow(launch, Screens.QUIET);

		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
		// A second launch in the same test goes straight to the map while the trial runs, still
		// without a purchase.
		assertEquals(CompanionActivity.class, Starts.launch("MAPTRIP_IDRIVE").lastScreen().getClass());
		assertFalse(ProductManager.Instance().getDefaultProduct().isPurchased());
	}

	/**
	 * The store answers a purchase unpaid, and the product stays on offer; a purchase the
	 * store has recorded makes it bought.
	 */
	@Test
	public void store_purchaseAnsweredUnpaid_theProductStaysOnOffer() throws Exception {
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button); // the EULA
		// The trial period's info dialog leads to the products list.
		Starts.press(launch, R.id.button); // "buy now" in the trial period's info
		assertEquals(ProductsActivity.class, launch.lastScreen().getClass());
		ListView products = launch.lastScreen().findViewById(R.id.product_list);
		NaviProduct dach = ProductManager.Instance().getProduct("maptrip.tomtom.dach.car.all");
		// Row 0 holds the DACH product, as the title check shows; the test uses this row
		// throughout.
		View offer = products.getChildAt(0);
		assertTrue(texts(offer).contains(dach.getTitle()));

		offer.performClick();
		// Clicking the offer starts the purchase; with nothing recorded, the store answers it
		// unpaid.
		LaunchApp.follow(launch, Screens.QUIET);

		assertFalse(dach.isPurchased());
		// An enabled row means that the product is still on offer.
		assertTrue(products.getChildAt(0).isEnabled());

		// Records a subscription for the same product ID with purchaseState 0 and a token, so that
		// the next click finds it recorded.
		IabHelper.recordPurchase(new Purchase("subs", "{\"productId\":\"" + dach.getProductId()
				+ "\",\"purchaseState\":0,\"purchaseToken\":\"token-1\"}", ""));
		products.getChildAt(0).performClick();
		LaunchApp.follow(launch, Screens.QUIET);

		assertTrue(dach.isPurchased());
		// Once the product is bought, its row is disabled.
		assertFalse(products.getChildAt(0).isEnabled());
	}

	/**
	 * The licence server is mounted at the host named in the resources, under the /IWLicensing
	 * path.
	 */
	private LicenceServer mountLicenceServer() throws Exception {
		return new LicenceServer().mountAt("http://" + app.getString(R.string.server_license) + "/IWLicensing");
	}

	private CallingAppServer mountCallingAppServer() throws Exception {
		String config = app.getString(R.string.callingapp_config_url);
		// Mounts at everything before the last slash, so the config file that the app fetches lies
		// directly under the mount point; a URL without a slash would make substring throw,
		// because lastIndexOf returns -1.
		return new CallingAppServer().mountAt(config.substring(0, config.lastIndexOf('/')));
	}
}
