/*
 * Prepares a TicketRequest that creates an invite on an existing ticket. The constructor aims the
 * inherited event fields at the ticket, takes the request text from the ticket's message rather
 * than the invite's, and caches the ticket id before calling initFromInvite; appendHeader builds
 * the path from that id. After the request, onPostProcess moves the history manager's last view
 * time to the invite's created time, passing broadcast false and useInit true, and hands the
 * ticket and invite to the ticket's parent through GTicketParent.inviteCreated.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;

//  =======================================================================
/**
*   Used to generate new invites on an existing ticket.
*/

class CreateTicketInviteRequest extends TicketRequest
{
    //  constructor
    public CreateTicketInviteRequest(GTicketPrivate ticket, GInvitePrivate invite, GBrirotoPrivate briroto)
    {
        //  base initialization
        _eventSink = ticket;
        // The TicketRequest base reports to the ticket (source 4) the invite created (4096), sent
        // (8192) and failed (65536) events.
        _eventSource = BrirotoEvents.LISTENER_TICKET;
        _createdEvent = BrirotoEvents.TICKET_INVITE_CREATED;
        _succeededEvent = BrirotoEvents.TICKET_INVITE_SENT;
        _errorEvent = BrirotoEvents.TICKET_INVITE_FAILED;
        // The ticket is also the event sink above; both fields point to the same object.
        _ticket = ticket;
        // The invite is used again after the request: its created time feeds setLastViewTime, and
        // the object itself goes to inviteCreated.
        _invite = invite;
        // initFromInvite() below runs after every field it may read has been set.
        _briroto = briroto;

        //  cache ticket details
        _text = ticket.getMessage();

        //  cache ticket id
        ticketId = ticket.getId();

        //  prepare for job processing
        initFromInvite();
    }

    /*--------------------------------------------------*/
    /*  TicketRequest Implementation                    */
    /*--------------------------------------------------*/

    @Override
    public void appendHeader( StringBuilder buffer )
    {
        // With ticket id t9 this appends tickets/t9/create_invite to what the buffer already
        // holds.
        buffer.append("tickets/");
        buffer.append(ticketId);
        // The id is cached in the constructor, so the path stays stable even if the ticket
        // changes.
        buffer.append("/create_invite");
    }

    /**
     * This assumes the ticket has a parent; a detached ticket causes a NullPointerException at
     * inviteCreated.
     */
    @Override
    public void onPostProcess()
    {
        ((GHistoryManagerPrivate)_briroto.getHistoryManager()).setLastViewTime(_invite.getCreatedTime(), false, true);

        // The last view time is set before the parent is notified, so listeners see it already
        // updated.
        _ticket.getParent().inviteCreated(_ticket, _invite);

        //  pre-approved public groups auto-watch all newly created tickets
        if ((7 == _inviteType) && _briroto.getConfig().isPublicGroupAutoWatched())
        {
            // The group is viewed only for invite type 7, and only when the config enables
            // auto-watching.
            _briroto.getGroupManager().viewGroup(_address);
        }
    }

    //  internal fields
    private String ticketId;
}

//  =======================================================================
