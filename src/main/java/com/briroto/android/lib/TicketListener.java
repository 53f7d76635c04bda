/*
 * One callback carrying the arrived ticket. TicketArrivalListener extends it for trackers.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * Told when a ticket arrived at its destination.
 */
public interface TicketListener extends GCommon
{
    void ticketArrived(GTicket ticket);
}
