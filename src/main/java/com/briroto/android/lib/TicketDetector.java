/*
 * Feeds active tickets from the history manager to the server through a handoff endpoint, and
 * defers tickets that lack an id. start scans the tickets already in history, and eventsOccurred
 * handles later platform and ticket events. Both route each ticket through processTicket, which
 * either posts a handoff at once or keeps the ticket in pendingTickets with this object registered
 * as its listener. A watched ticket leaves the list when it is created (after its handoff), when
 * it expires, when it is removed, or when stop runs.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 *  Hands off active tickets to the server, watching tickets that have
 *  no id yet until they are started.
 */
public class TicketDetector implements GTicketDetector {
    protected GBrirotoPrivate _briroto;
    protected GPrimitive params;
    private String sourceId;
    /**
     * Tickets currently being watched; each entry also has this object registered as its listener,
     * and unwatchTicket is the only place entries leave.
     */
    private GVector<GTicket> pendingTickets;
    private String sourceName;

    public TicketDetector(GBrirotoPrivate briroto, GPrimitive params, String sourceId, String sourceAppName) {
        _briroto = briroto;
        this.params = params;
        this.sourceId = sourceId;
        this.sourceName = sourceAppName;
        pendingTickets = new GVector<GTicket>();
    }

    @Override
    public void start() {
        // Runs through every ticket the history manager already holds; processTicket skips the
        // inactive ones.
        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        for (int i = 0, len = tickets.length(); i < len; i++) {
            processTicket(tickets.at(i));
        }
    }

    @Override
    public void stop() {
        // stop watching any pending tickets
        while (pendingTickets.size() > 0) {
            // Always takes index 0 because unwatchTicket removes that element and shrinks the
            // vector; the loop ends only once each removal succeeds.
            unwatchTicket(pendingTickets.elementAt(0));
        }
    }

    /** Converts a ticket to a handoff */
    @Override
    public void handoffCore(GTicketPrivate ticket) {
        Debug.log(1, "[ProviderTicketDetector.handoffCore]");

        _briroto.getServerPost().invokeEndpoint(new TicketHandoffEndpoint(_briroto, ticket, sourceId, params, sourceName), true);
    }

    private void processTicket(GTicket ticket) {
        GTicketPrivate tp = (GTicketPrivate) ticket;
        if (!tp.isActive()) {
            return;
        }

        // A null id defers the handoff until a TICKET_CREATED event for this ticket arrives in
        // eventsOccurred.
        if (tp.getId() == null) {
            // watch this ticket until it is submitted
            watchTicket(tp);
        } else {
            // ticket is already submitted, handoff
            handoffCore(tp);
        }
    }

    private void watchTicket(GTicket ticket) {
        pendingTickets.addElement(ticket);
        ticket.addListener(Helpers.wrapThis(this));
    }

    private void unwatchTicket(GTicket ticket) {
        // remove listener
        pendingTickets.removeElement(ticket);
        ticket.removeListener(Helpers.wrapThis(this));
    }

    private void handoffAndUnwatch(GTicket ticket) {
        // Hands off before unwatching, so the ticket is still in pendingTickets while its endpoint
        // is posted.
        handoffCore((GTicketPrivate) ticket);
        unwatchTicket(ticket);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra) {
        // history events
        if (BrirotoEvents.LISTENER_PLATFORM == type) {
            // The branches are exclusive: if code carries several bits, only the first matching
            // one is handled, so a code with both the synced and ticket-added bits only triggers
            // the simulated added events.
            if ((BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER & code) != 0) {
                briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
            } else if ((BrirotoEvents.PLATFORM_TICKET_ADDED & code) != 0) {
                processTicket((GTicket) extra);
            } else if ((BrirotoEvents.PLATFORM_TICKET_REMOVED & code) != 0) {
                unwatchTicket((GTicket) extra);
            }
        }
        // ticket events
        if (BrirotoEvents.LISTENER_TICKET == type) {
            if ((BrirotoEvents.TICKET_CREATED & code) != 0) {
                // Only tickets that were deferred for lacking an id expect this event; they are
                // handed off and stop being watched.
                handoffAndUnwatch((GTicket) extra);
            } else if ((BrirotoEvents.TICKET_EXPIRED & code) != 0) {
                unwatchTicket((GTicket) extra);
            }
        }
    }
}
