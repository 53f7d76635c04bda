package com.briroto.android.lib;

/**
 * Fetches a ticket with properties and invites. On "ok" it merges into the known ticket or adopts
 * the parsed one. An "invalid_argument" error, the server's answer for a ticket it does not have,
 * removes the ticket from history; any other result keeps it.
 */
class TicketRefreshRequest extends ServerRequest
{
    //  Local data.
    private GBrirotoPrivate _briroto;
    private String ticketId;
    private GTicketPrivate ticket;
    private RefreshResponseHandler refreshResponse;
    private boolean addIfMissing;

    //  Constructor.
    public TicketRefreshRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, boolean add)
    {
        //  Initialize ivars.
        _briroto = briroto;
        this.ticket = ticket;
        addIfMissing = add;
        // ticketId is fixed at construction. The ticket field is replaced in process.
        ticketId = ticket.getId();

        //  Create the appropriate handler.
        refreshResponse = new RefreshResponseHandler();
        result = refreshResponse;
    }

    //  Endpoint interface functions.
    public boolean url(StringBuilder url)
    {
        //  Construct the appropriate URL.
        url.append("tickets/");
        url.append(ticketId);
        url.append("?properties=true&invites=true");

        //  Success!
        return true;
    }

    public boolean process()
    {
        //  See if the call was successful.
        if (refreshResponse.result.equals("ok"))
        {
            //  If the ticket is known to the history manager, merge the new data into it,
            //  otherwise use the ticket from the response.
            GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)_briroto.getHistoryManager();
            // The lookup happens when the response arrives, so a ticket added to history after
            // this request was built is still merged.
            ticket = (GTicketPrivate)historyManager.findTicketByTicketId(ticketId);
            if (null == ticket)
            {
                //  Set the proper ticket.
                ticket = refreshResponse.ticketResponse.ticket;

                //  Add the ticket to history manager if requested.
                if (addIfMissing)
                {
                    historyManager.addTicket(ticket);
                }
            }
            else
            {
                //  Here, we merge.
                ticket.merge(refreshResponse.ticketResponse.ticket, _briroto, true, true);
            }

            //  Success!
            return true;
        }

        //  Remove if we have this ticket and the server does not.
        GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)_briroto.getHistoryManager();
        // Other results, such as a retry or a server error, keep the local copy of the ticket.
        GTicketPrivate myTicket = (GTicketPrivate)historyManager.findTicketByTicketId(ticketId);
        if (null != myTicket && refreshResponse.error.equals("invalid_argument"))
        {
            historyManager.removeTicket(myTicket);
        }

        //  Unknown result from the server.
        return false;
    }

    public void cancel()
    {
        //  Create a new ticket response handler.
        refreshResponse = new RefreshResponseHandler();
        result = refreshResponse;
    }
}
