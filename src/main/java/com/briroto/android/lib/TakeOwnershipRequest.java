package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.hal.Helpers;

//  =======================================================================
/**
*   TakeOwnershipRequest is used to change the owner of a ticket.
*/

class TakeOwnershipRequest extends BaseJob
{
    //  constructor
    public TakeOwnershipRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        //  save inputs
        _briroto    = briroto;
        // Unlike SetOwnershipRequest, a null ticket fails right here.
        _ticket     = ticket;
        _ticketId   = ticket.getId();

        //  prepare job listener
        _response = new RefreshResponseHandler();
        result = _response;
    }

    /*--------------------------------------------------*/
    /*  BaseJob Implementation                          */
    /*--------------------------------------------------*/

    public boolean url( StringBuilder buffer )
    {
        buffer.append("tickets/");
        buffer.append(_ticketId);
        buffer.append("/take_ownership?properties=true&invites=true");

        // true tells the job that the URL already has a query string.
        return true;
    }

    public int methodType()
    {
        return TYPE_POST;
    }

    public boolean process()
    {
        //  reset result
        boolean success = false;

        //  see if successful
        if (_response.result.equals("ok"))
        {
            //  merge the returned ticket
            _ticket.merge(_response.ticketResponse.ticket, _briroto, true, true);

            //  see if became mine
            if (_ticket.isMine())
            {
                //  sanitize ETA and travel mode
                if (_ticket.getProperty(0L, Helpers.staticString("eta")) != null)
                    _ticket.updateEta(0, 0, 0, 0, null);
                // Leftover ETA and travel-mode properties from the previous owner are cleared only
                // when this device becomes the owner.
                if (_ticket.getProperty(0L, Helpers.staticString("travel_mode")) != null)
                    _ticket.updateTravelMode(null);

                //  update last view time for ticket
                ((GHistoryManagerPrivate)_briroto.getHistoryManager()).setLastViewTime(_response.ticketResponse.latestViewTime, true, true);

                //  update the watching state
                _ticket.updateWatchingState();

                //  allow posting
                _briroto.okToPost();
            }
            else
            {
                //  lost ownership, need to let frontends know so appropriate action can be taken
                _ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_NOT_TRANSFERRED, _ticket);
            }

            //  all set
            success = true;
        }

        // An "ok" result is success even when ownership was not gained; frontends learn of that
        // through the 33554432 event.
        return success;
    }

    public void cancel()
    {
        //  prepare job listener
        _response = new RefreshResponseHandler();
        // A fresh response discards data parsed before cancellation.
        result = _response;
    }

    //  internal fields
    private GBrirotoPrivate   _briroto;
    private GTicketPrivate    _ticket;
    private String            _ticketId;
    private RefreshResponseHandler _response;
}

//  =======================================================================
