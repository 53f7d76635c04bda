package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Sends the complete acknowledgment to the server
 */
class TicketCompleteRequest extends PropertyUpdateRequest
{
    /**
     * Constructor
     * @param   briroto     briroto instance
     * @param   ticket      ticket
     * @param   properties  properties
     */
    public TicketCompleteRequest(GBrirotoPrivate briroto, GTicketPrivate ticket,
            GPrimitive properties)
    {
        super(briroto, ticket.getId(), properties);
        this.ticket = ticket;
    }

    @Override
    public int shouldAdd(GApiEndpoint next)
    {
        return 0;
    }

    /**
     * Handle response.
     * @return  always true
     */
    @Override
    public boolean process()
    {
        // Base processing runs first. The ticket is completed only on an "ok" result, and true is
        // returned either way.
        super.process();

        // Complete acknowledgment sent successfully, set to completed on the client
        if (this.response.result.equals("ok")) {
            this.ticket.setCompleted();
        }

        return true;
    }

    protected GTicketPrivate ticket;
}
