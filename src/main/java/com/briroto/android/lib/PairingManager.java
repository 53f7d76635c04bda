/*
 * Sends pairing-code claims to the server and turns pairing results into events on its own
 * CommonSink. claimPairingCode posts a PairingConfirmRequest only after start has supplied an
 * engine that reports itself started. The four result methods raise PAIRING_* events under the
 * LISTENER_PAIRING mask, with the code or the server error as context. stop removes every listener
 * before dropping the engine.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class PairingManager
        implements GPairingManagerPrivate
{

    /////////////////////////////////////////////////////////////////
    // GPairingManager
    /////////////////////////////////////////////////////////////////
    @Override
    public boolean claimPairingCode(String code)
    {
        //  Make sure we're started
        if (_briroto == null || !_briroto.isStarted())
            return false;

        //  Generate request
        _briroto.getServerPost().invokeEndpoint(new PairingConfirmRequest(Helpers.wrapThis(this), code), true);
        // Reaching this point means only that the request was queued; before start, after stop, or
        // while the engine is not started, the check above returns false and posts nothing.
        return true;
    }

    /////////////////////////////////////////////////////////////////
    // GPairingManagerPrivate
    /////////////////////////////////////////////////////////////////
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        // Unlike LinkedAccountsManager.stop, listeners are removed here, so they must register
        // again after the next start.
        eventSink.removeAllListeners();
        _briroto = null;
    }

    @Override
    public void pairingSucceeded(String code)
    {
        // Success events carry the code string as context and failure events carry the
        // GServerError; the engine passed along is null if a result arrives after stop.
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_PAIRING, BrirotoEvents.PAIRING_CODE_CLAIMED, code);
    }

    @Override
    public void pairingFailed(GServerError error)
    {
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_PAIRING, BrirotoEvents.PAIRING_CODE_FAILED, error);
    }

    @Override
    public void getCodeSucceeded(String code)
    {
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_PAIRING, BrirotoEvents.PAIRING_GET_CODE_SUCCEEDED, code);
    }

    @Override
    public void getCodeFailed(GServerError error)
    {
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_PAIRING, BrirotoEvents.PAIRING_GET_CODE_FAILED, error);
    }

    /////////////////////////////////////////////////////////////////
    // GEventsOccurred
    /////////////////////////////////////////////////////////////////
    @Override
    public boolean addListener(GEventListener listener)
    {
        // This and the listener and context methods below delegate unchanged to eventSink.
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public boolean hasContext(long id)
    {
        return eventSink.hasContext(id);
    }

    @Override
    public void associateContext(long id, Object context)
    {
        eventSink.associateContext(id, context);
    }

    @Override
    public Object getContext(long id)
    {
        return eventSink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        eventSink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink eventSink)
    {
        this.eventSink.deriveContext(eventSink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int mask, int events, Object context)
    {
        // The sink receives this manager, wrapped, as the event source.
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, mask, events, context);
    }

    private GBrirotoPrivate _briroto;
    private CommonSink eventSink = new CommonSink(Helpers.staticString("PairingManager"));
}
