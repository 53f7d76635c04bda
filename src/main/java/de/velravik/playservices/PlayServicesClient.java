/*
 * Holds one process-wide GoogleApiClient for the location API and uses it to register circular
 * enter/exit geofences at the stored favourites. initClient must run before Instance() returns
 * anything but null. connect then starts the connection, and the connection callbacks report the
 * outcome to the last listener handed in. addFavoriteGeofences and removeFavoriteGeofences only
 * act while connected, and both name the fences by the FAVORITE_IDS strings. Transitions reach the
 * app as the broadcast that getTransitionIntent builds.
 */
package de.velravik.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Connection to Google Play services' location API; keeps geofences around the favourites Home,
 * Work, Quick1 and Quick2. Transitions are broadcast with ACTION_GEOFENCE_TRANSITION.
 */
public class PlayServicesClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "PlayServicesClient";
	public static final String ACTION_GEOFENCE_TRANSITION = "de.velravik.playservices.GEOFENCE_TRANSITION";
	private static final float GEOFENCE_RADIUS_METERS = 200;
	/**
	 * Index i names the fence of the i-th favourite built in addFavoriteGeofences, so this order
	 * must match that array: home, work, quick1, quick2.
	 */
	private static final String[] FAVORITE_IDS = { "home", "work", "quick1", "quick2" };

	private static PlayServicesClient instance = null;

	private Context context;
	private GoogleApiClient googleApiClient;
	/**
	 * Only the most recent listener is kept; each connect call replaces it and nothing clears it.
	 */
	private PlayServicesClientListener listener;

	public static void initClient(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton never holds the activity or
			// service that called first; later calls with another context change nothing.
			instance = new PlayServicesClient(context.getApplicationContext());
		}
	}

	/**
	 * Returns null until initClient has run.
	 */
	public static PlayServicesClient Instance() {
		return instance;
	}

	private PlayServicesClient(Context context) {
		this.context = context;
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	/**
	 * Connects if not yet connected; the listener is told the outcome.
	 */
	public void connect(PlayServicesClientListener listener) {
		this.listener = listener;
		// When already connected, the listener is answered at once on the calling thread.
		if (googleApiClient.isConnected()) {
			listener.connectionStatusPlayServices(true);
		} else if (!googleApiClient.isConnecting()) {
			// While a connection is pending, no second connect is started; the pending onConnected
			// or onConnectionFailed answers the listener set just above.
			googleApiClient.connect();
		}
	}

	public boolean isConnected() {
		return googleApiClient.isConnected();
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.i(TAG, "onConnected");
		if (listener != null) {
			listener.connectionStatusPlayServices(true);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// A suspension is only logged; the listener is not told.
		Log.i(TAG, "onConnectionSuspended " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w(TAG, "onConnectionFailed " + result);
		if (listener != null) {
			listener.connectionStatusPlayServices(false);
		}
	}

	/**
	 * Adds a geofence around each favourite that is set.
	 */
	public void addFavoriteGeofences() {
		// Unset favourites are null here and are skipped below, but each set one keeps the id at
		// its own index.
		Waypoint[] favorites = { FavoriteHelper.getHome(), FavoriteHelper.getWork(), FavoriteHelper.getQuick1(), FavoriteHelper.getQuick2() };
		List<Geofence> geofences = new ArrayList<Geofence>();
		for (int i = 0; i < favorites.length; i++) {
			if (favorites[i] != null) {
				// Favourites are stored in internal coordinates, while the geofence needs WGS84
				// latitude and longitude.
				Position wgs84 = Projection.internalCoordinatesToWGS84(favorites[i].getPosition());
				geofences.add(new Geofence.Builder().setRequestId(FAVORITE_IDS[i])
						.setCircularRegion(wgs84.getLatitude(), wgs84.getLongitude(), GEOFENCE_RADIUS_METERS)
						.setExpirationDuration(Geofence.NEVER_EXPIRE)
						.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build());
			}
		}
		// Fences are built even when not connected but are then dropped; nothing is registered
		// when no favourite is set.
		if (geofences.isEmpty() || !isConnected()) {
			return;
		}
		// With INITIAL_TRIGGER_ENTER, a fence the device is already inside reports an enter
		// transition as soon as it is added.
		GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences).build();
		// Without location permission the call throws SecurityException, which is logged, and no
		// fence is added.
		try {
			LocationServices.GeofencingApi.addGeofences(googleApiClient, request, getTransitionIntent());
		} catch (SecurityException e) {
			Log.e(TAG, "addFavoriteGeofences no location permission");
		}
	}

	public void removeFavoriteGeofences() {
		if (isConnected()) {
			// Removes by all four ids, whether or not each fence was added.
			LocationServices.GeofencingApi.removeGeofences(googleApiClient, Arrays.asList(FAVORITE_IDS));
		}
	}

	private PendingIntent getTransitionIntent() {
		// setPackage limits the broadcast to receivers in this app.
		Intent intent = new Intent(ACTION_GEOFENCE_TRANSITION).setPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call;
		// FLAG_MUTABLE lets Play services add the transition data to it when it fires.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
