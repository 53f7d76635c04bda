package com.bosch.mip.utilities.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service that tracks the GPS location and speed of the user.
 */
public class LocationProviderService extends Service {

	/*FINALS*/
	private static final Logger	logger	= LoggerFactory.getLogger(LocationProviderService.class);

	/*PROTECTED*/
	protected IBinder			binder;
	/**
	 * Holds a GPS fix, a copy made in onLocationChanged, or a mocked fix. It may be null until the
	 * first update when the provider has no last known location.
	 */
	protected Location			userLocation;
	protected LocationListener	locationListenerGPS;
	/**
	 * Measured with SystemClock.elapsedRealtime, so it keeps counting through deep sleep and is
	 * not affected by wall-clock changes. Every staleness check compares against this value.
	 */
	protected long				timestampLastLocationMillis	= 0;

	/*PRIVATE*/
	private LocationManager		locationManager;
	private GpsStatusListener	gpsStatusListener;	// Listener for GPS status events
	/**
	 * Set true on first fix or on a satellite event with a recent fix. Set false on a stale
	 * satellite event or a non-available provider status. getSpeed reads it.
	 */
	private boolean				gpsActive;

	/**
	 * Configuration for the service.
	 */
	private Config				config;

	/*CONSTRUCTOR*/
	public LocationProviderService() {
		super();
		// Listener for updates from the GPS provider
		locationListenerGPS = new LocationListener(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		this.binder = new LocalBinderLocationService();

		Log.i("LOC", "Location service: Called onCreate().");
		logger.info("[LOCATION] Location service: Called onCreate().");

		this.config = new Config();

		// Must run before requestLocationUpdates, because it assigns locationManager and config is
		// read just below.
		initLocationManager();

		try {
			// Uses the default Config. A Config passed to setConfig later changes the timeout and
			// speed threshold, but not this interval and distance.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.config.LOCATION_INTERVAL,
					this.config.LOCATION_DISTANCE, locationListenerGPS);
			Log.i("LOC", "Location service: Location updates requested.");
		} catch (java.lang.SecurityException ex) {
			// Missing location permission lands here and is only logged. The service keeps
			// running, and getSpeed then reports -1 once the timeout passes.
			Log.i("LOC", "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d("LOC", "GPS provider does not exist " + ex.getMessage());
		} catch (Exception e) {
			Log.d("LOC", "Unknown exception.");
		}
	}

	/**
	 * Removes the location updates when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i("LOC", "Location service: Called onDestroy().");
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(locationListenerGPS);
			} catch (Exception ex) {
				Log.i("LOC", "Failed to remove location listners, ignore", ex);
			}
		}
		logger.info("[LOCATION] Location service: Called onDestroy().");
	}

	private void initLocationManager() {
		// Guarded so the status listener is registered only once per service instance.
		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

			gpsStatusListener = new GpsStatusListener();

			locationManager.addGpsStatusListener(gpsStatusListener);

			userLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// The stamp is "now" even when the last known location is old or null. A cached fix
			// therefore counts as fresh for one timeout period after start.
			timestampLastLocationMillis = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * On Service bound, return the binder.
	 *
	 * @param intent
	 * @return
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {
		super.onStartCommand(_intent, _flags, _startId);
		return START_STICKY;
	}

	/*PUBLIC METHODS*/
	/**
	 * This method should be called after the service has been started.
	 */
	public Location getLastGPSProviderPosition() {
		return userLocation;
	}

	/**
	 * Returns the velocity.
	 * <p>
	 * If the GPS has recently lost fix, this function may return the stored value
	 *
	 * @return Returns current speed.
	 */
	public float getSpeed() {
		// Result is -1 when the fix is stale or GPS is inactive, 0 when below the threshold or
		// without speed, and the speed in m/s otherwise.
		float velocity;

		// Example with the defaults: a fix 2500 ms old (under 3000) at 1.2 m/s gives 0, and at 2.0
		// m/s gives 2.0.
		if (this.gpsActive == true
				&& SystemClock.elapsedRealtime() - timestampLastLocationMillis < this.config.LOCATION_GPS_TIMEOUT_MSECS) {
			// If last position fix is recent enough, consider it valid
			//
			// Return speed only if above the speed threshold
			if (userLocation.hasSpeed() && userLocation.getSpeed() > this.config.LOCATION_SPEED_THRESHOLD) {
				velocity = userLocation.getSpeed();
			} else {
				velocity = 0;
			}

		} else {
			// GPS timedout. Velocity data invalid. Return -1
			velocity = -1;
		}

		return velocity;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	/**
	 * Update userLocation object to the given one (used by mocked GPS fix).
	 *
	 * @param _userLocation
	 *            Mocked GPS fix
	 */
	public void setUserLocation(Location _userLocation) {
		// The timestamp is not refreshed here, so a mocked fix is only reported while the last
		// real update is still within the timeout.
		userLocation = _userLocation;
	}

	/*INNER CLASSES*/
	protected class LocationListener implements android.location.LocationListener {

		public LocationListener(String provider) {

		}

		/**
		 * @param location current users location
		 */
		@Override
		public void onLocationChanged(Location location) {

			// Null updates are ignored so that userLocation and its timestamp always change
			// together.
			if (location != null) {
				// Update to a copy of the last fix
				userLocation = new Location(location);

				// Record timestamp of the update
				timestampLastLocationMillis = SystemClock.elapsedRealtime();
			}

		}

		@Override
		public void onProviderDisabled(String provider) {
			logger.info("GPS provider was disabled by user.");
		}

		@Override
		public void onProviderEnabled(String provider) {
			logger.info("GPS provider was enabled by user.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String statusString = resolveStatusCode(status);

			// The available status is not logged, and it never sets gpsActive to true; that
			// happens only through GpsStatusListener.
			if (status != LocationProvider.AVAILABLE) {
				logger.info("[LOCATION] GPS status: " + statusString);
			}

			// These are reference comparisons. They match only because resolveStatusCode returns
			// these same literals, which are interned, so the strings there and here must stay
			// identical.
			if (statusString == "TEMPORARILY UNAVAILABLE" || statusString == "OUT OF SERVICE") {
				gpsActive = false;
			}

		}

		private String resolveStatusCode(int status) {
			String statusString;
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					statusString = "OUT OF SERVICE";
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					statusString = "TEMPORARILY UNAVAILABLE";
					break;
				case LocationProvider.AVAILABLE:
					statusString = "AVAILABLE";
					break;
				default:
					statusString = "UNKNOWN";
					break;
			}
			return statusString;
		}
	}

	public class LocalBinderLocationService extends Binder {

		public LocationProviderService getService() {
			return LocationProviderService.this;
		}
	}

	/**
	 * Class to listen on changes in the GPS status.
	 * <p>
	 */
	private class GpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					gpsActive = true;
					break;

				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:

					// Without a fix there is nothing to judge freshness by, so gpsActive is left
					// unchanged.
					if (userLocation != null) {
						// Upon satellite status event, if the last known user userLocation is
						// relatively recent, set status to active.
						if (SystemClock.elapsedRealtime() - timestampLastLocationMillis < config.LOCATION_GPS_TIMEOUT_MSECS) {
							// Logs only on a transition, since satellite events arrive repeatedly
							// and would otherwise flood the log.
							if (gpsActive == false) {
								// If GPS status was at inactive, then log the reactivation
								gpsActive = true;
								logger.info("[LOCATION] GPS has regained fix at "
										+ "<" + userLocation.getLatitude() + "," + userLocation.getLongitude() + ">");
							}

						} else {
							if (gpsActive == true) {
								// If GPS status was at active before, log the deactivation
								gpsActive = false;
								logger.info("[LOCATION] GPS has lost fix at "
										+ "<" + userLocation.getLatitude() + "," + userLocation.getLongitude() + ">");
							}
						}
					}
					break;
			}

		}
	}

	/**
	 * Configuration for the LocationService.
	 */
	public class Config {
		private int	LOCATION_GPS_TIMEOUT_MSECS		= 3000;									// 3 seconds
		private int	LOCATION_INTERVAL				= 1000;									// milliseconds
		/**
		 * A negative distance is passed straight to requestLocationUpdates as the minimum distance
		 * between updates.
		 */
		private float	LOCATION_DISTANCE				= -1;									// meters
		/**
		 * Speed is in m/s. 1.4 m/s × 3.6 = 5.04 km/h.
		 */
		public float	LOCATION_SPEED_THRESHOLD		= 1.4f;								// 5 km/h

		public Config() {

		}

		public Config(int _gpsTimeOut, int _locationInterval, float _locationDistance, float _speedTreshold) {
			LOCATION_GPS_TIMEOUT_MSECS = _gpsTimeOut;
			LOCATION_INTERVAL = _locationInterval;
			LOCATION_DISTANCE = _locationDistance;
			LOCATION_SPEED_THRESHOLD = _speedTreshold;
		}

		/**
		 * @return the LOCATION_GPS_TIMEOUT_MSECS
		 */
		public int getLOCATION_GPS_TIMEOUT_MSECS() {
			return LOCATION_GPS_TIMEOUT_MSECS;
		}

		/**
		 * @param lOCATION_GPS_TIMEOUT_MSECS
		 *            the LOCATION_GPS_TIMEOUT_MSECS to set
		 */
		public void setLOCATION_GPS_TIMEOUT_MSECS(int lOCATION_GPS_TIMEOUT_MSECS) {
			LOCATION_GPS_TIMEOUT_MSECS = lOCATION_GPS_TIMEOUT_MSECS;
		}

		/**
		 * @return the LOCATION_INTERVAL
		 */
		public int getLOCATION_INTERVAL() {
			return LOCATION_INTERVAL;
		}

		/**
		 * @param lOCATION_INTERVAL
		 *            the LOCATION_INTERVAL to set
		 */
		public void setLOCATION_INTERVAL(int lOCATION_INTERVAL) {
			LOCATION_INTERVAL = lOCATION_INTERVAL;
		}

		/**
		 * @return the LOCATION_DISTANCE
		 */
		public float getLOCATION_DISTANCE() {
			return LOCATION_DISTANCE;
		}

		/**
		 * @param lOCATION_DISTANCE
		 *            the LOCATION_DISTANCE to set
		 */
		public void setLOCATION_DISTANCE(float lOCATION_DISTANCE) {
			LOCATION_DISTANCE = lOCATION_DISTANCE;
		}

		/**
		 * @return the LOCATION_SPEED_THRESHOLD
		 */
		public float getLOCATION_SPEED_THRESHOLD() {
			return LOCATION_SPEED_THRESHOLD;
		}

		/**
		 * @param lOCATION_SPEED_THRESHOLD
		 *            the LOCATION_SPEED_THRESHOLD to set
		 */
		public void setLOCATION_SPEED_THRESHOLD(float lOCATION_SPEED_THRESHOLD) {
			LOCATION_SPEED_THRESHOLD = lOCATION_SPEED_THRESHOLD;
		}

	}
}
