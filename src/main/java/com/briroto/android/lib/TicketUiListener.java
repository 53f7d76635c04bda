package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.GUiControlListener;
import com.briroto.android.lite.GTicketLite;

/**
 * Releases its ticket and Briroto references after either callback, so each outcome is acted on
 * only once.
 */
class TicketUiListener implements GUiControlListener
{
    public TicketUiListener(GTicketLite ticket, GBriroto briroto)
    {
        // Save
        _ticket = ticket;
        _briroto = briroto;
    }

    /**
     * Callback when the UI control completes.
     */
    public void onCompleted()
    {
        // Release references
        _ticket = null;
        _briroto = null;
    }

    /**
     * Callback when the UI control is cancelled.
     */
    public void onCancelled()
    {
        // Report the cancelled ticket
        TicketSendListener.dispatchEvent(_ticket, _briroto);

        // Release references
        _ticket = null;
        _briroto = null;
    }

    private GTicketLite _ticket;
    private GBriroto _briroto;
}
