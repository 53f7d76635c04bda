package com.briroto.android.lib;

/**
 * Ticket request that creates an invite, reusing the ticket request machinery with its own event
 * codes.
 */
class CreateInviteRequest extends TicketRequest
{
    public CreateInviteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        this.ticket = ticket;
        // Request type and event bit values are set before initialize() so it sees them.
        _requestType = 4;
        _successEvent = 131072;
        _failureEvent = 262144;
        _networkFailureEvent = 524288;
        _eventParam = null;

        this.invite = invite;
        _briroto = briroto;

        // The request message comes from the invite, not from the ticket.
        _message = invite.getMessage();
        initialize();
    }

    @Override
    public void appendPath(StringBuilder str)
    {
        str.append("users/self/create_request");
    }
}
