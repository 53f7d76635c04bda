/*
 * Combines the platform LocationManager's GPS, network and passive providers into one
 * GLocationProvider. start obtains the manager, or polls for permission first, and then starts the
 * listeners enabled by the current profile. Each listener passes fixes to reportLocation, which
 * forwards only fixes that isBetterLocation ranks above the last one. updateState merges the
 * per-source networkState and gpsState into one state that is reported to the listener. While GPS
 * has a fix, network updates are stopped, and the idle timer brings them back after GPS is lost.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;

import java.util.List;

class LocationProvider implements GLocationProvider
{
    public static final int STATE_NONE = 0;

    public static final int STATE_DISABLED = 0;
    public static final int STATE_UNAVAILABLE = 0;
    public static final int STATE_AVAILABLE = 0;
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_IDLE = 0;

    Context context;
    /**
     * Non-null only while a GpsIdleTimer is posted; the timer clears it itself when it runs.
     */
    GpsIdleTimer idleTimer;
    PermissionTimer permissionTimer;
    private GLocationListener listener;
    private Handler handler;
    /**
     * Merged state last reported to the listener; only setState changes it.
     */
    private int state;
    /**
     * Per-source states, written by the listeners through setNetworkState and setGpsState and
     * reset to 1 directly by their stopUpdates.
     */
    int networkState;
    int gpsState;

    private static final int MAX_TIME_DELTA_MS = 2 * 60 * 1000;

    private LocationManager locationManager;
    private GLocationProfile profile;

    private NetworkLocationListener networkListener;

    private PassiveLocationListener passiveListener;

    private GpsLocationListener gpsListener;
    /**
     * Last fix passed to the listener; restart clears it so that the next fix is always accepted.
     */
    private Location lastLocation;
    private boolean useGps, useNetwork, usePassive;
    /**
     * Set by an accepted GPS fix and cleared when GPS stops or the idle timer fires; while it is
     * true, startNetwork does nothing.
     */
    boolean gpsFixed;

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the calling thread's Looper
     * and both timers run there. applyProfile(null) selects GPS and network without passive;
     * locationManager is still null, so its restart starts nothing.
     */
    public LocationProvider(Context context)
    {
        this.context = context;
        state = 1;
        networkState = 1;
        gpsState = 1;
        handler = new Handler();
        lastLocation = null;
        gpsFixed = false;
        applyProfile(null);
    }

    @Override
    public void start()
    {
        // locationManager doubles as the started flag, so a second start call does nothing.
        if (locationManager == null)
        {
            if (!hasLocationPermission(context))
            {
                // Without permission, the PermissionTimer polls and calls start again once
                // permission is granted.
                startPermissionTimer(this);
                return;
            }
            try
            {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                startGps();
                startNetwork();
                startPassive();
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
                // Stopping rolls back whichever listeners did start and nulls locationManager, so
                // start can be retried.
                stop();
            }
        }
    }

    @Override
    public void stop()
    {
        stopPermissionTimer();
        if (locationManager != null)
        {
            try
            {
                stopNetwork();
                stopGps();
                stopPassive();
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
            // Cleared even when stopping a listener throws, so isStarted turns false either way.
            locationManager = null;
        }
    }

    @Override
    public boolean isStarted()
    {
        return (locationManager != null);
    }

    @Override
    public GLocation getLastKnownLocation()
    {
        Location bestLocation = null;
        if (!hasLocationPermission(context))
            return null;
        try
        {
            // Uses its own LocationManager lookup, so it works before start. Each enabled
            // provider's cached fix is ranked with isBetterLocation; an exception ends the scan,
            // and the best fix found so far is returned.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers)
            {
                Location location = locationManager.getLastKnownLocation(provider);
                if ((location != null) && isBetterLocation(location, bestLocation))
                    bestLocation = location;
            }
        }
        catch (Throwable e)
        {
        }
        return (bestLocation == null) ? null : toGLocation(bestLocation);
    }

    @Override
    public void setLocationListener(GLocationListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void applyProfile(GLocationProfile profile)
    {
   	    this.profile = profile;
   	    if(this.profile!=null)
   	    {
   	        // Source bit mask: 1 selects GPS, 2 network and 4 passive; for example, a mask of 3
   	        // enables GPS and network only.
   	        int mask = this.profile.getSource();
   	        useGps = ((mask & 1)!=0);
   	        useNetwork = ((mask & 2)!=0);
   	        usePassive = ((mask & 4)!=0);
   	    }
   	    else
   	    {
   	        useGps = true;
   	        useNetwork = true;
   	        usePassive = false;
   	    }
        // If already started, restarting applies the new sources and the GPS frequency and
        // distance at once.
        restart();
    }

    /**
     * Types 0 to 3 each build a profile through CoreFactory, with type 0 differing only in its
     * second argument; any other type returns null, which applyProfile treats as the default
     * sources.
     */
    public static GLocationProfile createProfile(int type)
    {
        GLocationProfile profile = null;
        switch (type)
        {
        case 0:
            profile = com.briroto.android.core.CoreFactory.createProfile(
                type, 1, 3,
                100, 0.0, 0);
            break;
        case 1:
            profile = com.briroto.android.core.CoreFactory.createProfile(
               type, 0, 3,
               100, 0.0, 0);
            break;
        case 2:
            profile = com.briroto.android.core.CoreFactory.createProfile(
               type, 0, 3,
               100, 0.0, 0);
            break;
        case 3:
            profile = com.briroto.android.core.CoreFactory.createProfile(
                  type, 0, 3,
                  100, 0.0, 0);
            break;
        }
        return profile;
    }

    protected boolean reportLocation(String name, Location location)
    {
        // Without a listener no fix is accepted, so callers never mark a source state 3 or stop
        // network updates.
        if (listener != null)
        {
            if (isBetterLocation(location, lastLocation))
            {
                lastLocation = location;
                GLocation gloc = toGLocation(location);
                listener.locationChanged(gloc);
                return true;
            }
        }
        return false;
    }

    public static GLocation toGLocation(Location location)
    {
        long time = location.getTime();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Optional readings that the fix lacks become Float.NaN; the last constructor argument is
        // always NaN.
        float speed = (location.hasSpeed()) ? location.getSpeed() : Float.NaN;
        float bearing = (location.hasBearing()) ? location.getBearing() : Float.NaN;
        float altitude = (location.hasAltitude()) ? (float) location.getAltitude() : Float.NaN;
        float accuracy = (location.hasAccuracy()) ? location.getAccuracy() : Float.NaN;
        return new com.briroto.android.lib.Location(time,
                latitude, longitude, speed, bearing, altitude, accuracy,
                Float.NaN);
    }

    private void setState(int nextState)
    {
        if (nextState != state)
        {
            state = nextState;
            if (listener != null)
                listener.stateChanged(state);
        }
    }

    // Combine the network and GPS states; state 3 wins over 1, which wins over the rest.
    private void updateState()
    {
        // Example: network 3 with GPS 4 gives 3; network 2 with GPS 4 gives 4; network 1 with GPS
        // 2 gives 1; equal states pass through unchanged.
        if (networkState == gpsState)
        {
            setState(gpsState);
        }
        else if ((3 == networkState) || (3 == gpsState))
        {
            setState(3);
        }
        else if ((1 == networkState) || (1 == gpsState))
        {
            setState(1);
        }
        else
        {
            setState(4);
        }
    }

    protected void setNetworkState(int nextState)
    {
        // A move to 1 is ignored while the current state is 3, so an enabled or available notice
        // does not undo a source that is delivering fixes; for example, network at 3 receiving
        // AVAILABLE stays at 3.
        if ((nextState != networkState) && ((1 != nextState) || (3 != networkState)))
        {
            networkState = nextState;
            updateState();
        }
    }

    protected void setGpsState(int nextState)
    {
        // Same rule as setNetworkState, applied to the GPS source.
        if ((nextState != gpsState) && ((1 != nextState) || (3 != gpsState)))
        {
            gpsState = nextState;
            updateState();
        }
    }

    public static boolean hasLocationPermission(Context context)
    {
        // Either fine or coarse permission is enough.
        return ContextHolderImpl.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                ContextHolderImpl.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected void startNetwork()
    {
        // Skipped while GPS holds a fix; the idle timer also calls it to resume network updates
        // after GPS is lost.
        if(!gpsFixed && networkListener==null && useNetwork)
        {
            networkListener = new NetworkLocationListener(this);
            networkListener.startUpdates(locationManager, 0, 0);
        }
    }

    protected void stopNetwork()
    {
        if (networkListener != null)
        {
            networkListener.stopUpdates(locationManager);
            networkListener = null;
        }
    }

    protected void startPassive()
    {
        if(passiveListener == null && usePassive)
        {
            passiveListener = new PassiveLocationListener(this);
            passiveListener.startUpdates(locationManager, 0, 0);
        }
    }

    protected void stopPassive()
    {
        if(passiveListener!=null)
        {
            passiveListener.stopUpdates(locationManager);
            passiveListener = null;
        }
    }

    protected void startGps()
    {
        if (gpsListener == null && useGps)
        {
            // Without a profile, the GPS request uses a zero interval and zero distance; network
            // and passive always use zero.
            long frequency = 0;
            float distance = 0;
            if (profile != null)
            {
                frequency = profile.getFrequency();
                distance = (float) profile.getDistance();
            }
            gpsListener = new GpsLocationListener(this);
            gpsListener.startUpdates(locationManager, frequency, distance);
        }
    }

    protected void stopGps()
    {
        if (gpsListener != null)
        {
            gpsListener.stopUpdates(locationManager);
            gpsListener = null;
        }
    }

    protected void startIdleTimer()
    {
        if (idleTimer == null )
        {
            Debug.log(Debug.INFO, "[LocationProvider] Starting location timer");
            idleTimer = new GpsIdleTimer(this);
            // Ten-second delay; if posting fails, the field is cleared so that a later call can
            // try again.
            if (!handler.postDelayed(idleTimer, 10 * 1000))
                idleTimer = null;
        }
    }

    protected void stopIdleTimer()
    {
        if (idleTimer != null)
        {
            Debug.log(Debug.INFO, "[LocationProvider] Stopping location timer");
            handler.removeCallbacks(idleTimer);
            idleTimer = null;
        }
    }

    protected void startPermissionTimer(GLocationProvider provider)
    {
        if (permissionTimer == null )
        {
            Debug.log(Debug.INFO, "[LocationProvider] Starting permission timer");
            permissionTimer = new PermissionTimer(this, provider);
            // Fifteen-second delay, with the field cleared on a failed post as for the idle timer.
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

    protected void restart()
    {
        stopGps();
        stopNetwork();
        stopPassive();
        // With lastLocation cleared, the next fix from any source is accepted regardless of its
        // time or accuracy.
        lastLocation = null;
        // Listeners restart only after start has obtained the manager.
        if (locationManager != null)
        {
            startGps();
            startNetwork();
            startPassive();
        }
    }

    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        // A null current best means any fix wins, which lets getLastKnownLocation accept the first
        // provider's fix.
        if (currentBestLocation == null)
            return true;
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a fix 3 minutes newer wins before accuracy is checked; a fix 3 minutes older
        // loses.
        boolean isSignificantlyNewer = timeDelta > MAX_TIME_DELTA_MS;
        boolean isSignificantlyOlder = timeDelta < -MAX_TIME_DELTA_MS;
        boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer)
            return true;
        // If the new location is more than two minutes older, it must be worse
        else if (isSignificantlyOlder)
            return false;
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The accuracy difference is truncated to int, so differences under one metre count as
        // equal; for example, 10.4 against 10.0 gives 0, and a newer fix then wins through the
        // second rule.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Example: a fix 30 s newer with accuracy 15 against 10 is less accurate by 5, so it wins
        // only when it comes from the same provider; any more accurate fix within two minutes
        // either way wins.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = equalsOrBothNull(location.getProvider(), currentBestLocation.getProvider());
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
            return true;
        else if (isNewer && !isLessAccurate)
            return true;
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
            return true;
        return false;
    }

    private boolean equalsOrBothNull(String a, String b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public String toString()
    {
        return "com.briroto.android.hal.LocationProvider";
    }
}
