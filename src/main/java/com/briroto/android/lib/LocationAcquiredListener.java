/*
 * Relays location events to an EtaUpdater, which registers this listener only while it has no
 * location. When the location arrives, onLocationAcquired unregisters the listener and forces a
 * fresh route request.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

//  =======================================================================

class LocationAcquiredListener implements GEventListener
{
    //  constructor
    public LocationAcquiredListener(EtaUpdater owner)
    {
        //  save inputs
        _owner = owner;
    }

    /**
     * The mask must equal the platform listener exactly, while notify is tested only for the
     * location bit, so other events are ignored.
     */
    public void eventsOccurred(GBriroto briroto, int eventMask, int notify, Object callbackData)
    {
        //  see if location was acquired
        if ((BrirotoEvents.LISTENER_PLATFORM == eventMask) && ((notify & BrirotoEvents.PLATFORM_LOCATION) != 0))
        {
            //  log the message
            Debug.log(3, "[LocationListener.eventsOccurred] Location acquired");

            //  notify owner
            _owner.onLocationAcquired();
        }
    }

    //  internal fields
    private EtaUpdater    _owner;
}

//  =======================================================================
