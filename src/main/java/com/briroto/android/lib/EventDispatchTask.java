/*
 * Holds one event's arguments so the event can be delivered later. When run, it passes the stored
 * GBrirotoLite, event type and two data objects to ListenerDispatcher.dispatchEvent.
 * ListenerDispatcher posts it through its handler when called off the main thread or during a
 * dispatch.
 */
package com.briroto.android.lib;

import com.briroto.android.lite.GBrirotoLite;

class EventDispatchTask
    implements Runnable
{
    public EventDispatchTask(ListenerDispatcher dispatcher, GBrirotoLite briroto, int eventType, Object data1, Object data2)
    {
        this.dispatcher = dispatcher;
        this.briroto = briroto;
        this.eventType = eventType;
        this.data1 = data1;
        this.data2 = data2;
    }

    @Override
    public void run()
    {
        dispatcher.dispatchEvent(briroto, eventType, data1, data2);
    }

    private ListenerDispatcher dispatcher;
    private GBrirotoLite briroto;
    private int eventType;
    private Object data1;
    private Object data2;
}
