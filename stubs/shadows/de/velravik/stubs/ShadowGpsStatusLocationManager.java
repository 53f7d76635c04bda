// Stand-in for the device's LocationManager: Robolectric's shadow refuses the GpsStatus API on
// every SDK above 30, Android only for apps that target a later SDK than 30, and gives its NMEA
// listeners nothing.
package de.velravik.stubs;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric's LocationManager, except that an app targeting Android 11 or lower may still add
 * and remove GpsStatus listeners. A GPS location simulated reaches them as the device's GPS
 * reports it: the first fix event after the first location, a satellite status with each. The
 * GpsStatus.NmeaListeners added get each GPS location as the receiver's $GPRMC and $GPGGA
 * sentences.
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();
	private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<GpsStatus.NmeaListener>();
	/**
	 * Set by the first GPS location and never cleared, so GPS_EVENT_FIRST_FIX comes only once for
	 * this shadow, whereas a device sends it again after each restart of its GPS;
	 * GPS_EVENT_STARTED and GPS_EVENT_STOPPED never come here.
	 */
	private boolean gpsFixed;

	private static boolean gpsStatusBlocked() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
	}

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (gpsStatusBlocked())
			return super.addGpsStatusListener(listener);
		if (!gpsStatusListeners.contains(listener))
			gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (gpsStatusBlocked())
			super.removeGpsStatusListener(listener);
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		if (!nmeaListeners.contains(listener))
			nmeaListeners.add(listener);
		return true;
	}

	@Override
	public void simulateLocation(Location location) {
		super.simulateLocation(location);
		if (!LocationManager.GPS_PROVIDER.equals(location.getProvider()))
			return;
		final boolean first = !gpsFixed;
		gpsFixed = true;
		final String[] nmea = { GpsLogs.rmc(location.getLatitude(), location.getLongitude(), location.getSpeed() * 3.6,
				location.getBearing(), location.getTime()), GpsLogs.gga(location.getLatitude(), location.getLongitude(),
				location.hasAltitude() ? location.getAltitude() : null, location.getTime()) };
		// after the location, which reaches its listeners through the main looper
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsStatusListeners)) {
					if (first)
						listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
					listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
				}
				for (GpsStatus.NmeaListener listener : new ArrayList<GpsStatus.NmeaListener>(nmeaListeners))
					for (String sentence : nmea)
						listener.onNmeaReceived(location.getTime(), sentence + "\r\n");
			}
		});
	}
}
