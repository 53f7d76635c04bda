/*
 * Relays region entry and exit from the location manager's region monitoring to a proximity
 * listener. attach stores the location manager and listener and registers this object for location
 * events. startMonitoring and stopMonitoring pass regions straight to the location manager, so
 * they need attach first and fail after stop, when the field is null again. eventsOccurred handles
 * only location events and casts the extra object to the region.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

/**
 * This monitor uses the location manager's region monitoring and passes
 * region enter and leave events on to the proximity listener.
 */
class LocationProximityMonitor implements GEventListener, ProximityMonitor {
    public void attach(GBrirotoPrivate briroto, GProximityListener listener) {
        _locationManager = briroto.getLocationManagerPrivate();
        _listener = listener;
        _locationManager.addListener(Helpers.wrapThis(this));
    }
    
    public void stop() {
        _locationManager.removeListener(Helpers.wrapThis(this));
        _locationManager = null;
        _listener = null;
    }

    public void startMonitoring(GRegion region) {
        _locationManager.startMonitoring(region);
    }

    public void stopMonitoring(GRegion region) {
        _locationManager.stopMonitoring(region);
    }

    //////////// Regional Monitoring ///////////////////////////////////

    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra) {
        if (BrirotoEvents.LISTENER_LOCATION == type) {
            if ((code & BrirotoEvents.LOCATION_REGION_ENTERED) != 0) {
                // The listener is null after stop, so events that arrive late are dropped here.
                if (_listener != null) {
                    GRegion region = (GRegion)extra;
                    _listener.regionEntered(region);
                }
            } else if ((code & BrirotoEvents.LOCATION_REGION_LEFT) != 0) {
                if (_listener != null) {
                    GRegion region = (GRegion)extra;
                    _listener.regionLeft(region);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    private GLocationManagerPrivate _locationManager;
    private GProximityListener _listener;
}
