/*
 * Builds a POST request that sets a ticket's visibility, using the location and optional context
 * taken from the parameters. It counts as processed when the echoed result equals "ok". cancel
 * swaps in a fresh EchoResponse.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class TicketVisibilityEndpoint extends BaseJob
{
    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("tickets/");
        sb.append(ticket.getId());
        // The location is appended as given, while the context is URL-encoded and added only when
        // present.
        sb.append("/set_visibility?location=");
        sb.append(visibilityLocation);
        if (null != visibilityContext)
        {
            sb.append("&context=");
            sb.append(Helpers.urlEncode(visibilityContext));
        }

        return true;
    }

    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    @Override
    public boolean process()
    {
        return response.result.equals("ok");
    }

    @Override
    public void cancel()
    {
        response = new EchoResponse();
        // The same EchoResponse is also exposed through the inherited result field, so both always
        // point at one object.
        result = response;
    }

    //-------------------------------------------------------
    // Implementation details
    //-------------------------------------------------------

    public TicketVisibilityEndpoint(GBrirotoPrivate briroto, GTicket ticket, GPrimitive parameters)
    {
        _briroto = briroto;
        this.ticket = (GTicketPrivate)ticket;
        visibilityLocation = parameters.getString(GC.TICKET_VISIBILITY_KEY_LOCATION());
        visibilityContext = parameters.getString(GC.TICKET_VISIBILITY_KEY_CONTEXT());
        response = new EchoResponse();
        result = response;
    }

    //-------------------------------------------------------
    // Implementation data
    //-------------------------------------------------------

    private GBrirotoPrivate _briroto;
    private GTicketPrivate ticket;
    private String         visibilityLocation;
    private String         visibilityContext;

    private EchoResponse response;
}
