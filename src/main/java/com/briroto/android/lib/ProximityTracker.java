/*
 * Declares the monitor's lifecycle: a listener to notify, start and stop, a settings profile, and
 * adding or removing watched tickets. Arrivals reach the listener through ticketArrived.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * An arrival monitor of the arrival (XoA) manager: watches the added tickets and reports each one
 * that arrives at its destination to the listener. applyProfile passes its settings profile.
 */
public interface ProximityTracker extends GCommon
{
    void setListener(TicketArrivalListener listener);
    void start();
    void stop();
    void applyProfile(GPrimitive profile);
    void addTicket(GTicket ticket);
    void removeTicket(GTicket ticket);
}
