package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * This monitor listens for changes to the ETA tickets that we're watching, so that the
 * triggers manager can re-check the ETA trigger of each ticket. It also reports history sync.
 */
class EtaTicketListener implements GEventListener
{
    private GBriroto _briroto;
    private TriggersManagerImpl _triggersManager;
    /**
     * Maps each watched ticket to one trigger id. Watching the same ticket again replaces the
     * earlier id.
     */
    private GHashtable<GTicket, String> _ticketIds;

    public void attach(GBriroto briroto, TriggersManagerImpl triggersManager) {
        _briroto = briroto;
        _triggersManager = triggersManager;
        _ticketIds = new GHashtable<GTicket, String>();

        // Listens on the Briroto instance too, for history-sync and ticket events of type 1.
        _briroto.addListener(asListener());
    }

    /**
     * Removes the listener from every watched ticket before the map is dropped.
     */
    public void stop() {
        _briroto.removeListener(asListener());
		for (Enumeration<GTicket> e = _ticketIds.keys(); e.hasMoreElements();) {
            GTicket ticket = e.nextElement();
            ticket.removeListener(asListener());
        }
        _ticketIds.clear();
        _ticketIds = null;
    }

    public void watchTicket(GTicket ticket, String id) {
        ticket.addListener(asListener());
        _ticketIds.put(ticket, id);
    }

    public void unwatchTicket(GTicket ticket) {
        ticket.removeListener(asListener());
        _ticketIds.remove(ticket);
    }

    @Override
    public void eventsOccurred(GBriroto sender, int type, int code, Object extra) {
        // Type 1 comes from the Briroto instance. Bit 0x80 switches the manager to synced. Bit
        // 0x40000 ends a ticket only if it is watched.
        if (BrirotoEvents.LISTENER_PLATFORM == type) {
            if ((code & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER) != 0) {
                _triggersManager.switchToSynced();
            }

            if ((code & BrirotoEvents.PLATFORM_TICKET_REMOVED) != 0) {
                GTicket ticket = (GTicket) extra;
                if (_ticketIds.containsKey(ticket)) {
                    onTicketEnded(ticket);
                }
            }

        } else if (BrirotoEvents.LISTENER_TICKET == type) {
            // Bits 2 and 0x4000000 both lead to the same trigger removal.
            if ((code & BrirotoEvents.TICKET_EXPIRED) != 0) {
                onTicketEnded((GTicket) extra);
            }

            if ((code & BrirotoEvents.TICKET_COMPLETED) != 0) {
                onTicketEnded((GTicket) extra);
            }

            // Bit 0x100 makes the manager re-check the ETA trigger of this ticket.
            if ((code & BrirotoEvents.TICKET_ETA_CHANGED) != 0) {
                GTicket ticket = (GTicket) extra;
                String id = _ticketIds.get(ticket);
                _triggersManager.onEtaTicketChanged(id);
            }
        }
    }

    private void onTicketEnded(GTicket ticket) {
        String id = _ticketIds.get(ticket);
        _triggersManager.onEtaTicketRemoved(id);
    }

    protected GEventListener asListener() {
        return Helpers.wrapThis(this);
    }
}
