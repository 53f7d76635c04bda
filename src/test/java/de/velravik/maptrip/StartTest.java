/*
 * Starts the app, with and without a licence, and checks what the map screen shows after the
 * licence check. NAME_ASCENDING runs testLicence… before withoutTheTestsLicence… because 't' sorts
 * before 'w'. Before each test the engine helper is reset, so the second start must fail the check
 * even though an earlier start passed it.
 */
package de.velravik.maptrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptripapplib.LaunchApp;
import de.velravik.maptripapplib.R;
import de.velravik.stubs.ShadowLicence;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * The start job: the start screen reaches the map screen, where the engine's licence check
 * decides whether the map starts. The unlicensed start runs after the licensed one: only a test's
 * own licence call licenses its start.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Before
	public void freshProcess() {
		// each test starts the app anew: the engine helper forgets the previous start and its refusal
		ApiHelper.reset(true);
	}

	@Test
	public void testLicence_getsPastTheCheck() throws Exception {
		ShadowLicence.setLicence("Truck");
		// LaunchApp.launch is called directly here, without the singleton clearing that
		// Starts.launch does.
		LaunchApp.Launch launch = LaunchApp.launch(null, Screens.QUIET);

		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
		assertFalse(ApiHelper.isNoLicense());
		assertTrue(ApiHelper.isInitialized());
		// A Truck licence is expected to grant the TRUCK feature.
		assertTrue(FeatureManager.Instance().hasFeature(Feature.TRUCK));
		String message = launch.lastScreen().getString(R.string.license_not_valid_message);
		// None of the launch's dialogs may show the refusal text.
		for (Dialog dialog : launch.dialogs)
			assertFalse(Screens.texts(dialog.getWindow().getDecorView()).contains(message));
	}

	@Test
	public void withoutTheTestsLicence_afterALicensedStart_theMapScreenShowsTheLicenceRefusal() throws Exception {
		// No setLicence call is made, because the earlier test's licence must not carry over.
		LaunchApp.Launch launch = Starts.launch(null);

		assertEquals(StartActivity.class, launch.screens.get(0).getClass());
		assertEquals(CompanionActivity.class, launch.lastScreen().getClass());
		assertTrue(ApiHelper.isNoLicense());
		// The refusal is expected to be the launch's last dialog, still showing.
		Dialog refusal = launch.dialogs.get(launch.dialogs.size() - 1);
		assertTrue(refusal.isShowing());
		String message = launch.lastScreen().getString(R.string.license_not_valid_message);
		assertTrue(Screens.texts(refusal.getWindow().getDecorView()).contains(message));
	}
}
