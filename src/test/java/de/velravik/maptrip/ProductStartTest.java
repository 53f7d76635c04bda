package de.velravik.maptrip;

import static de.velravik.maptrip.Screens.dialogTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.stubs.ShadowLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start job for the other products: each start reaches its product's screen without a crash.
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
		assertTrue(dialogTexts().contains(launch.lastScreen().getString(R.string.upgrade_info_start, 14)));
	}

	@Test
	public void eHorizon_afterTheTrialInfo_showsTheTrafficPageWithItsMap() throws Exception {
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_EHORIZON");
		assertTrue(dialogTexts().contains(launch.lastScreen().getString(R.string.license_trial_period_start, 14)));

		Starts.press(launch, R.id.neutral_button);

		Activity map = launch.lastScreen();
		assertEquals(CompanionActivity.class, map.getClass());
		assertTrue(map.findViewById(R.id.CompTrafficContainer).isShown());
		assertTrue(map.findViewById(R.id.map_view).getWidth() > 0);
	}

	@Test
	public void iDrive_reachesTheMap() throws Exception {
		LaunchApp.Launch launch = Starts.launch("MAPTRIP_IDRIVE");

		assertEquals(StartActivityIDrive.class, launch.screens.get(0).getClass());
		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
		assertTrue(launch.lastScreen().findViewById(R.id.map_view).isShown());
	}

	@Test
	public void vnaviAccess_acceptedEula_showsTheMapWithTheAccessButtons() throws Exception {
		ShadowLicence.setLicence();
		LaunchApp.Launch launch = Starts.launch("VNAVI_ACCESS");
		Starts.press(launch, R.id.positive_button);

		Activity map = launch.lastScreen();
		assertEquals(CompanionActivity.class, map.getClass());
		assertTrue(map.findViewById(R.id.access_schlender_button).isShown());
	}
}
