package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;

/**
 * Ticket request that creates an invite, reusing the ticket request machinery with its own event
 * codes.
 */
class CreateInviteRequest extends TicketRequest
{
    public CreateInviteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        _ticket = ticket;
        // The request created (131072), sent (262144) and failed (524288) events go to the ticket
        // (source 4); they are set before initFromInvite().
        _eventSource = BrirotoEvents.LISTENER_TICKET;
        _createdEvent = BrirotoEvents.TICKET_REQUEST_CREATED;
        _succeededEvent = BrirotoEvents.TICKET_REQUEST_SENT;
        _errorEvent = BrirotoEvents.TICKET_REQUEST_FAILED;
        _eventSink = ticket;

        _invite = invite;
        _briroto = briroto;

        // The request message comes from the invite, not from the ticket.
        _text = invite.getMessage();
        initFromInvite();
    }

    @Override
    public void appendHeader(StringBuilder str)
    {
        str.append("users/self/create_request");
    }
}
