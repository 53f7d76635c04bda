package de.velravik.android.api.location;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.internal.Log;
import de.velravik.android.api.internal.NativeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class iwLocationManagerGPS implements LocationListener, iwLocationManager,
		GpsStatus.Listener {

	private boolean isStopped = false;
	private boolean isPause = false;

	private boolean isEnabled = false;
	private boolean isGPSFix = false;

	private boolean simulateBadGps = false;
	/**
	 * Static and never set in the shown code, so every enable also runs a best possible update.
	 */
	private static boolean firstUpdate = false;

	private Context context;
	private LocationManager locationManager;
	private ArrayList<iwLocationListener> listener;

	// the current provider
	private String locationProvider;
	private Location currentBestLocation;
	private Location lastKnownLocation;
	private long lastGPSLocationMillis = 0;

	/**
	 * Held only while NativeHelper.gpsUpdate runs so pausing can wait for an update in progress.
	 */
	private ReentrantLock mutex = new ReentrantLock();

	public iwLocationManagerGPS(final Context context) {
		this.context = context;

		/**
		 * hook on systems location manager and fetch desired provider
		 */
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		final List<String> allProviders = this.locationManager.getAllProviders();
		for(final String provider : allProviders ){
			Log.i("iwLocationManagerGPS", "all providers " + provider);
		}

		this.reInitLocationProvider();
		this.listener = new ArrayList<iwLocationListener>();
	}

	private void simulateBadGps(final Boolean val) {
		this.simulateBadGps = val;
	}

	/**
	 * remove all internal provider and reinit
	 */
	public void reInitLocationProvider() {
		// Saved first because disableLocationUpdates clears isEnabled.
		final boolean enabled = this.isEnabled;
		// removes all listeners first
		this.disableLocationUpdates();

		final Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setCostAllowed(false);
		// Only enabled providers are considered; falls back to GPS when none match.
		this.locationProvider = this.locationManager.getBestProvider(criteria, true);
		Log.i("iwLocationManagerGPS", "getBestProvider " + this.locationProvider);

		if (this.locationProvider == null)
			this.locationProvider = LocationManager.GPS_PROVIDER;

		// if we had an enabled provider before, we reset it again
		if (enabled)
			this.enableLocationUpdates();
	}

	public void doBestPossibleUpdate() {

		// query the last known location of every provider
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = -1;
		Location bestResult = null;
		final List<String> matchingProviders = this.locationManager.getAllProviders();
		for (final String provider : matchingProviders) {
			final Location location = this.locationManager.getLastKnownLocation(provider);
			if (location != null) {
				final float accuracy = location.getAccuracy();
				final long time = location.getTime();

				// take the most accurate location
				if ((accuracy < bestAccuracy) && (location.hasAccuracy())) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
				// or if something went wrong we set this to be the newest location
				else if (bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		if (bestResult != null) {
			this.onLocationChanged(bestResult);
		}
	}

	public void addListener(final iwLocationListener listener) {
		if (listener != null) {
			if (!this.listener.contains(listener))
				this.listener.add(listener);

			// A new listener is told the current enabled state, last location, which may be null,
			// and fix state at once.
			if (this.locationManager.isProviderEnabled(this.locationProvider))
				listener.gpsEnabled();
			else
				listener.gpsDisabled();

			listener.newGPSLocation(this.lastKnownLocation);
			listener.gpsFix(this.isGPSFix);
		}
	}

	public void removeListener(final iwLocationListener listener) {
		if (this.listener != null && this.listener.contains(listener))
			this.listener.remove(listener);
	}

	/*
	 * important methode: called by the android system if a certain
	 * position and time delta where achieved.
	 *
	 * (non-Javadoc)
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(final Location location) {
		if (this.isPause == true)
			return;

		if (location != null) {
			// first provide location to meantime
			this.lastKnownLocation = location;

			// if a location is returned but null material is inside
			if (location.getLatitude() == 0 && location.getLongitude() == 0)
				return;

			// no accuracy given: assume 500 meters
			if (!location.hasAccuracy()) {
				location.setAccuracy(500f);
			}

			// if the location is not from the current provider then set this low -
			// means use this only if nothing else is avaible...
			if (!location.getProvider().equals(this.locationProvider)) {
				// Fixes from other providers are given 500 m, so the current provider's fixes
				// usually win.
				location.setAccuracy(500.0f);
			} else {
				// if we receive updates from the correct provider we note this
				this.lastGPSLocationMillis = SystemClock.elapsedRealtime();
			}

			// a 500 meter inaccuracy is still better than nothing
			final boolean isBetterLocation = GeolocationHelper.isBetterLocation(
												location, this.currentBestLocation);
			// Fixes from the current provider are always accepted, even when judged worse.
			if (isBetterLocation || location.getProvider().equals(this.locationProvider)) {

				// just test code for simulating evil gps behavior
				// replace all info with something of similar randomization
				//
				// do not use randomization if set inactive
				if (simulateBadGps) {
					location.setLatitude(location.getLatitude() + (0.0001 * ((Math.random() % 20) - 10)));
					location.setLongitude(location.getLongitude() + (0.0002 * ((Math.random() % 20) - 10)));
					location.setSpeed(Math.abs((float) (location.getSpeed() + (Math.random() % 20f) - 10f)));
					location.setBearing((float) (location.getBearing() + (Math.random() % 20f) - 10f));
					if (0 == (Math.random() % 20))
						location.setAccuracy(1000000f);
				}

				this.currentBestLocation = location;

				// if all filters passed, we do a gps update
				final Location loc = location;
				@SuppressWarnings("static-access")
				final Runnable r = new Runnable(){
					// Runs later via ApiHelper, so isPause is checked again at that time.
					public synchronized void run(){
						if(!isPause){
							Log.v("MaptripLocationManager", "API-gpsUpdate location: " + String.valueOf(loc));

							float bearing = loc.getBearing();

							if( !loc.hasBearing() ){
								// -1 tells the native side that no bearing is known.
								bearing = -1;
							}

							// hold the lock during the native update so setApiUpdatePause can wait for it
							iwLocationManagerGPS.this.mutex.lock();
							NativeHelper.gpsUpdate(loc.getLatitude(),
									loc.getLongitude(),
									loc.getAltitude(),
									loc.getSpeed(),
									bearing,
									loc.getAccuracy(),
									loc.getTime() / 1000);
							iwLocationManagerGPS.this.mutex.unlock();
						}

					}
				};

				ApiHelper.queueApiCall(r);

				try {
					// A listener exception stops delivery to the remaining listeners and is
					// swallowed.
					for (final iwLocationListener listener : this.listener)
						listener.newGPSLocation(location);
				} catch (final Exception e) {
				}
			}
		}
	}

	public void onProviderDisabled(final String provider) {
		if (provider.equals(this.locationProvider)) {
			try {
				for (final iwLocationListener listener : this.listener)
					listener.gpsDisabled();
			} catch (final Exception e) {
			}
		}
	}

	public void onProviderEnabled(final String provider) {
		if (provider.equals(this.locationProvider)) {
			try {
				for (final iwLocationListener listener : this.listener)
					listener.gpsEnabled();
			} catch (final Exception e) {
			}
		}
	}

	@SuppressWarnings("boxing")
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		if (provider.equals(this.locationProvider)) {
			try {
				for (final iwLocationListener listener : this.listener)
					listener.statusChanged(status, extras);
			} catch (final Exception e) {
			}

			// Resubmitting with maximum inaccuracy makes it lose in isBetterLocation, yet the
			// current provider's fix is still forwarded.
			if (status != LocationProvider.AVAILABLE && this.lastKnownLocation != null) {
				// mark the last known location as unusable
				final Location badLocation = this.lastKnownLocation;
				badLocation.setAccuracy(Float.MAX_VALUE);
				this.onLocationChanged(badLocation);
			}
		}
	}

	public void enableLocationUpdates() {
		// Does nothing while stopped; start() clears the flag before calling this.
		if (this.isStopped == false ) {
			this.isEnabled = true;
			final Looper looper = this.context.getMainLooper();

			try {
				// if we try to activate a non existing provider, we get an exception...
				this.locationManager.requestLocationUpdates(this.locationProvider, 0, 0, this, looper);

				// and so we check first if it is enabled
				if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
					this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
							5 * 1000, // 5 sec
							0, this, looper);

				this.locationManager.addGpsStatusListener(this);
			} catch(final Exception iae) {
			}

			// we do a best possible update at start
			if (!firstUpdate)
				this.doBestPossibleUpdate();
		}
	}

	public void disableLocationUpdates() {
		this.isEnabled = false;
		this.locationManager.removeUpdates(this);
		this.locationManager.removeGpsStatusListener(this);
	}

	public Position getCurrentWGS84Position() {
		return this.lastKnownLocation == null ?
				null :
				Position.createWGS84Position(this.lastKnownLocation.getLatitude(),
										this.lastKnownLocation.getLongitude());
	}

	/**
	 * removes all resources and internal listener, should be called if the api will not be used later
	 */
	public void uninit() {
		this.disableLocationUpdates();
		// After this, listener loops throw NullPointerException, which the surrounding catches
		// swallow, but addListener would fail.
		this.listener = null;
	}

	public void setSimulationSpeed(final int factor) { /* nop */ }

	public void addNmeaListener(final GpsStatus.NmeaListener nmeaListener) {
		if (this.locationManager != null)
			this.locationManager.addNmeaListener(nmeaListener);
	}

	public void stop() {
		this.disableLocationUpdates();
		// Set after disabling, so no later enable can re-register until start().
		this.isStopped = true;
	}

	public void start() {
		this.isStopped = false;
		this.enableLocationUpdates();
	}

	// Methods for GpsStatus.Listener
	@SuppressWarnings("boxing")
	@Override
	public void onGpsStatusChanged(final int event) {

		switch (event) {
			// GPS stopped
			case GpsStatus.GPS_EVENT_STOPPED:
				this.isGPSFix = false;
				try {
					for (final iwLocationListener listener : this.listener)
						listener.gpsFix(this.isGPSFix);
				} catch(final Exception e) {}
				break;

			// GPS fix achieved
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				this.isGPSFix = true;
				try {
					for (final iwLocationListener listener : this.listener)
						listener.gpsFix(true);

				} catch(final Exception e) {}
				break;

			// GPS fix status
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				if (this.lastKnownLocation != null)
					this.isGPSFix = SystemClock.elapsedRealtime() - this.lastGPSLocationMillis < 3000;
				else
					this.isGPSFix = false;

				try {
					for (final iwLocationListener listener : this.listener)
						listener.gpsFix(this.isGPSFix);
				} catch(final Exception e) {}
				break;
			default:
				break;
		}
	}

	// static methods
	public static Location getBestPositionFast(final Context context) {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// query the last known location of every provider
		@SuppressWarnings("boxing")
		float bestAccuracy = Float.MAX_VALUE;
		// No time can be below Long.MIN_VALUE, so the second branch never runs and only accuracy
		// decides.
		final long KMillisecondsBelow = Long.MIN_VALUE;
		long bestTime = KMillisecondsBelow;
		Location bestResult = null;
		final List<String> matchingProviders = locationManager.getAllProviders();
		for (final String provider : matchingProviders) {
			final Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				final float accuracy = location.getAccuracy();
				final long time = location.getTime();

				// take the most accurate location
				if ((time > KMillisecondsBelow
						&& (accuracy < bestAccuracy))) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}
				// or if something went wrong we set this to be the newest location
				else if (time < KMillisecondsBelow
						&& bestAccuracy == Float.MAX_VALUE
						&& time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		return bestResult;
	}

	public static boolean isNetworkProvider(final Location loc) {
		if ( loc != null && loc.getProvider() != null && loc.getProvider().equals(LocationManager.NETWORK_PROVIDER) )
			return true;
		return false;
	}

	@Override
	public void setApiUpdatePause(final boolean pause) {
		this.isPause = pause;

		// wait until the api call went through
		if (pause && this.mutex.isLocked()) {
			Log.d("iwLocationManagerGPS", "setApiUpdatePause waiting for gpsupdate start");
			this.mutex.lock();
			this.mutex.unlock();
			Log.d("iwLocationManagerGPS", "setApiUpdatePause waiting for gpsupdate end");
		}
	}
}
