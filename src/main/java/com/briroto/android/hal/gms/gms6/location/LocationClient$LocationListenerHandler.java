package com.briroto.android.hal.gms.gms6.location;

import android.location.Location;

import com.briroto.android.hal.gms.location.LocationListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

	//
	//	LocationListenerHandler
	//
	public class LocationClient$LocationListenerHandler implements InvocationHandler
	{
	    /**
	     * Each call builds a new proxy implementing the Play Services LocationListener around the
	     * given listener.
	     */
	    public static Object create(LocationListener listener)
	    {
	        return Proxy.newProxyInstance(LocationClient.locationListenerClass.getClassLoader(), new Class[] { LocationClient.locationListenerClass }, new LocationClient$LocationListenerHandler(listener));
	    }
	
	    private LocationClient$LocationListenerHandler(LocationListener listener)
	    {
	        super();
	        this.listener = listener;
	    }
	
	    @Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	    {
	        try {
	            if (method.equals(LocationClient.onLocationChangedMethod)) {
	                listener.onLocationChanged((Location)args[0]);
	            } else if (method.equals(LocationClient.hashCodeMethod)) {
	            	// equals and hashCode forward to the wrapped listener, so two proxies around
	            	// one listener compare equal. removeLocationUpdates depends on this.
	            	return listener.hashCode();
	            } else if (method.equals(LocationClient.equalsMethod)) {
                    try {
                        // Throws, and so gives false, when the argument is null, not a proxy, or a
                        // proxy with another handler type.
                        LocationClient$LocationListenerHandler other = (LocationClient$LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return listener.equals(other.listener);
                    } catch (Exception e) {
                        return false;
                    }
	            } else {
	                return method.invoke(LocationClient.locationListenerClass, args);
	            }
	        } catch (Throwable e) {
	        }
	        return null;
	    }
	
	    private LocationListener listener;
	}
