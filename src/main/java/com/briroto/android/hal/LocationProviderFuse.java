/*
 * Supplies locations through the LocationClient that GooglePlayServicesUtil creates, not through
 * LocationManager. start creates and connects the client. onConnected then requests updates with
 * the stored LocationRequest or, lacking permission, polls with FusePermissionTimer, which makes
 * the same request once permission exists. applyProfile rebuilds the request and re-requests
 * updates only when already connected and permitted. Fixes are forwarded unfiltered; the reported
 * state moves to 3 on a fix, or to 2 when device location mode is off.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.LocationClient;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;
import com.briroto.android.lib.Debug;

class LocationProviderFuse implements GLocationProvider,
    GooglePlayServicesClient.ConnectionCallbacks ,
    GooglePlayServicesClient.OnConnectionFailedListener,
    LocationListener
{
    LocationClient locationClient;
    LocationRequest locationRequest;
    Context context;
    FusePermissionTimer permissionTimer;
    private Handler handler;
    private GLocationListener listener;
    private int state;
    /**
     * Set in onConnected and cleared by stop, onDisconnected and onNetworkLost; restart and
     * getLastKnownLocation act only while it is true.
     */
    private boolean connected;

    /**
     * All three checks must pass, including the version threshold; any exception counts as
     * unsupported.
     */
    public static boolean isSupported(Context context)
    {
        boolean result = false;
        try
        {
            result = GooglePlayServicesUtil.isSupported(context) &&
                GooglePlayServicesUtil.isVersionSupported(context, 4000000) &&
                GooglePlayServicesUtil.isLocationSupported(context);
        }
        catch (Throwable e)
        {
        }
        return result;
    }

    public LocationProviderFuse(Context context)
    {
        this.context = context;
        state = 1;
        connected = false;
        // Default profile type 3; restart does nothing here because connected is still false.
        applyProfile(LocationProvider.createProfile(3));
    }

    @Override
    public void start()
    {
        // Create a new location client, using the enclosing class to handle callbacks.
        if (locationClient == null)
        {
            // Updates are requested later in onConnected, not here.
            locationClient = GooglePlayServicesUtil.createLocationClient(context, this, this);
            locationClient.connect();
        }
    }

    @Override
    public void stop()
    {
        if (locationClient != null)
        {
            locationClient.disconnect();
            // Clearing the client makes isStarted false and lets the next start create a new one.
            locationClient = null;
            connected = false;
        }
    }

    @Override
    public boolean isStarted()
    {
        return (locationClient != null);
    }

    @Override
    public GLocation getLastKnownLocation()
    {
        if ((locationClient != null) && connected && LocationProvider.hasLocationPermission(context))
        {
            Location location = locationClient.getLastLocation();
            if (location != null)
                return LocationProvider.toGLocation(location);
        }
        return null;
    }

    @Override
    public void setLocationListener(GLocationListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void applyProfile(GLocationProfile profile)
    {
        // A null profile falls back to type 3, as in the constructor.
        locationRequest = createRequest((profile == null) ? LocationProvider.createProfile(3) : profile);
        restart();
    }

    protected void restart()
    {
        if (LocationProvider.hasLocationPermission(context))
        {
            // When not yet connected, onConnected later uses the request stored above.
            if (connected)
                locationClient.requestLocationUpdates(locationRequest, this);
        }
    }

    protected LocationRequest createRequest(GLocationProfile profile)
    {
        // Only priority and frequency reach the request; the profile's distance is not used.
        LocationRequest request = LocationRequest.create();
        request.setPriority(profile.getPriority());
        request.setInterval(profile.getFrequency());
        return request;
    }

    protected void setState(int nextState)
    {
        if (nextState != state)
        {
            state = nextState;
            if (listener != null)
                listener.stateChanged(state);
        }
    }

    final boolean isLocationModeEnabled()
    {
        // From KitKat on, the LOCATION_MODE setting decides. If that setting is missing, or on
        // older versions, the check falls back to whether the allowed-providers list contains the
        // GPS provider name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return (mode != Settings.Secure.LOCATION_MODE_OFF);
            }
            catch(Settings.SettingNotFoundException e)
            {
            }
        }
        String providers = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    protected void startPermissionTimer(GLocationProvider provider)
    {
        if (permissionTimer == null )
        {
            Debug.log(Debug.INFO, "[LocationProvider] Starting permission timer");
            permissionTimer = new FusePermissionTimer(this, provider);
            // The handler is created on first use, bound to the calling thread's Looper.
            if (handler == null)
                handler = new Handler();
            if (!handler.postDelayed(permissionTimer, 15 * 1000))
                permissionTimer = null;
        }
    }

    protected void stopPermissionTimer()
    {
        if (permissionTimer != null)
        {
            Debug.log(Debug.INFO, "[LocationProvider] Stopping permission timer");
            handler.removeCallbacks(permissionTimer);
            permissionTimer = null;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Fixes are not compared or filtered here; with no listener, they are dropped without
        // changing state.
        if (listener != null)
        {
            GLocation gLocation = LocationProvider.toGLocation(location);
            setState(3);
            listener.locationChanged(gLocation);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        connected = true;
        if (!LocationProvider.hasLocationPermission(context))
        {
            // Passing this means the timer requests updates on this provider once permission
            // appears.
            startPermissionTimer(this);
        }
        else
        {
            locationClient.requestLocationUpdates(locationRequest, this);
            // Updates are still requested when location mode is off; state 2 only reports that.
            if (!isLocationModeEnabled())
                setState(2);
        }
    }

    @Override
    public void onDisconnected()
    {
        // Stopping the timer keeps a queued check from requesting updates after the connection is
        // gone.
        stopPermissionTimer();
        connected = false;
    }

    @Override
    public void onNetworkLost()
    {
        connected = false;
    }

    @Override
    public String toString()
    {
        return "com.briroto.android.hal.LocationProviderFuse";
    }
}
