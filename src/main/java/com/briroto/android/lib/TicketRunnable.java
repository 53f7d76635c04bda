package com.briroto.android.lib;

/**
 * Runnable that forwards to the ticket.
 */
class TicketRunnable implements Runnable
{
    /**
     * Constructor.
     */
    public TicketRunnable(TicketImpl ticket)
    {
        this.ticket = ticket;
    }

    @Override
    public void run()
    {
        // This only forwards to the ticket, which makes any started check itself.
        this.ticket.orderChangedIfStarted();
    }

    private TicketImpl ticket;
}
