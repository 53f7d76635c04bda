package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

//  =======================================================================
/**
*   ExpireTicketRequest is used to indicate that a ticket should immediately
*   expire.
*/

class ExpireTicketRequest extends BaseJob
{
    //  constructor
    public ExpireTicketRequest(GBrirotoPrivate briroto, GTicket ticket)
    {
        //  save inputs
        _briroto    = briroto;
        // The cast assumes the ticket is a GTicketPrivate; any other GTicket implementation throws
        // a ClassCastException here.
        _ticket     = (GTicketPrivate)ticket;

        //  prepare job listener
        _responseHandler = new ExpireTicketResponse();
        // This is kept typed as ExpireTicketResponse so process() can read endTime, result and
        // error.
        result = _responseHandler;
    }

    /*--------------------------------------------------*/
    /*  BaseJob Implementation                          */
    /*--------------------------------------------------*/

    public boolean url( StringBuilder buffer )
    {
        buffer.append("tickets/");
        buffer.append(_ticket.getId());
        buffer.append("/expire");

        // The URL carries no query string, so false is returned.
        return false;
    }

    public int methodType()
    {
        return 2;
    }

    public boolean process()
    {
        //  reset success
        boolean success = false;

        //  see if successful
        if (_responseHandler.result.equals("ok"))
        {
            //  update ticket actual end time
            if (_responseHandler.endTime != 0L)
                _ticket.setExpireTime(_responseHandler.endTime, true);

            //  all set
            success = true;
        }
        //  otherwise see if we've simply failed to expire the ticket
        //  (server already thinks the ticket is expired)
        else if (_responseHandler.error.equals("incorrect_state"))
        {
            //  update expire time to slightly in the past
            _ticket.setExpireTime(_briroto.getTime() - 1L, true);

            //  data has been updated(but leave as success == false)
            success = false;
        }

        // An "incorrect_state" answer still moves the expire time to one millisecond before now,
        // e.g. 1000 becomes 999, so the ticket reads as expired locally, yet the job reports
        // failure.
        return success;
    }

    public void cancel()
    {
        //  prepare job listener
        _responseHandler = new ExpireTicketResponse();
        // A fresh response clears the parsed result, error and endTime, so a retry starts clean.
        result = _responseHandler;
    }

    //  internal fields
    private GBrirotoPrivate   _briroto;
    private GTicketPrivate    _ticket;
    private ExpireTicketResponse _responseHandler;
}

//  =======================================================================
