/*
 * Launches one product flavour by name through Starts.launch, presses a dialog button, and checks
 * which Activity comes next and which dialog texts show. Trial periods are set up before the
 * launch by writing a start time into shared preferences: the store product uses a long in the
 * testperiod file, and the e-horizon product uses a string in the default preferences.
 */
package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.dialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.stubs.ShadowLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start job for the other products: each start reaches its product's screen without a crash
 * (the IDrive start's voucher screen: LicenceTest).
 * The products that sell their map through the store come with an engine licence, so their map
 * starts behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductStartTest {

	@Test
	public void store_acceptedEula_tellsTheTrialDaysLeft() throws Exception {
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button);

		assertEquals(StartActivityMapTripStore.class, launch.lastScreen().getClass());
		// With no trial start saved, the text tells of 14 days left.
		assertTrue(dialogTexts().contains(launch.lastScreen().getString(R.string.upgrade_info_start, 14)));
	}

	@Test
	public void store_trialStartingIn200Days_leavesNoDays() throws Exception {
		// The L on 1000L makes the product long: 200*24*3600 = 17,280,000 still fits an int, but
		// times 1000 (17,280,000,000 ms) would overflow one.
		RuntimeEnvironment.getApplication().getSharedPreferences("testperiod", 0).edit()
				.putLong("maptrip.tomtom.dach.car.all", System.currentTimeMillis() + 200 * 24 * 3600 * 1000L).commit();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button);

		// A trial that starts in the future shows only the continue text, not a number of days.
		assertTrue(dialogTexts().contains(launch.lastScreen().getString(R.string.contin)));
	}

	@Test
	public void store_trialStarted20DaysAgo_tellsThatItHasEnded() throws Exception {
		// 20*24*3600*1000L = 1,728,000,000 ms before now, longer ago than the 14-day trial.
		RuntimeEnvironment.getApplication().getSharedPreferences("testperiod", 0).edit()
				.putLong("maptrip.tomtom.dach.car.all", System.currentTimeMillis() - 20 * 24 * 3600 * 1000L).commit();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_STORE");
		Starts.press(launch, R.id.positive_button);

		assertTrue(dialogTexts().contains(launch.lastScreen().getString(R.string.license_trial_period_end)));
	}

	@Test
	public void eHorizon_afterTheTrialInfo_showsTheTrafficPageWithItsMap() throws Exception {
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_EHORIZON");
		// Counted across every dialog of the launch, not only the one showing.
		String trial = launch.lastScreen().getString(R.string.license_trial_period_start, 14);
		// shown once: the start screen's checks run once after the permissions are granted
		assertEquals(1, launch.dialogs.stream().filter(d -> Screens.texts(d.getWindow().getDecorView()).contains(trial)).count());

		// The neutral button closes the trial info and goes on to the map.
		Starts.press(launch, R.id.neutral_button);

		Activity map = launch.lastScreen();
		assertEquals(CompanionActivity.class, map.getClass());
		assertTrue(map.findViewById(R.id.CompTrafficContainer).isShown());
		// A width above zero shows that the map view has been laid out.
		assertTrue(map.findViewById(R.id.map_view).getWidth() > 0);
	}

	@Test
	public void eHorizon_trialStartingIn10HoursOrStarted20DaysAgo_leadsToTheProductsNotTheMap() throws Exception {
		ShadowLicence.setLicence();
		// Both a start 10 h (36,000,000 ms) ahead and one 20 days back count as ended and lead
		// away from the map.
		for (long start : new long[] { 10 * 3600 * 1000L, -20 * 24 * 3600 * 1000L }) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("license_testperiod_start", Long.toString(System.currentTimeMillis() + start)).commit();
			LaunchApp.Launch launch = Starts.launch("MAPTRIP_EHORIZON");
			assertTrue(dialogTexts().contains(launch.lastScreen().getString(R.string.license_trial_period_end_login)));

			Starts.press(launch, R.id.neutral_button);

			assertEquals(ProductsActivity.class, launch.lastScreen().getClass());
			// No screen opened during the launch may be the map, not even briefly.
			for (Activity screen : launch.screens)
				assertFalse(screen instanceof CompanionActivity);
		}
	}

	@Test
	public void vnaviAccess_acceptedEula_showsTheMapWithTheAccessButtons() throws Exception {
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("VNAVI_ACCESS");
		Starts.press(launch, R.id.positive_button);

		Activity map = launch.lastScreen();
		assertEquals(CompanionActivity.class, map.getClass());
		// This product's map shows its own button, access_schlender_button.
		assertTrue(map.findViewById(R.id.access_schlender_button).isShown());
	}
}
