/*
 * Runnable that, when run, logs a debug line and calls onExpireTimer on the ticket given at
 * construction, with the owner held in a package-visible final field.
 */
package com.briroto.android.lib;

/**
 * Implements expiration timer for ticket.
 */
class TicketExpireTimer implements Runnable
{
    /**
     * Constructor.
     */
    public TicketExpireTimer(TicketImpl owner, TicketImpl ticket)
    {
        this.owner = owner;
        this.ticket = ticket;
    }

    @Override
    public void run()
    {
        Debug.log(1, "[Ticket.ExpireTimer.run] Fired");
        this.ticket.onExpireTimer();
    }

    final TicketImpl owner;
    private TicketImpl ticket;
}
