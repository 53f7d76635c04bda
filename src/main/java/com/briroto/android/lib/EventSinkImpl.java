/*
 * An event sink that hands listener registration, event dispatch and per-key context storage to an
 * inner CommonSink. The no-argument constructor names that sink "Event". The only logic added here
 * is in dispatch, which decides whether this sink is passed along with the event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class EventSinkImpl implements GEventSink
{
    /**
     * Holds all listener and context state, and this class keeps none of its own.
     */
    private CommonSink sink;

    public EventSinkImpl()
    {
        String named = Helpers.staticString("Event");
        sink = new CommonSink(named);
    }

    public EventSinkImpl(String named)
    {
        sink = new CommonSink(named);
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object source)
    {
        // Pass this sink along as the source when a briroto instance is given
        if (briroto != null) {
            // With a briroto instance, the five-argument overload receives the wrapped this.
            // Without one, the four-argument overload is used and no sink is passed.
            sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, source);
        } else {
            sink.eventsOccurred(briroto, type, code, source);
        }
    }

    @Override
    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }

    @Override
    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        sink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink from)
    {
        // Copying context from another sink is left to the inner sink, which decides what is
        // taken.
        sink.deriveContext(from);
    }
}
