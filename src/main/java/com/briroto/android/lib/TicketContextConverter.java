package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.lite.GTicketLite;

/* package */ class TicketContextConverter implements Converter {

    /* package */ TicketContextConverter(LiteBriroto parent) {
        _parent = parent;
    }

    @Override
    public GTicketLite convert(Object object) {
        // Elements must be GTicket instances; anything else fails the cast.
        GTicket ticket = (GTicket)object;
        return getLiteTicket(ticket);
    }

    public GTicketLite getLiteTicket(GTicket ticket)
    {
        // The lite ticket is the context stored on the full ticket under the key LiteBriroto
        // checks before sending.
        return (GTicketLite)ticket.getContext(281474976714753L);
    }

    private final LiteBriroto _parent;
}
