/*
 * Forwards listener and context calls to a CommonSink and can watch SMS messages for links. When
 * scraping is enabled, start resumes from the timestamp stored under g.smsTs, clamped to at most
 * 52 hours back. It then starts an SMS receiver whose SmsMessageListener raises events through
 * this object and later advances that stored timestamp. stop halts the receiver and drops the
 * Briroto reference, while the sink and its listeners and contexts outlive start and stop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GSmsReceiver;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class MessageCenterImpl implements GMessageCenter
{
    public MessageCenterImpl()
    {
        // Create default event sink
        _eventSink = new CommonSink(Helpers.staticString("MessageCenter"));
    }

    public void start(GBrirotoPrivate briroto)
    {
        // Save
        _briroto = briroto;

        // If scraping is enabled, use SmsReceiver to scrape Briroto links from SMS messages
        if (_briroto.isSmsScrapingEnabled()) {
            // Retrieve last timestamp
            GConfigPrivate config = (GConfigPrivate) _briroto.getConfig();
            GPrimitive contents = config.getContents();
            // Timestamp of the last scanned message; SmsMessageListener raises it and saves the
            // config.
            long lastTimestamp = contents.getLong(Helpers.staticString("g.smsTs"));

            // Just search for recent SMS briroto links (last 52 hours)
            long earliestTimestamp = briroto.getTime() - 187200000L;
            // Clamps the scan start. With a current time of 200,000,000 ms the earliest allowed is
            // 12,800,000, so a stored 5,000,000 is raised to 12,800,000 and a stored 150,000,000
            // is kept.
            if (lastTimestamp < earliestTimestamp) {
                lastTimestamp = earliestTimestamp;
            }

            // Create message listener
            _smsReceiver = HalFactory.createSmsReceiver(_briroto.getContextHolder().getContext());
            _smsReceiver.start(lastTimestamp, new SmsMessageListener(this, _briroto, Helpers.<GEventSink>wrapThis(this)));
        }
    }

    public void stop()
    {
        // If SMS receiver is active, stop it
        if (_smsReceiver != null) {
            // _smsReceiver is set only when scraping was enabled at start, so the null check
            // covers the other case.
            _smsReceiver.stop();
        }

        // Release references
        _briroto = null;
    }

    public boolean addListener(GEventListener listener)               { return _eventSink.addListener(listener); }
    public boolean removeListener(GEventListener listener)            { return _eventSink.removeListener(listener); }
    public GArray<GEventListener> getListeners()                      { return _eventSink.getListeners(); }
    public void eventsOccurred(GBriroto briroto, int typeMask, int code, Object extra)
    {
        // Hands the sink a wrapped reference to this message center along with the event details.
        _eventSink.eventsOccurred(Helpers.<GMessageCenter>wrapThis(this), briroto, typeMask, code, extra);
    }
    public boolean hasContext(long tag)                               { return _eventSink.hasContext(tag); }
    public void associateContext(long tag, Object ctx)                { _eventSink.associateContext(tag, ctx); }
    public Object getContext(long tag)                                { return _eventSink.getContext(tag); }
    public void clearContext(long tag)                                { _eventSink.clearContext(tag); }
    public Enumeration<Long> getContextKeys()                               { return _eventSink.getContextKeys(); }
    public void deriveContext(GEventSink sink)                        { _eventSink.deriveContext(sink); }

    private GBrirotoPrivate _briroto;           // Briroto instance
    private CommonSink _eventSink;              // Default event sink
    private GSmsReceiver _smsReceiver;          // SMS receiver
}
