// Stand-in for the device's LocationManager: Robolectric's shadow refuses the GpsStatus API on
// every SDK above 30, Android only for apps that target a later SDK than 30.
package de.velravik.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's LocationManager, except that an app targeting Android 11 or lower may still add
 * and remove GpsStatus listeners (the device reports no satellites to them).
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	private static boolean gpsStatusBlocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return gpsStatusBlocked() ? super.addGpsStatusListener(listener) : true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (gpsStatusBlocked())
			super.removeGpsStatusListener(listener);
	}
}
