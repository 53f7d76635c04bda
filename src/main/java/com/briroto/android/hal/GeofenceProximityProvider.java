package com.briroto.android.hal;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Proximity monitoring through Play Services geofences. All regions share one PendingIntent and
 * one receiver, and a region is matched back by its request id.
 */
class GeofenceProximityProvider
    implements GProximityProvider,
    GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener,
    LocationClient.OnAddGeofencesResultListener,
    LocationClient.OnRemoveGeofencesResultListener
{
    ///////////////
    // GeofenceProximityProvider
    ///////////////

    public static boolean isSupported(Context context)
    {
        // The device may not have location provider support from Google.
        if (GooglePlayServicesUtil.isSupported(context) == false)
        {
            return false;
        }

        // It's possible that the device doesn't support geofencing. Double check it quickly
        // just to be safe.
        if (GooglePlayServicesUtil.isGeofencingSupported(context) == false)
        {
            return false;
        }

        // Geofencing also requires the fine location permission.
        return ContextHolderImpl.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public GeofenceProximityProvider(Context context)
    {
        // _regionsById is keyed by region id, and its values are the regions.
        _context = context;
        _regionsById = new GHashtable<String, GRegion>();
        _connected = false;

        _action = createAction(context);
        _pendingIntent = createPendingIntent(context, _action);
    }

    @Override
    public void setProximityListener(GProximityListener listener)
    {
        _proximityListener = listener;
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        // Don't try to re-add the same region twice.
        if (!_regionsById.contains(region))
        {
            // Store the name to region map internally so that we can map the event
            // back onto something we know how to process.
            _regionsById.put(region.getId(), region);

            // If the client isn't connected yet, then we rely on the code in
            // onConnected() to add the region to the list of regions being
            // monitored.
            connect();
            if (_connected)
            {
                Vector<Geofence> geofences = new Vector<Geofence>(1);
                geofences.addElement(buildGeofence(region));
                _locationClient.addGeofences(geofences, _pendingIntent, this);
            }
        }
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        for (GRegion region : regions)
        {
            startMonitoring(region);
        }
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        // If the client is connected yet, then we can go ahead and try and
        // remove the region from monitoring.
        if (_connected)
        {
            Vector<String> idsToRemove = new Vector<String>(1);
            idsToRemove.addElement(region.getId());
            _locationClient.removeGeofences(idsToRemove, this);
        }

        // The region may not actually be in the list of regions that are
        // being monitored. Don't worry, our remove here is a no-op.
        _regionsById.remove(region.getId());

        // If there are no more regions being monitored, go ahead and remove
        // our listeners from the client.
        if (_regionsById.size() == 0)
        {
            disconnect();
        }
    }

    @Override
    public void locationChanged(GLocation location)
    {
        // no-op
    }

    @Override
    public GArray<GRegion> detachRegions()
    {
        // Regions are copied first because stopMonitoring() removes entries from the map during
        // the loop.
        GVector<GRegion> regions = new GVector<GRegion>(_regionsById.size());
        Enumeration<GRegion> values = _regionsById.elements();
        while (values.hasMoreElements())
        {
            regions.addElement(values.nextElement());
        }
        for (GRegion region : regions)
        {
            stopMonitoring(region);
        }
        return regions;
    }

    private void connect()
    {
        // Each piece is created only if missing, so repeated calls are harmless.
        if (_locationClient == null)
        {
            _locationClient = GooglePlayServicesUtil.createLocationClient(_context, this, this);
            _locationClient.connect();
        }

        if (_receiver == null)
        {
            _receiver = new GeofenceReceiver(this);
            IntentFilter filter = new IntentFilter(_action);
            _context.registerReceiver(_receiver, filter);
        }
    }

    private void disconnect()
    {
        // Unregister the receiver that processes our geofencing callbacks. This needs
        // to be called manually since we did a manual register during our connect().
        if (_receiver != null)
        {
            _context.unregisterReceiver(_receiver);
            _receiver = null;
        }

        if (_locationClient != null)
        {
            // Clears _connected here since onDisconnected() may not be called after an explicit
            // disconnect.
            _locationClient.disconnect();
            _locationClient = null;
            _connected = false;
        }
    }

    private String createAction(Context context)
    {
        // Every instance uses the same action, so one receiver handles all geofence events.
        return GeofenceProximityProvider.ACTION_PREFIX;
    }

    private PendingIntent createPendingIntent(Context context, String action)
    {
        Intent intent = new Intent(action);

        // Explicitly set the package on this intent otherwise the receiver won't
        // get it unless it's declared in the outer package.
        intent.setPackage(_context.getPackageName());

        // Deliver the broadcast to stopped packages as well.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for this action.
        return PendingIntent.getBroadcast(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Geofence buildGeofence(GRegion region)
    {
        // Never expires; triggers on both enter (1) and exit (2).
        Geofence.Builder builder = new Geofence.Builder();
        builder.setCircularRegion(region.getLatitude(), region.getLongitude(), (float)region.getRadius());
        builder.setRequestId(region.getId());
        // An expiration of -1 means the geofence never expires. Transition types 3 = enter (1) |
        // exit (2).
        builder.setExpirationDuration(-1L);
        builder.setTransitionTypes(3);

        return builder.build();
    }

    /**
     * Re-adds every known region after connecting. Regions added before the connection exist only
     * in the map until this runs.
     */
    private void addAllGeofences()
    {
        int count = _regionsById.size();
        if (count != 0)
        {
            Vector<Geofence> geofences = new Vector<Geofence>(count);
            for (Enumeration<GRegion> enm = _regionsById.elements(); enm.hasMoreElements();)
            {
                GRegion region = enm.nextElement();
                geofences.addElement(buildGeofence(region));
            }
            _locationClient.addGeofences(geofences, _pendingIntent, this);
        }
    }

    ///////////////
    // LocationClient.OnAddGeofencesResultListener
    ///////////////

    @Override
    public void onAddGeofencesResult(int statusCode)
    {
        // Ignored
    }

    ////////////////
    // LocationClient.OnRemoveGeofencesResultListener
    ////////////////

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent)
    {
        // Ignored
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode)
    {
        // Ignored
    }

    ///////////////
    // GooglePlayServicesClient.ConnectionCallbacks
    ///////////////

    @Override
    public void onConnected(Bundle bundle)
    {
        _connected = true;
        addAllGeofences();
    }

    @Override
    public void onDisconnected()
    {
        _connected = false;
    }

    ///////////////
    // GooglePlayServicesClient.OnConnectionFailedListener
    ///////////////

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Ignored. Be safe about side-effects and don't try and restart anything on failure.
    }

    /**
     * Marks the client as unusable, and nothing reconnects it here. A later onConnected() re-adds
     * every region.
     */
    @Override
    public void onNetworkLost()
    {
        _connected = false;
    }

    private GeofenceReceiver _receiver;
    private String _action;
    private LocationClient _locationClient;
    private boolean _connected;
    GHashtable<String, GRegion> _regionsById;
    GProximityListener _proximityListener;
    private Context _context;
    private PendingIntent _pendingIntent;

    static final String ACTION_PREFIX = "com.briroto.android.hal.proximity.REGION";
}
