/*
 * Forwards one ticket's events to GBrirotoLite, turning ticket flags into lite event numbers.
 * Created 4, expired 8, invite sent 64, invite created 128, invite failed 256 and invite updated
 * 512. Only the first matching flag in the chain is handled per call. BrirotoLiteListener creates
 * one for each added ticket and hands it the ticket's wrapper.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GInviteLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Forwards type 4 ticket events to GBrirotoLite, always passing this ticket's lite wrapper.
 */
class TicketLiteListener implements GEventListener
{
    public TicketLiteListener(GBrirotoLite brirotoLite, GTicketLite ticketLite)
    {
        _brirotoLite = brirotoLite;
        // The given wrapper must be an InviteTicketLite, or construction throws
        // ClassCastException.
        _ticketLite = (InviteTicketLite) ticketLite;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        if (BrirotoEvents.LISTENER_TICKET == type)
        {
            // extra is cast for every ticket event, but only the invite-created branch reads it.
            GTicket ticket = (GTicket) extra;
            if (0 != (code & BrirotoEvents.TICKET_CREATED))
            {
                _brirotoLite.eventsOccurred(_brirotoLite, 4, _ticketLite, null);
            }
            else if (0 != (code & BrirotoEvents.TICKET_INVITE_SENT))
            {
                _brirotoLite.eventsOccurred(_brirotoLite, 64, _ticketLite, null);
            }
            else if (0 != (code & BrirotoEvents.TICKET_INVITE_FAILED))
            {
                _brirotoLite.eventsOccurred(_brirotoLite, 256, _ticketLite, null);
            }
            else if (0 != (code & BrirotoEvents.TICKET_INVITE_CREATED))
            {
                // Every invite on the ticket is scanned. Example: three invites, one of them type
                // 6 in state 3, raise a single event 128.
                GArray<GInvite> invites = ticket.getInvites();
                int count = invites.length();
                for (int i = 0; i < count; i++)
                {
                    GInvite invite = invites.at(i);

                    // Invites of type 6 in state 3 are marked with
                    // completeClientSideSend(true), and each raises one lite event 128 with its
                    // lite invite as extra.
                    if ((6 == invite.getType()) && (3 == invite.getState()))
                    {
                        // completeClientSideSend runs before the invite is converted and reported.
                        invite.completeClientSideSend(true);
                        GInviteLite inviteLite = _ticketLite.convert(invite);
                        _brirotoLite.eventsOccurred(_brirotoLite, 128, _ticketLite, inviteLite);
                    }
                }
            }
            else if (0 != (code & BrirotoEvents.TICKET_INVITE_UPDATED))
            {
                // Updated invites raise event 512 without naming which invite changed.
                _brirotoLite.eventsOccurred(_brirotoLite, 512, _ticketLite, null);
            }
            else if (0 != (code & BrirotoEvents.TICKET_EXPIRED))
            {
                // Expiry is tested last, so a code that also carries any earlier flag never raises
                // event 8.
                _brirotoLite.eventsOccurred(_brirotoLite, 8, _ticketLite, null);
            }
        }
    }

    private GBrirotoLite _brirotoLite;
    private InviteTicketLite _ticketLite;
}
