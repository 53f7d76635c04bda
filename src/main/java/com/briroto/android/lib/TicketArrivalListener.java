package com.briroto.android.lib;

/**
 * Told when a ticket watched by a proximity tracker arrived at its destination.
 */
public interface TicketArrivalListener extends TicketListener
{
}
