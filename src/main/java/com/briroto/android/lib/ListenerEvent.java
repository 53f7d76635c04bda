/*
 * An event record holding one listener call with its type, detail and data, to be delivered later.
 * postEvent wraps it in an EventDispatchRunnable and posts that to the briroto handler. The
 * listener therefore runs later through the handler, and only if the runtime is still started at
 * that point. send itself calls the listener directly without that check.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/* package */ class ListenerEvent implements GEvent
{
    private GEventListener listener;
    private int eventType;
    private int eventDetail;
    private GCommon data;


    public ListenerEvent(GEventListener listener, int eventType, int eventDetail, GCommon data)
    {
        this.listener = listener;
        this.eventType = eventType;
        this.eventDetail = eventDetail;
        this.data = data;
    }

    /* GEvent methods */

    @Override
    public void send(GBriroto briroto)
    {
        // push event to listener
        listener.eventsOccurred(briroto, eventType, eventDetail, data);
    }

    /* GEvent helpers */

    public static void postEvent(GBriroto briroto, GEventListener listener, int eventType, int eventDetail, GCommon data)
    {
        // create event record
        ListenerEvent event = new ListenerEvent(listener, eventType, eventDetail, data);

        // post to briroto event queue
        briroto.getHandler().post(new EventDispatchRunnable(briroto, event));
    }
}
