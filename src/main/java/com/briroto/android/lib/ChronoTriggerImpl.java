/*
 * Adds a fixed point in time to a generic trigger. Identity, name, type, time constraint,
 * auto-send flag and ticket all come from an inner TriggerImpl built with the argument 2, and only
 * the time is kept here. Encoding and decoding run the inner trigger first, then the time under
 * the key "time".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ChronoTriggerImpl implements GChronoTrigger
{

    public ChronoTriggerImpl()
    {
        // With the no-argument constructor the time stays 0 until decode() fills it.
        _delegate = new TriggerImpl(2);
    }

    public ChronoTriggerImpl(String name, boolean autoSend, GTicket ticket, long time)
    {
        _delegate = new TriggerImpl(2, name, autoSend, ticket);
        _time = time;
    }

    // GTrigger overrides
    public String getId()
    {
        return _delegate.getId();
    }

    public String getName()
    {
        return _delegate.getName();
    }

    public int getType()
    {
        return _delegate.getType();
    }

    public GTimeConstraint getTimeConstraint()
    {
        return _delegate.getTimeConstraint();
    }

    public boolean autoSend()
    {
        return _delegate.autoSend();
    }

    public GTicket getTicket()
    {
        return _delegate.getTicket();
    }

    // GChronoTrigger overrides
    public long getTime()
    {
        return _time;
    }

    // GPersistent Overrides
    public void encode(GPrimitive target, int flags)
    {
        _delegate.encode(target, flags);
        // The time is written into the same primitive as the base fields, so decode() reads it
        // back from that same object.
        target.put(Helpers.staticString("time"), _time);
    }

    public void decode(GPrimitive source)
    {
        // Decode base first
        _delegate.decode(source);

        // Decode our specifics
        _time = source.getLong(Helpers.staticString("time"));
    }

    private TriggerImpl _delegate;
    private long _time;

}
