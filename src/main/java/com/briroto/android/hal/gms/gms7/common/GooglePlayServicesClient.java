package com.briroto.android.hal.gms.gms7.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;

import java.lang.reflect.Method;

@SuppressWarnings("unused")
public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient {

	/**
	 * Order matters: ConnectionResult must load first because its class is a parameter type of
	 * onConnectionFailed.
	 */
	public static boolean init() {
		boolean result = true;

		try {

			ConnectionResult.init();

			_ConnectionCallbacks = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");

			onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);

			onConnectionSuspendedMethod = _ConnectionCallbacks.getMethod("onConnectionSuspended", int.class);

			_OnConnectionFailedListener = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");

			onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            // These init calls return nothing here, so their own failures do not make this method
            // return false.
            GoogleApiClient.init();

            ActivityRecognitionClient.init();

            LocationClient.init();

        } catch (Throwable ignore) {
			// Also reached when ConnectionResult.init failed, since _ConnectionResult is then null
			// and getMethod throws.
			result = false;
		}
		
		return result;
	}

	/* package */ static Class<?> _ConnectionCallbacks = null;
	/* package */ static Class<?> _OnConnectionFailedListener = null;

	/* package */ static Method onConnectedMethod = null;
	/* package */ static Method onConnectionSuspendedMethod = null;
	/* package */ static Method onConnectionFailedMethod = null;

}
