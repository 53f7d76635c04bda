package com.briroto.android.hal.gms.gms7.common;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy adapting the Play services failure listener to the local listener type.
 */
public class GooglePlayServicesClient$OnConnectionFailedListenerProxy implements InvocationHandler {
	public static Object create(GooglePlayServicesClient.OnConnectionFailedListener listener) {
		Class<?>[] classes = new Class<?>[] { GooglePlayServicesClient._OnConnectionFailedListener };
		
		ClassLoader loader = GooglePlayServicesClient._OnConnectionFailedListener.getClassLoader();

		InvocationHandler handler = new GooglePlayServicesClient$OnConnectionFailedListenerProxy(listener);

		return Proxy.newProxyInstance(loader, classes, handler);
	}
	
	private GooglePlayServicesClient$OnConnectionFailedListenerProxy(GooglePlayServicesClient.OnConnectionFailedListener listener) {
		_listener = listener;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		try {
			if(method.equals(GooglePlayServicesClient.onConnectionFailedMethod)) {
				// The raw result is wrapped so the listener reads its error code through
				// reflection.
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
