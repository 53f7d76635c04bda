package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GUiControlListener;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Bridges a UI confirmation to sending a full ticket and notifies the lite layer on cancel.
 */
class TicketSendListener implements GUiControlListener
{
    public TicketSendListener(GTicketLite ticketLite, GBriroto briroto, GTicket ticket)
    {
        _ticketLite = ticketLite;
        _briroto = briroto;
        _ticket = ticket;
    }

    @Override
    public void onCompleted()
    {
        // associate the lite ticket so events can be routed back to it
        _ticket.associateContext(281474976714753L, _ticketLite);

        // send actual ticket
        if (!_briroto.sendTicket(_ticket))
        {
            // Undo the association when the send is refused so no stale context stays on the
            // ticket.
            _ticket.clearContext(281474976714753L);
        }
        // References are dropped after either outcome so the listener holds nothing past a single
        // use.
        _ticketLite = null;
        _briroto = null;
    }

    @Override
    public void onCancelled()
    {
        dispatchEvent(_ticketLite, _briroto);
        _ticketLite = null;
        _briroto = null;
    }

    public static void dispatchEvent(GTicketLite ticketLite, GBriroto briroto)
    {
        // Silently does nothing when there is no briroto or no lite context registered under the
        // same key.
        if (null != briroto)
        {
            GBrirotoLite brirotoLite = (GBrirotoLite)briroto.getContext(281474976714753L);
            if (null != brirotoLite)
            {
                brirotoLite.eventsOccurred(brirotoLite, 1024, ticketLite, null);
            }
        }
    }

    private GBriroto _briroto;
    private GTicketLite _ticketLite;
    private GTicket _ticket;
}
