package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GDataRow;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Creates a ticket on the Briroto server.
 * On success the ticket is synced with the server values and the second phase
 * is sent with the original duration and properties.
 */
class TicketCreateRequest extends ServerRequest
{
    /**
     * Constructor
     * @param   briroto         briroto instance
     * @param   ticket          ticket
     */
    public TicketCreateRequest(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        // Save params
        _briroto = briroto;
        // Duration, source and start time are captured now. startTime bounds the cancellation
        // window in shouldRetry.
        this.ticket = ticket;
        this.historyManager = (GHistoryManagerPrivate) briroto.getHistoryManager();

        this.duration = ticket.getDurationRaw();
        this.source = ticket.getSource();
        this.startTime = _briroto.getTime();
        this.refreshResult = new RefreshResponseHandler();
        // Both fields hold the same handler, so the base getters read this response.
        this.result = this.refreshResult;
    }

    /**
     * Retrieves url part, without domain name and request type
     * @param   str         string to be appended to
     * @return  true if added at least one argument
     */
    @Override
    public boolean url(StringBuilder str)
    {
        // Prepare url for ticket creation; source is cut to 8 characters
        str.append("users/self/create_ticket?properties=true&duration=");
        str.append(duration);
        if (!Helpers.isEmpty(source)) {
            str.append("&source=");
            // Sources over 8 characters are cut before encoding, e.g. "notification" becomes
            // "notifica". The field keeps the cut value.
            if (source.length() > 8) {
                source = Helpers.substrlen(source, 0, 8);
            }
            str.append(Helpers.urlEncode(source));
        }
        return true;
    }

    /**
     * Retrieves request type (needed for platform network layer to know if it should do GET or POST)
     * @return  request type
     */
    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    /**
     * Specifies if add user agent header
     * @return
     */
    @Override
    public boolean userAgent()
    {
        return true;
    }

    /**
     * Handles server response
     */
    @Override
    public boolean process()
    {
        // Got response from server, sync ticket with received values
        boolean pushSucceeded = false;
        do {
            // The create fails unless the result is "ok", a ticket came back, and it has a
            // non-empty id.
            if (!this.refreshResult.result.equals("ok") ||
                    this.refreshResult.ticketResponse == null ||
                    Helpers.isEmpty(this.refreshResult.ticketResponse.ticket.getId())) {
                // Create failed
                failTicket(512);
                break;
            }

            GTicketPrivate received = this.refreshResult.ticketResponse.ticket;

            // Save original duration and properties
            int duration = this.ticket.getDurationRaw();
            // The original duration and properties are read before server values are copied in,
            // since setProperties replaces them; phase 2 sends these originals.
            GHashtable<Long, GHashtable<String, GDataRow>> properties = this.ticket.getProperties();

            // Sync ticket with server values
            this.ticket.setId(received.getId());
            this.ticket.setStartTime(received.getStartTime());
            this.ticket.setExpireTime(received.getExpireTime(), true);
            this.ticket.setOwner(received.getOwner());

            // Take properties from server response
            this.ticket.setProperties(received.getProperties());

            // Send second phase with original duration and properties
            this.historyManager.sendTicketPhase2(this.ticket, duration, properties);

            pushSucceeded = true;
        } while(false);

        // All done
        return pushSucceeded;
    }

    /**
     * Controls if new calls can be merged with previous
     * @param   failed      true if last call failed
     * @param   failTime    time of last failure
     * @return  true if next call should NOT be merged with previous
     */
    @Override
    public boolean shouldRetry(boolean failed, int failTime)
    {
        // Returns true always when the cancellation timer is off. Otherwise it returns true only
        // within the timeout, e.g. started at 1000 with timeout 30000, until time 31000.
        return (!this.historyManager.isCancellationTimerEnabled()) || (this._briroto.getTime() - this.startTime < this.historyManager.getCancellationTimeout());
    }

    /**
     * Cancels the ticket request and fails the ticket.
     */
    @Override
    public void cancel()
    {
        Debug.log(1, "[TicketCreate.cancel]");

        // Cancel the ticket
        failTicket(1024);

        // Create a dummy handler to ignore all data coming from server
        this.refreshResult = new RefreshResponseHandler();
        // A fresh handler absorbs any late server data. result must be reassigned too, because the
        // base getters read it.
        this.result = this.refreshResult;
    }

    /**
     * Utility to fail ticket
     * @param   state   new state
     */
    private void failTicket(int state)
    {
        if (this._briroto.isStarted()) {
            // Mark ticket as failed and notify listeners about it
            this.ticket.setState(state);
            // This is done only while the platform is started. The state is set before the event
            // so listeners see it, then the ticket leaves history.
            this.ticket.eventsOccurred(this._briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_FAILED, this.ticket);

            // Remove from the history
            this.historyManager.removeTicket(this.ticket);
        }
    }

    private GBrirotoPrivate _briroto;
    private GTicketPrivate ticket;
    private GHistoryManagerPrivate historyManager;
    private int duration;
    private String source;
    private long startTime;

    // Response handler
    private RefreshResponseHandler refreshResult;
}
