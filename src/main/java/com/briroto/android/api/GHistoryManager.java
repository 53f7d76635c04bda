/*
 * Declares the read side of the ticket history: lookups by invite code or ticket id, the full
 * ticket list, an active check, a sync flag and a replay of added events to a listener.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Public view of the ticket history: the tickets of this account, active and finished.
 */
public interface GHistoryManager extends GCommon {
    public boolean anyActive(boolean includeOthers);
    public GTicket findTicketByInviteCode(String code);
    /**
     * BrirotoService passes a notification's tid here and checks the result for null before using
     * it.
     */
    public GTicket findTicketByTicketId(String id);
    public GArray<GTicket> getTickets();
    public boolean isSynced();
    public void simulateAddedEvents(GEventListener listener);
}
