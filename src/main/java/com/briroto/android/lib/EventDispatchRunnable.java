package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

/* package */ class EventDispatchRunnable implements Runnable
{
    private GEvent event;
    private GBriroto briroto;


    public EventDispatchRunnable(GBriroto briroto, GEvent event)
    {
        this.briroto = briroto;
        this.event = event;
    }

    /**
     * The started check happens at run time, not at post time, so events queued before a stop are
     * discarded.
     */
    @Override
    public void run()
    {
        // is the briroto runtime still active?
        if (briroto.isStarted()) {
            // yes, fire the event
            event.send(briroto);
        }
    }
}
