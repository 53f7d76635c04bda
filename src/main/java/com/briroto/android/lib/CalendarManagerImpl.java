/*
 * Keeps a cached list of calendar events fed by a platform calendar provider, and announces each
 * update to registered listeners. start() must run first: it creates the provider from the Briroto
 * context and starts it with this object as listener on the Briroto handler. The provider reports
 * back through calendarChanged(), which replaces the cached list, stamps the update time and
 * dispatches an event. getEvents() asks for a refresh when that stamp is older than ten minutes.
 * stop() drops the provider and the Briroto reference, after which refresh requests and change
 * callbacks are ignored.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GCalendarListener;
import com.briroto.android.hal.GCalendarProvider;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CalendarManagerImpl implements GCalendarListener, GCalendarManager
{

    public CalendarManagerImpl()
    {
        _lastUpdateTime = 0;
        _events = new GVector<GCalendarEvent>();
        _eventSink = new CommonSink(Helpers.staticString("Calendar"));
    }

    // GCalendarManager Overrides
    public void start(GBriroto briroto)
    {
        // The cast needs an object that implements GBrirotoPrivate; any other GBriroto throws
        // ClassCastException.
        _briroto = (GBrirotoPrivate) briroto;
        _calendarProvider = HalFactory.createCalendarProvider(_briroto.getContextHolder().getContext());
        _calendarProvider.start(asListener(), _briroto.getHandler());
    }

    public void stop()
    {
        // Calling stop() before start(), or twice, throws because the provider is null.
        _calendarProvider.stop();
        _calendarProvider = null;
        _briroto = null;
    }

    public void setActive(boolean active)
    {
        if (!active)
        {
            // Zeroing the stamp makes the next getEvents() call after reactivation exceed the
            // timeout and request a refresh.
            _lastUpdateTime = 0;
        }
    }

    public void refresh()
    {
        if (_briroto != null)
        {
            _calendarProvider.refresh();
        }
    }

    public GArray<GCalendarEvent> getEvents()
    {
        // Example: with the last update at 1,000,000 ms and a call at 1,700,000 ms, the difference
        // of 700,000 is more than 600,000, so a refresh is requested. The cached list is returned
        // whether or not a refresh was asked for.
        if (_briroto != null &&
            Concurrent.getTime() - _lastUpdateTime > DEFAULT_TIMEOUT)
        {
            _calendarProvider.refresh();
        }
        return _events;
    }

    public long getSnapshotDuration()
    {
        return SNAPSHOT_DURATION;
    }

    public long getSnapshotLookback()
    {
        return SNAPSHOT_LOOKBACK;
    }

    // GCalendarListener Overrides
    public void calendarChanged(GCalendarProvider provider)
    {
        if (_briroto != null && _briroto.isStarted())
        {
            // The provider's list replaces the cache as a whole, and the dispatched event carries
            // the wrapped manager as its value.
            _events = provider.getEvents();
            _lastUpdateTime = Concurrent.getTime();
            eventsOccurred(_briroto, 65540, 1, asManager());
        }
    }

    // GEventSource Overrides
    public boolean addListener(GEventListener listener)
    {
        return _eventSink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return _eventSink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return _eventSink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int type, int nvalue, Object value)
    {
        _eventSink.eventsOccurred(asManager(), briroto, type, nvalue, value);
    }

    // GEventContext Overrides
    public boolean hasContext(long id)
    {
        return _eventSink.hasContext(id);
    }

    public void associateContext(long id, Object context)
    {
        _eventSink.associateContext(id, context);
    }

    public Object getContext(long id)
    {
        return _eventSink.getContext(id);
    }

    public void clearContext(long id)
    {
        _eventSink.clearContext(id);
    }

    public Enumeration<Long> getContextKeys()
    {
        return _eventSink.getContextKeys();
    }

    public void deriveContext(GEventSink sink)
    {
        _eventSink.deriveContext(sink);
    }

    private GCalendarManager asManager()
    {
        return Helpers.wrapThis(this);
    }

    private GCalendarListener asListener()
    {
        return Helpers.wrapThis(this);
    }

    private GCalendarProvider _calendarProvider;
    private long _lastUpdateTime;
    private GVector<GCalendarEvent> _events;
    private CommonSink _eventSink;
    private GBrirotoPrivate _briroto;

    private static final long DEFAULT_TIMEOUT = 600000L;      // 10 minutes
    private static final long SNAPSHOT_DURATION = 57600000L;  // 16 hours
    private static final long SNAPSHOT_LOOKBACK = 3600000L;   // 1 hour

}
