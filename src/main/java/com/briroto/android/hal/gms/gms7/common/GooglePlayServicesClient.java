/*
 * Resolves the Google Play services connection callback interfaces through reflection and adapts
 * the caller's listener objects to them with dynamic proxies. init loads ConnectionResult, the two
 * callback interfaces and their methods, then GoogleApiClient, ActivityRecognitionClient and
 * LocationClient, in that order because GoogleApiClient's builder lookups need the interface
 * classes set here. Each proxy compares the invoked Method with the stored ones to route library
 * callbacks onto the caller's listener, translating arguments on the way.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@SuppressWarnings("unused")
public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient {

	public static boolean init() {
		// Turns false only when something here throws; ConnectionResult.init and
		// GoogleApiClient.init catch their own failures, so those two never make it false.
		boolean result = true;

		try {

			ConnectionResult.init();

			_ConnectionCallbacks = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");

			onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);

			onConnectionSuspendedMethod = _ConnectionCallbacks.getMethod("onConnectionSuspended", int.class);

			_OnConnectionFailedListener = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");

			// Needs ConnectionResult._ConnectionResult from the call above; if that lookup failed,
			// this throws and init returns false without initialising the remaining clients.
			onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            GoogleApiClient.init();

            ActivityRecognitionClient.init();

            LocationClient.init();

        } catch (Throwable ignore) {
			result = false;
		}
		
		return result;
	}

	/* package */ static Class<?> _ConnectionCallbacks = null;
	/* package */ static Class<?> _OnConnectionFailedListener = null;

	/* package */ static Method onConnectedMethod = null;
	/* package */ static Method onConnectionSuspendedMethod = null;
	/* package */ static Method onConnectionFailedMethod = null;

	/**
	 * Adapter for the library's ConnectionCallbacks: onConnected passes its Bundle through, while
	 * onConnectionSuspended is split by its integer cause.
	 */
	public static class ConnectionCallbacksProxy implements InvocationHandler
	{
		public static Object create(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
			Class<?>[] classes = new Class<?>[] { GooglePlayServicesClient._ConnectionCallbacks };
		
			ClassLoader loader = GooglePlayServicesClient._ConnectionCallbacks.getClassLoader();

			InvocationHandler handler = new ConnectionCallbacksProxy(callbacks);

			// Defined in the interface's own class loader so the library receives an instance of
			// its own interface type.
			return Proxy.newProxyInstance(loader, classes, handler);
		}
	
		private ConnectionCallbacksProxy(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
			_callbacks = callbacks;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			try {
				if(method.equals(GooglePlayServicesClient.onConnectedMethod)) {
					_callbacks.onConnected((Bundle) args[0]);
				} else if(method.equals(GooglePlayServicesClient.onConnectionSuspendedMethod)) {
					// Cause 1 maps to onDisconnected and 2 to onNetworkLost; any other cause is
					// dropped.
					switch((Integer) args[0]) {
					case 1:
						_callbacks.onDisconnected();
						break;
					case 2:
						_callbacks.onNetworkLost();
						break;
					}
				} else {
					return method.invoke(_callbacks, args);
				}
			} catch(Throwable ignore) {
			}

			// Null fits the void return of the handled callbacks; a listener exception is
			// swallowed and never reaches the library.
			return null;
		}

		private GooglePlayServicesClient.ConnectionCallbacks _callbacks;
	}

	/**
	 * Adapter for the library's OnConnectionFailedListener, built the same way as
	 * ConnectionCallbacksProxy.
	 */
	public static class OnConnectionFailedListenerProxy implements InvocationHandler {
		public static Object create(GooglePlayServicesClient.OnConnectionFailedListener listener) {
			Class<?>[] classes = new Class<?>[] { GooglePlayServicesClient._OnConnectionFailedListener };
		
			ClassLoader loader = GooglePlayServicesClient._OnConnectionFailedListener.getClassLoader();

			InvocationHandler handler = new OnConnectionFailedListenerProxy(listener);

			return Proxy.newProxyInstance(loader, classes, handler);
		}
	
		private OnConnectionFailedListenerProxy(GooglePlayServicesClient.OnConnectionFailedListener listener) {
			_listener = listener;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			try {
				if(method.equals(GooglePlayServicesClient.onConnectionFailedMethod)) {
					// The library's result object is wrapped so the listener gets this package's
					// ConnectionResult with its reflective getErrorCode.
					_listener.onConnectionFailed(new ConnectionResult(args[0]));
				}
				else {
					return method.invoke(_listener, args);
				}
			} catch(Throwable ignore) {
			}

			return null;
		}

		private GooglePlayServicesClient.OnConnectionFailedListener _listener;
	}
}
