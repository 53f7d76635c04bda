/*
 * Bridges platform events from a full briroto into calls on a GBrirotoLite, and keeps lite ticket
 * wrappers in step with the platform's tickets. On start the lite object is attached to the
 * briroto as a context. On stop the lite object is stopped first and then detached. Ticket added,
 * removed and changed events look up or create a TicketWrapper stored as a context on each ticket.
 * Each added ticket gets a TicketLiteListener that forwards its own events. The flags are tested
 * in a fixed order, so a code with several bits set raises only the first matching lite event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.ControlsFactory;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Turns type 1 events from the briroto into GBrirotoLite events and keeps a GTicketLite on each
 * ticket under the lite context key.
 */
class BrirotoLiteListener implements GEventListener
{
    public BrirotoLiteListener(GBrirotoLite brirotoLite)
    {
        _brirotoLite = brirotoLite;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // 281474976714753L is the context key under which the lite objects are stored
        if (BrirotoEvents.LISTENER_PLATFORM == type)
        {
            // Example: a code with both PLATFORM_STARTED and PLATFORM_STOPPED set only associates
            // the context, because the first true branch ends the chain.
            if (0 != (code & BrirotoEvents.PLATFORM_STARTED))
            {
                briroto.associateContext(281474976714753L, _brirotoLite);
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER))
            {
                // The self avatar load is started before lite event 2 is raised.
                briroto.getUserManager().getSelf().getAvatar().load();

                _brirotoLite.eventsOccurred(_brirotoLite, 2, null, null);
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_STOPPED))
            {
                // The lite object is stopped while it is still attached to the briroto, and only
                // then is the context cleared.
                _brirotoLite.stop();
                briroto.clearContext(281474976714753L);
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_ACCOUNT_CREATE_FAILED))
            {
                // Both failure kinds raise lite event 1 and differ only in the third argument: 1L
                // here and 2L for a login failure.
                _brirotoLite.eventsOccurred(_brirotoLite, 1, 1L, null);
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_LOGIN_FAILED))
            {
                _brirotoLite.eventsOccurred(_brirotoLite, 1, 2L, null);
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_RATE_LIMITED))
            {
                // Rate limiting shows a toast and raises no lite event.
                ControlsFactory.showToastRateLimited();
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_TICKET_ADDED))
            {
                GTicket ticket = (GTicket) extra;
                GTicketLite ticketLite = (GTicketLite) ticket.getContext(281474976714753L);
                // An existing wrapper is reused, so a ticket that is already wrapped keeps the
                // same GTicketLite object.
                if (null == ticketLite)
                {
                    ticketLite = new TicketWrapper(ticket);
                    ticket.associateContext(281474976714753L, ticketLite);
                }

                // The listener gets the same wrapper that is stored on the ticket, so lite ticket
                // events carry that object.
                ticket.addListener(new TicketLiteListener(_brirotoLite, ticketLite));
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_TICKET_REMOVED))
            {
                GTicket ticket = (GTicket) extra;
                GTicketLite ticketLite = (GTicketLite) ticket.getContext(281474976714753L);
                // The event is raised before the context is cleared so the wrapper can still be
                // passed; if none was stored, null is passed.
                _brirotoLite.eventsOccurred(_brirotoLite, 16, ticketLite, null);
                ticket.clearContext(281474976714753L);
            }
            else if (0 != (code & BrirotoEvents.PLATFORM_TICKET_CHANGED))
            {
                GTicket ticket = (GTicket) extra;
                GTicketLite ticketLite = (GTicketLite) ticket.getContext(281474976714753L);
                // If the ticket was never wrapped, the lookup yields null and event 32 carries
                // null.
                _brirotoLite.eventsOccurred(_brirotoLite, 32, ticketLite, null);
            }
        }
    }

    private GBrirotoLite _brirotoLite;
}
