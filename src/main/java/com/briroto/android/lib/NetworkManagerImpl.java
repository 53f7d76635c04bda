/*
 * Tracks consecutive HTTP request failures, queues HTTP request jobs and forwards listener and
 * context calls to a CommonSink. requestCompleted counts failures and fires NETWORK_START_FAILING
 * once, when the run first exceeds NETWORK_STATE_THRESHOLD. It fires NETWORK_RECOVERED on the next
 * success after that. start stores the Briroto instance that issuing requests and reporting events
 * need. stop drops it and removes every listener, after which requests are refused and completions
 * ignored.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class NetworkManagerImpl implements GNetworkManagerPrivate
{
    public NetworkManagerImpl()
    {
        // Create default event sink
        _eventSink = new CommonSink(Helpers.staticString("NetworkManager"));
    }

    public boolean isInitialDataReceived()
    {
        return _initialDataReceived;
    }

    public boolean isNetworkError()
    {
        // True from the fourth consecutive failure until the next success, since the threshold is
        // 3.
        return (NETWORK_STATE_THRESHOLD < _failureCount);
    }

    /**
     * Returns false without queuing when not started, or when the request is null, is not of type
     * 2 or lacks a url key. Otherwise it queues an HttpRequestJob and returns true.
     */
    public boolean issueHttpRequest(GPrimitive request)
    {
        // Only dictionary requests with a url are accepted
        if ((_briroto == null) ||
            (request == null) ||
            (2 != request.type()) ||
            !request.hasKey(Helpers.staticString("url")))
        {
            return false;
        }

        // Enqueue request
        _briroto.getJobQueue().addJob(new HttpRequestJob(_briroto, request));
        return true;
    }

    public void start(GBrirotoPrivate briroto)
    {
        // Save
        _briroto = briroto;
    }

    public void stop()
    {
        // Release resources
        _eventSink.removeAllListeners();
        _briroto = null;
    }

    public void requestCompleted(boolean success)
    {
        // Do nothing if Briroto is not active
        if (_briroto == null) {
            return;
        }

        // Update failure count
        if (!success) {
            _failureCount += 1;
            // Equality fires the event only at the crossing: failures 1 to 3 are silent, the 4th
            // fires and logs, and the 5th and later do nothing more.
            if (NETWORK_STATE_THRESHOLD + 1 == _failureCount) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_NETWORK, BrirotoEvents.NETWORK_START_FAILING, null);
                _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("failing"));
            }
        } else {
            // Set on the first success and never cleared.
            _initialDataReceived = true;
            // Checked before the reset, so recovery is reported only after the failing state was
            // entered; a success after three failures resets quietly.
            boolean wasFailing = (_failureCount > NETWORK_STATE_THRESHOLD);
            _failureCount = 0;
            if (wasFailing) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_NETWORK, BrirotoEvents.NETWORK_RECOVERED, null);
                _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("recovered"));
            }
        }
    }

    public boolean addListener(GEventListener listener)               { return _eventSink.addListener(listener); }
    public boolean removeListener(GEventListener listener)            { return _eventSink.removeListener(listener); }
    public GArray<GEventListener> getListeners()                      { return _eventSink.getListeners(); }
    public void eventsOccurred(GBriroto briroto, int typeMask, int code, Object extra)
    {
        // Hands the sink a wrapped reference to this manager along with the event details.
        _eventSink.eventsOccurred(Helpers.<GNetworkManager>wrapThis(this), briroto, typeMask, code, extra);
    }
    public boolean hasContext(long tag)                               { return _eventSink.hasContext(tag); }
    public void associateContext(long tag, Object ctx)                { _eventSink.associateContext(tag, ctx); }
    public Object getContext(long tag)                                { return _eventSink.getContext(tag); }
    public void clearContext(long tag)                                { _eventSink.clearContext(tag); }
    public Enumeration<Long> getContextKeys()                               { return _eventSink.getContextKeys(); }
    public void deriveContext(GEventSink sink)                        { _eventSink.deriveContext(sink); }

    private GBrirotoPrivate _briroto;                                           // Briroto instance
    private boolean _initialDataReceived = false;                               // Initial data received
    private int _failureCount = 0;                                              // Number of consecutive network request failures
    private CommonSink _eventSink;                                              // Default event sink

    private static final int NETWORK_STATE_THRESHOLD = 3;
}
