/*
 * Service that receives location fixes like its parent and also forwards each fix to a
 * BoschMipWrapper. The wrapper comes in as the serializable intent extra "bosch_mip_wrapper" on
 * bind or start, and a later intent that carries one replaces the earlier one. The replaced GPS
 * listener turns each fix into an SDKLocation and sends it only while the default shared
 * preferences hold a nonzero "selectedPreviewImageWidth".
 */
package com.bosch.mip.utilities.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bosch.mip.BoschMipWrapper;
import com.bosch.mip.data.SDKLocation;

import java.io.Serializable;

/**
 * This location provider also sends the updated location data via the provided BoschMipWrapper instance;
 * it derives from the original simple LocationProviderService and overrides the respective methods.
 * 
 */
public class ConnectedLocationProviderService extends LocationProviderService {

	/**
	 * Stays null until an intent carries the extra, and no fixes are forwarded until then.
	 */
	private BoschMipWrapper boschMipWrapper;
	private SharedPreferences prefs;

	{
		// Instance initializers run after the superclass constructor, so this replaces whatever
		// GPS listener the parent set up with the forwarding one.
		locationListenerGPS = new ConnectedLocationListener(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Read on every fix to gate forwarding, so it must be set before any location arrives.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null) {
			try {
				// A failed lookup or cast is only printed, and the previous wrapper is kept.
				Serializable getExtraObject = intent.getSerializableExtra("bosch_mip_wrapper");
				if (getExtraObject != null)
					boschMipWrapper = (BoschMipWrapper)getExtraObject;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			try {
				Serializable getExtraObject = intent.getSerializableExtra("bosch_mip_wrapper");
				if (getExtraObject != null)
					boschMipWrapper = (BoschMipWrapper)getExtraObject;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return START_STICKY;
	}
	
	/**
	 * Performs the parent's bookkeeping itself (a copied location and a monotonic timestamp)
	 * before forwarding.
	 */
	private class ConnectedLocationListener extends LocationListener {

		public ConnectedLocationListener(String provider) {
			super(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				userLocation = new Location(location);
				timestampLastLocationMillis = SystemClock.elapsedRealtime();

				// Coordinates and altitude are narrowed from double to float and accuracy is
				// truncated to int, so 12.9 m becomes 12.
				SDKLocation sdkLocation = new SDKLocation((float) userLocation.getLongitude(),
						(float) userLocation.getLatitude(), (float) userLocation.getAltitude(),
						userLocation.getBearing(), (int) userLocation.getAccuracy(), -1, true, userLocation.getTime(), userLocation.getSpeed());

				// The key is absent by default, which reads as 0 and disables sending.
				if (prefs.getInt("selectedPreviewImageWidth", 0) != 0)
				{
					if (boschMipWrapper != null)
					{
						try {
							boschMipWrapper.sendMotionData(null, null, sdkLocation);
							Log.i("COM", "New location update: " + sdkLocation.getLatitude() + " / " + sdkLocation.getLongitude() + " - " + sdkLocation.getSpeed());
						}
						catch (UnsatisfiedLinkError e)
						{
							// A missing native library is logged and the fix is dropped, while the
							// listener keeps running.
							Log.i("[NATIVE_LIBS]", "Loading of native libraries failed in sendMotionData!: " +e);
						}
					}
				}
			}
		}
	}
}
