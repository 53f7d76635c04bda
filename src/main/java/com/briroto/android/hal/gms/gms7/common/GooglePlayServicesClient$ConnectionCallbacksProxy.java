package com.briroto.android.hal.gms.gms7.common;

import android.os.Bundle;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Dynamic proxy that implements the Play services ConnectionCallbacks interface and forwards to
 * the local callbacks type.
 */
public class GooglePlayServicesClient$ConnectionCallbacksProxy implements InvocationHandler
{
	public static Object create(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		Class<?>[] classes = new Class<?>[] { GooglePlayServicesClient._ConnectionCallbacks };
		
		ClassLoader loader = GooglePlayServicesClient._ConnectionCallbacks.getClassLoader();

		InvocationHandler handler = new GooglePlayServicesClient$ConnectionCallbacksProxy(callbacks);

		return Proxy.newProxyInstance(loader, classes, handler);
	}
	
	private GooglePlayServicesClient$ConnectionCallbacksProxy(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		_callbacks = callbacks;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

		try {
			// Method identity relies on the Method objects saved by GooglePlayServicesClient.init.
			if(method.equals(GooglePlayServicesClient.onConnectedMethod)) {
				_callbacks.onConnected((Bundle) args[0]);
			} else if(method.equals(GooglePlayServicesClient.onConnectionSuspendedMethod)) {
				// Only causes 1 and 2 are mapped; any other suspension cause is dropped.
				switch((Integer) args[0]) {
				case 1:
					_callbacks.onDisconnected();
					break;
				case 2:
					_callbacks.onNetworkLost();
					break;
				}
			} else {
				// Other calls, such as Object methods, go to the wrapped callbacks; any exception
				// yields null.
				return method.invoke(_callbacks, args);
			}
		} catch(Throwable ignore) {
		}

		return null;
	}

	private GooglePlayServicesClient.ConnectionCallbacks _callbacks;
}
