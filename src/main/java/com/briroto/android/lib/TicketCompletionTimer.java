/*
 * Runnable that, when run, logs a debug line and hands the completion event to the ticket given at
 * construction by calling its onCompletionTimer, with the owner held in a package-visible final
 * field.
 */
package com.briroto.android.lib;

/**
 * Implements completion timer for ticket.
 */
class TicketCompletionTimer implements Runnable
{
    /**
     * Constructor.
     */
    public TicketCompletionTimer(TicketImpl owner, TicketImpl ticket)
    {
        this.owner = owner;
        this.ticket = ticket;
    }

    @Override
    public void run()
    {
        Debug.log(1, "[Ticket.CompletionTimer.run] Fired");
        this.ticket.onCompletionTimer();
    }

    final TicketImpl owner;
    private TicketImpl ticket;
}
