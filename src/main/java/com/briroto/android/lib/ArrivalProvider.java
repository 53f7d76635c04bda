/*
 * Contract for a ticket watcher: tickets are added or dropped one at a time or all at once, a
 * listener and a configuration are set, and start and stop switch watching.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Watches tickets for arrival at their destination.
 */
public interface ArrivalProvider extends GCommon
{
    void addTicket(GTicket item);
    void clearAll();
    void configure(GPrimitive param);
    void setListener(TicketListener listener);
    void start();
    void stop();
    void stopTracking(GTicket item);
}
