/*
 * Declares the library-side ticket history, which is itself a GTicketParent and so receives
 * inviteCreated, inviteRemoved and orderChanged. Beyond adding, removing, completing and sending
 * tickets, it carries start, stop and active state, server sync calls, cancellation-timer,
 * expiration and post-rate switches, and a last view time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.hal.GHashtable;

/**
 * Library-side ticket history: adds, removes, syncs and sends tickets.
 */
public interface GHistoryManagerPrivate extends GHistoryManager, GTicketParent
{
    void addTicket(GTicketPrivate ticket);
    boolean anyActive();
    boolean anyActive(boolean includeOthers, boolean visibleOnly);
    boolean arePreSyncEventsEnabled();
    boolean canSend(GInvite invite);
    void clearLatestExpireTime();
    void completePending();
    void completeTicket(GTicketPrivate ticket);
    void enableCancellationTimer(boolean enable);
    void enableInitialHighPostRate(boolean enable);
    void enablePreSyncEvents(boolean enable);
    int getCancellationTimeout();
    int getExpirationMode();
    long getLastViewTime();
    /**
     * Also declared by GTicketParent; CreateTicketInviteRequest.onPostProcess reaches it through
     * the ticket's parent, right after moving the last view time.
     */
    void inviteCreated(GTicket ticket, GInvite invite);
    void inviteRemoved(GTicket ticket, GInvite invite);
    boolean isActive(GTicket ticket, long now);
    boolean isCancellationTimerEnabled();
    boolean isHighPostRateOn();
    boolean isInitialHighPostRateEnabled();
    boolean isSomeoneWatching();
    void orderChanged();
    void refresh();
    void removeTicket(GTicketPrivate ticket);
    boolean sendTicket(GTicket ticket);
    /**
     * The properties are keyed first by Long and then by String, with a GDataRow at each leaf.
     */
    void sendTicketPhase2(GTicketPrivate ticket, int duration, GHashtable<Long,GHashtable<String,GDataRow>> properties);
    void setActive(boolean active);
    void setCancellationTimeout(int timeout);
    void setExpirationMode(int mode);
    /**
     * CreateTicketInviteRequest calls this with the invite's created time, broadcast false and
     * useInit true.
     */
    void setLastViewTime(long timestamp, boolean broadcast, boolean useInit);
    void setXoAListener(GXoAListener listener);
    void start(GBrirotoPrivate briroto);
    void stop();
    void syncFresh();
    void syncRefresh();
    void syncedWithServer(TicketStore store, boolean refresh);
    void triggerXoAUpdate();
    void updateState(long now);
}
