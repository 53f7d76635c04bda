package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Describes the TicketTracker, which keeps track of tickets.
 */
/* package */ interface TicketTracker extends GCommon
{
    /**
     * Adds a new ticket to the tracker.
     *
     * @param ticket ticket to add
     */
    /* package */ void addTicket(GTicket ticket);

    /**
     * Add a listener to the tracker.
     *
     * @param callback listener to add
     */
    /* package */ void addListener(TicketCallback callback);

    /**
     * Refreshes the tracked tickets.
     */
    /* package */ void refreshTickets();

    /**
     * Passes the tracker its saved state
     *
     * @param config saved state
     */
    /* package */ void restoreState(GPrimitive config);

    /* package */ void removeTicket(GTicket ticket);

    /* package */ void stop();

    /* package */ void start();
}
