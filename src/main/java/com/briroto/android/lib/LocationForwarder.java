package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;

/**
 * Forwards changes to the user's own location from a GBriroto event stream to a AutoProxManager.
 * Call attach() before any event arrives, because eventsOccurred reads both fields.
 */
class LocationForwarder implements GEventListener
{
    //  Public methods.
    public void attach(AutoProxManager owner, GBriroto briroto )
    {
        _owner = owner;
        _briroto = briroto;
        // The listener registered is the wrapper from createListener(), not this object itself.
        _briroto.addListener(createListener());
    }

    public void stop()
    {
        // Asks for a new wrapper and passes it for removal.
        _briroto.removeListener(createListener());
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int eventCode, Object extra)
    {
        // if location changed then forward to proximity monitor
        if ( BrirotoEvents.LISTENER_PLATFORM == type &&  0 != ( BrirotoEvents.PLATFORM_LOCATION & eventCode ) ) {
            // The location is read from the user's own record, not from extra.
            GLocation location = _briroto.getUserManager().getSelf().getLocation();
            _owner.locationChanged( location );
        }
    }

    //  Protected methods.
    protected GEventListener createListener()
    {
        return Helpers.wrapThis(this);
    }

    //  Private members.
    private AutoProxManager _owner;
    private GBriroto         _briroto;
}
