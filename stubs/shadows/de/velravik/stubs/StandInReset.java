// Robolectric's reset of shadow state between tests, for the stand-ins (stubs/shadows, IabHelper, MySpinServerSDK).
package de.velravik.stubs;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.google.android.gms.location.ShadowFusedLocationApi;

import de.velravik.iabilling.util.IabHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

/**
 * Robolectric calls the resetters of the shadows its ShadowProviders name after each test; the
 * stand-ins' shadows are listed in robolectric.properties instead, so this provider (found through
 * META-INF/services on the test class path) calls theirs: each test starts with the engine,
 * licence and store of a new device (no licence, no purchase).
 */
public class StandInReset implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		ShadowLicence.reset();
		IabHelper.forgetPurchases();
		MySpinServerSDK.reset();
		ShadowHandleUtils.reset();
		ShadowNativeHelper.reset();
		ShadowApi.reset();
		ShadowMapviewer.reset();
		ShadowWaypoint.reset();
		ShadowGps.reset();
		ShadowNavigation.reset();
		ShadowVehicleProfile.reset();
		ShadowLanguage.reset();
		ShadowSound.reset();
		ShadowTraffic.reset();
		ShadowPoiSource.reset();
		ShadowPoiCategory.reset();
		ShadowLiveService.reset();
		ShadowDataSet.reset();
		ShadowGeocoder.reset();
		ShadowFavorite.reset();
		ShadowHistory.reset();
		ShadowInternal.reset();
		ShadowRemote.reset();
		ShadowFollowMeRoute.reset();
		ShadowBoschMipWrapper.reset();
		ShadowGooglePlayServicesUtil.reset();
		ShadowFusedLocationApi.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		// This provider names no package to instrument and no shadow, since robolectric.properties
		// lists the shadows, so Robolectric uses it only for the reset.
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
