package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

//  =======================================================================
/**
*   SetOwnershipRequest is used to set the owner of a ticket.
*/

class SetOwnershipRequest extends BaseJob
{
    //  constructor
    public SetOwnershipRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, String provider, GPrimitive data)
    {
        //  save inputs
        _briroto    = briroto;
        // The ticket may be null, but process() dereferences it when the result is "ok".
        _ticket     = ticket;
        // The id is taken once at construction, so a later id change on the ticket does not alter
        // the URL.
        _ticketId   = (ticket == null) ? null : ticket.getId();
        _provider   = provider;
        _data       = data;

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
        // The query asks the server to return properties and invites, which RefreshResponseHandler then
        // parses.
        buffer.append("/set_ownership?properties=true&invites=true");

        // true tells the job that the URL already contains a query string.
        return true;
    }

    public int methodType()
    {
        return TYPE_POST;
    }

    public String post()
    {
        String post = null;

        //  reuse the cached post data if there is any
        if (!Helpers.isEmpty(_postDataCache)) post = _postDataCache;
        else
        {
            //  create table to serialize
            GPrimitive primitive = new Primitive(2);

            //  add values for provider and credentials
            primitive.put(Helpers.staticString("provider"), _provider);
            // A null provider or data is placed in the table as it stands; the serializer decides
            // how it appears.
            primitive.put(Helpers.staticString("data"), _data);

            //  send data
            _postDataCache = JsonSerializer.toString(primitive, 128);
            // The serialized body is cached so a retry sends the same JSON without serializing
            // again.
            post = _postDataCache;
        }

        return post;
    }

    public boolean process()
    {
        //  reset result
        boolean success = false;

        //  see if successful
        if (_response.result.equals("ok"))
        {
            //  see if the ticket has a parent
            if (_ticket.getParent() != null)
            {
                //  merge the returned ticket
                _ticket.merge(_response.ticketResponse.ticket, _briroto, true, true);
            }

            //  all set
            success = true;
        }

        // Only an "ok" result counts as success; the returned ticket is merged only when the local
        // ticket has a parent.
        return success;
    }

    public void cancel()
    {
        //  prepare job listener
        _response = new RefreshResponseHandler();
        // A fresh response drops data parsed before cancellation; the post cache is kept.
        result = _response;
    }

    //  internal fields
    protected GBrirotoPrivate   _briroto;
    private GTicketPrivate      _ticket;
    private String              _ticketId;
    private String              _postDataCache;
    private String              _provider;
    private GPrimitive          _data;
    private RefreshResponseHandler _response;
}

//  =======================================================================
