package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;

/**
 * Posts the ticket's raw duration. On "ok", it applies whichever start and end times the server
 * returned as non-zero.
 */
class TicketDurationRequest extends ServerRequest
{
    //  Local data.
    private GBrirotoPrivate _briroto;
    private String ticketId;
    private int duration;
    private GTicketPrivate ticket;
    private DurationResponseHandler durationResponse;

    //  Constructor.
    public TicketDurationRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        //  Initialize ivars.
        _briroto = briroto;
        this.ticket = ticket;
        ticketId = ticket.getId();
        // Id and duration are captured here, so changes made to the ticket afterwards are not
        // sent.
        duration = ticket.getDurationRaw();

        //  Create the appropriate handler.
        durationResponse = new DurationResponseHandler();
        result = durationResponse;
    }

    //  Endpoint interface functions.
    public boolean url(StringBuilder url)
    {
        //  Construct the appropriate URL.
        url.append("tickets/");
        // A ticket with no id yet is addressed as tickets/0/update?duration=<duration>.
        if (null == ticketId)
        {
            url.append("0");
        }
        else
        {
            url.append(ticketId);
        }
        url.append("/update?duration=");
        url.append(duration);

        //  Success!
        return true;
    }

    public int methodType()
    {
        return TYPE_POST;
    }

    public boolean process()
    {
        //  See if the call was successful.
        if (durationResponse.result.equals("ok"))
        {
            // A zero time means the response did not set that field, so the ticket keeps its
            // current value.
            if (0 != durationResponse.startTime)
            {
                ticket.setStartTime(durationResponse.startTime);
            }
            if (0 != durationResponse.endTime)
            {
                ticket.setExpireTime(durationResponse.endTime, true);
            }
            ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_DURATION_CHANGED, ticket);
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
            return true;
        }
        else if (durationResponse.error.equals("incorrect_state"))
        {
            //  The ticket is in an incorrect state on the server. Expire it immediately.
            ticket.setExpireTime(_briroto.getTime() - 1, true);
            return false;
        }

        //  Unknown result from the server.
        return false;
    }

    /**
     * Replaces the handler so the next process reads fresh result fields instead of a discarded
     * response.
     */
    public void cancel()
    {
        //  Create a new ticket response handler.
        durationResponse = new DurationResponseHandler();
        result = durationResponse;
    }
}
