/*
 * Turns geofence broadcasts into region enter and leave callbacks for the
 * GeofenceProximityProvider that registered it. The receiver reads the owner's listener and its
 * id-to-region map directly. For each triggering geofence, the request id is looked up in that
 * map, and the matching region is passed to regionEntered or regionLeft. Broadcasts are dropped
 * when the action does not match, no listener is set, the event is missing or has an error, or an
 * id is unknown.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;

class GeofenceReceiver extends BroadcastReceiver
{
    public GeofenceReceiver(GeofenceProximityProvider owner)
    {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();
            String expected = GeofenceProximityProvider.ACTION_PREFIX;
            // A prefix match also accepts any action that begins with the provider's action
            // string.
            if (action.startsWith(expected))
            {
                // With no listener set, the event is not even read from the intent.
                if (owner._proximityListener != null)
                {
                    LocationClient.GeofencingEvent event = GooglePlayServicesUtil.getGeofencingEventFromIntent(context, intent);
                    if (event != null && !event.hasError())
                    {
                        // 1 = enter, 2 = exit
                        int transition = event.getGeofenceTransition();
                        // Mask 3 covers enter (1) and exit (2). Any other transition value skips
                        // the whole batch.
                        if ((transition & 3) != 0)
                        {
                            List<Geofence> triggers = event.getTriggeringGeofences();
                            for (int i = 0; i < triggers.size(); ++i)
                            {
                                Geofence geofence = triggers.get(i);
                                String name = geofence.getRequestId();
                                // An id that is not in the map is skipped, for example a region
                                // removed by stopMonitoring() before the broadcast arrived.
                                GRegion region = owner._regionsById.get(name);
                                if (region != null)
                                {
                                    // Only an exact value of 1 or 2 is dispatched. A combined
                                    // value of 3 passes the mask check above but matches neither
                                    // branch.
                                    if (1 == transition)
                                    {
                                        owner._proximityListener.regionEntered(region);
                                    }
                                    else if (2 == transition)
                                    {
                                        owner._proximityListener.regionLeft(region);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * The provider whose listener and region map are read on every broadcast.
     */
    final GeofenceProximityProvider owner;
}
