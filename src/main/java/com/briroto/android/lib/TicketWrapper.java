package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.ControlsFactory;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lite.GInviteLite;

//  =======================================================================

class TicketWrapper implements GTicketLitePrivate
{
    //  constructor
    public TicketWrapper(GTicket ticket)
    {
        // The wrapper does not own the ticket; all state is read through from it.
        _ticket = ticket;
        _inviteMap = new GHashtable<GInvite, GInviteLite>();
    }

    //  constructor
    public TicketWrapper(int ticketType, String message, GPlace destination)
    {
        //  create core ticket object
        _ticket = BrirotoFactory.createTicket(ticketType, message, destination);
        // Invite wrappers are cached per GInvite, so the same invite always maps to the same lite
        // object.
        _inviteMap = new GHashtable<GInvite, GInviteLite>();
    }

    /*--------------------------------------------------*/
    /*  GTicketLitePrivate Implementation               */
    /*--------------------------------------------------*/

    public long getStartTime()
    {
        //  return current start time
        return _ticket.getStartTime();
    }

    public long getExpireTime()
    {
        //  return current expiration time
        return _ticket.getExpireTime();
    }

    public String getMessage()
    {
        //  return current ticket message
        return _ticket.getMessage();
    }

    public GPlace getDestination()
    {
        //  return current ticket destination
        return _ticket.getDestination();
    }

    /**
     * 900000 ms is 15 minutes added to the current expire time.
     */
    public void add15Minutes()
    {
        //  add 15 minutes to current expire time
        _ticket.extend(900000);
    }

    public boolean modify(int modifyMask)
    {
        //  reset result code
        boolean success = false;

        //  see if ticket is actually created
        if (16 == _ticket.getState())
        {
            //  grab our briroto (needed to process inputs)
            GBrirotoPrivate briroto = ((GTicketPrivate)_ticket).getBriroto();
            // The wizard is shown only for a ticket in state 16 that is attached to a started
            // instance; otherwise false is returned.
            if ((briroto != null) && briroto.isStarted())
            {
                //  create a listener to receive results
                TicketUiListener listener = new TicketUiListener(Helpers.wrapThis(this), briroto);

                //  show modify wizard
                success = ControlsFactory.showModifyWizard(briroto, _ticket, modifyMask, listener);
            }
        }

        //  return result
        return success;
    }

    /**
     * A duration of 0 with no message or destination is the request to expire the ticket.
     */
    public void expire()
    {
        //  expire the ticket
        _ticket.modify(0, null, null);
    }

    public boolean addInvite(int type, String address, String id)
    {
        //  reset result code
        boolean success = false;

        //  switch based off type and verify that we can actually implement
        //  that type of invite
        switch (type)
        {
            // Types 2 and 3 are rejected when the id is empty; the address is not checked.
            case 2:
            case 3:
            {
                //  these types need a non-empty id
                if (Helpers.isEmpty(id))
                    return success;

                //  break from switch
                break;
            }

            // Type 6 needs no id.
            case 6:
            {
                //  break from switch
                break;
            }

            // Every type other than 2, 3 or 6 is refused without creating an invite.
            default:
            {
                //  unsupported invite type
                return success;
            }
        }

        //  create the invite
        GInvite invite = BrirotoFactory.createInvite(type, address, id);

        //  make sure invite was created
        if (invite != null)
        {
            //  add invite to ticket
            success = _ticket.addInvite(invite);
        }

        //  return result
        return success;
    }

    /**
     * The lite array is built once, over the ticket's invite list, and reused on every later call.
     */
    public GArray<GInviteLite> getInvites()
    {
        //  see if we need to wrap up invite stack
        if (_inviteStack == null)
        {
            //  wrap up stack of invites
            _inviteStack = new MappedArray<GInvite, GInviteLite>(_ticket.getInvites(), Helpers.wrapThis(this));
        }

        //  return the array of invites
        return _inviteStack;
    }

    public GTicket getTicket()
    {
        //  retrieve the ticket
        return _ticket;
    }

    //  InviteTicketLite converts an invite into its lite invite
    public GInviteLite convert(GInvite invite)
    {
        return getInviteLite(invite);
    }

    // retrieve the matching GInviteLite for the given GInvite
    @Override
    public GInviteLite getInviteLite(GInvite invite)
    {
        //  check to see if this invite is already in our table
        GInviteLite inviteLite = _inviteMap.get(invite);
        // A GInviteLite is created lazily and cached, so repeated lookups return the same
        // instance; entries are never removed.
        if (inviteLite == null)
        {
            //  we need to create an invite lite for this invite
            inviteLite = new InviteLiteAdapter(invite);
            _inviteMap.put(invite, inviteLite);
        }

        //  return the invite lite
        return inviteLite;
    }

    //  internal fields
    private GTicket                             _ticket;
    private GArray<GInviteLite>                 _inviteStack;
    private GHashtable<GInvite, GInviteLite>  _inviteMap;
}

//  =======================================================================
