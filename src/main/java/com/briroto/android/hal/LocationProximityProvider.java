/*
 * Monitors regions through LocationManager proximity alerts. Each region gets its own broadcast
 * action, PendingIntent and dynamically registered RegionReceiver, and _receivers maps each region
 * to its receiver so that repeated starts are skipped and stops can undo the registration. While
 * DeviceState reports the device is not ready, regions are held in _pendingRegions. A single
 * ProximityRetryTask is then posted on the Handler; it re-queues itself until the device is ready,
 * and then starts every pending region. stopMonitoring() removes the region from the queue and
 * cancels the retry once the queue is empty.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.lib.Debug;

import java.util.Enumeration;

class LocationProximityProvider implements GProximityProvider
{
    public LocationProximityProvider(Context context)
    {
        _context = context;
        _lm = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
        _receivers = new GHashtable<GRegion, RegionReceiver>();
        // The no-argument Handler binds to the Looper of the thread that constructs the provider,
        // so retries run on that thread, and that thread must have a Looper.
        _handler = new Handler();
    }

    @Override
    public void setProximityListener(GProximityListener listener)
    {
        _proximityListener = listener;
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        if (!_receivers.contains(region))
        {
            // Not ready: the region waits in the pending queue and is started later by
            // ProximityRetryTask instead of being registered now.
            if (!DeviceState.isReady(_context))
            {
                queueRegion(this, region);
            }
            else
            {
                Helpers.log(Debug.INFO, "ProximityProvider: startMonitoring: Region Count: " + _receivers.size());


                // A region whose hashCode() is 42 gets the action
                // "com.briroto.android.hal.proximity.REGION_42". Each receiver's filter therefore
                // matches only its own region's alerts.
                String action = PROXIMITY_ALERT_ACTION + "_" + region.hashCode();
                Intent proximityIntent = new Intent(action);

                // Request code and flags are both 0. The per-region action keeps each region's
                // PendingIntent separate.
                PendingIntent pending = PendingIntent.getBroadcast(_context, 0, proximityIntent, 0);

                RegionReceiver receiver = new RegionReceiver(this, pending, region);
                IntentFilter filter = new IntentFilter(action);
                _context.registerReceiver(receiver, filter);

                // An expiration of -1 means the alert never expires. The radius is narrowed to
                // float as the API requires.
                _lm.addProximityAlert(region.getLatitude(), region.getLongitude(),
                        (float)region.getRadius(), -1, pending);

                //Store _receivers to ensure we don't double add listeners
                //Also use _receivers to remove listeners when they are no longer needed
                _receivers.put(region, receiver);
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
        // The region is dequeued first, so a region still waiting for readiness is not registered
        // later by the retry task.
        dequeueRegion(region);

        RegionReceiver receiver = _receivers.get(region);
        // If the device is not ready, the alert and receiver are left in place and the region
        // stays in _receivers.
        if (receiver != null && DeviceState.isReady(_context))
        {
            Helpers.log(Debug.INFO, "ProximityProvider: stopMonitoring: Region Count: " + _receivers.size());

            _lm.removeProximityAlert(receiver.getPendingIntent());
            _context.unregisterReceiver(receiver);
            _receivers.remove(region);
        }
    }

    @Override
    public void locationChanged(GLocation location)
    {
    }

    @Override
    public GArray<GRegion> detachRegions()
    {
        // The keys are copied before any stop, because stopMonitoring() removes entries from
        // _receivers. Only registered regions are returned; regions still in the pending queue are
        // not included.
        GVector<GRegion> regions = new GVector<GRegion>(_receivers.size());
        Enumeration<GRegion> keys = _receivers.keys();
        while (keys.hasMoreElements())
        {
            regions.addElement(keys.nextElement());
        }
        for (GRegion region : regions)
        {
            stopMonitoring(region);
        }
        return regions;
    }

    /**
     * A null region only makes sure a retry is scheduled; ProximityRetryTask uses this form to
     * reschedule itself. Duplicate regions are queued once.
     */
    protected void queueRegion(LocationProximityProvider parent, GRegion region)
    {
        if (region != null)
        {
            if (_pendingRegions == null)
            {
                _pendingRegions = new GVector<GRegion>();
            }

            if (!_pendingRegions.contains(region))
            {
                _pendingRegions.add(region);
            }
        }

        // At most one retry is posted at a time. If postDelayed returns false, the field is
        // cleared so that a later call can post again.
        if (_retryTask == null)
        {
            _retryTask = new ProximityRetryTask(this, parent);
            if (!_handler.postDelayed(_retryTask, 15000L))
            {
                _retryTask = null;
            }
        }

    }

    protected void dequeueRegion(GRegion region)
    {
        if (_pendingRegions != null && region != null )
        {
            _pendingRegions.remove(region);
        }

        // The pending retry is cancelled once nothing is left to start.
        if ((_pendingRegions == null || _pendingRegions.length() == 0) && _retryTask != null)
        {
            _handler.removeCallbacks(_retryTask);
            _retryTask = null;
        }
    }

    /**
     * Package-private because RegionReceiver reads this listener, and ProximityRetryTask reads and
     * changes _context, _pendingRegions and _retryTask.
     */
    GProximityListener _proximityListener;
    Context _context;
    GVector<GRegion> _pendingRegions;
    ProximityRetryTask _retryTask;

    private Handler _handler;
    private LocationManager _lm;
    private GHashtable<GRegion, RegionReceiver> _receivers;

    /**
     * RegionReceiver checks incoming actions against this same prefix; the per-region action adds
     * "_" and a hash code after it.
     */
    private static final String PROXIMITY_ALERT_ACTION = "com.briroto.android.hal.proximity.REGION";
}
