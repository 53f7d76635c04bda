package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

//  =======================================================================
/**
*   DeleteTicketRequest is used to indicate that a ticket should be removed from
*   the servers as well as the local list of history tickets.
*/

class DeleteTicketRequest extends BaseJob
{
    //  constructor
    public DeleteTicketRequest(GBrirotoPrivate briroto, GTicket ticket)
    {
        //  save inputs
        _briroto        = briroto;
        // The cast assumes every ticket passed in is a GTicketPrivate; any other GTicket
        // implementation fails here with a ClassCastException.
        _ticket         = (GTicketPrivate)ticket;

        //  indicate deletion in progress
        _ticket.setState(128);

        //  prepare job listener
        _responseHandler = new EchoResponse();
        // The same object is kept typed as EchoResponse so cancel() can replace both references
        // together.
        result = _responseHandler;
    }

    /*--------------------------------------------------*/
    /*  BaseJob Implementation                          */
    /*--------------------------------------------------*/

    public boolean url( StringBuilder buffer )
    {
        buffer.append("tickets/");
        buffer.append(_ticket.getId());
        buffer.append("/delete");

        // The URL carries no query string, so false is returned.
        return false;
    }

    public int methodType()
    {
        return 2;
    }

    public boolean process()
    {
        //  indicate deleted
        _ticket.setState(256);

        //  remove ticket if attached to history
        if (_ticket.getBriroto() != null)
            ((GHistoryManagerPrivate)_briroto.getHistoryManager()).removeTicket(_ticket);

        // This returns true whatever the server answered, so the ticket is marked deleted and
        // dropped from history even if the request was rejected.
        return true;
    }

    public void cancel()
    {
        //  prepare job listener
        _responseHandler = new EchoResponse();
        // A fresh handler discards anything parsed before cancellation, so a retried job starts
        // from an empty response.
        result = _responseHandler;
    }

    //  internal fields
    private GBrirotoPrivate     _briroto;
    private GTicketPrivate      _ticket;
    private EchoResponse         _responseHandler;
}

//  =======================================================================
