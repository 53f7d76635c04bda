/*
 * Captures one eventsOccurred call as a Runnable: the constructor stores the sink, the library
 * object, the type, the numeric value and the payload, and run forwards all five unchanged.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;

/**
 * Holds one event's arguments so it can be delivered later on whichever thread runs the task.
 */
class EventSinkDispatchTask implements Runnable
{
    public EventSinkDispatchTask(GEventSink sink, GBriroto briroto, int type, int nvalue, Object value)
    {
        _sink = sink;
        _briroto = briroto;
        _type = type;
        _nvalue = nvalue;
        _value = value;
    }

    // Runnable Overrides
    public void run()
    {
        // Each run delivers the same stored event; a null sink throws here, not at construction.
        _sink.eventsOccurred(_briroto, _type, _nvalue, _value);
    }

    private GEventSink _sink;
    private GBriroto _briroto;
    private int _type;
    private int _nvalue;
    private Object _value;
}
