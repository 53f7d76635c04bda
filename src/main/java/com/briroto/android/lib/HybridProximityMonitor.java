/*
 * Exposes TriggerArrivalProvider through the ProximityTracker calls. The listener goes straight to
 * the base class, a profile is handed to configure, and removing a ticket stops tracking it. The
 * monitor keeps no state of its own.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;

/**
 * The hybrid_prox arrival monitor: the trigger based arrival detection (radius, ETA and timeout)
 * of TriggerArrivalProvider, configured by its profile.
 */
class HybridProximityMonitor extends TriggerArrivalProvider implements ProximityTracker
{
    public HybridProximityMonitor(GBrirotoPrivate briroto)
    {
        super(briroto);
    }

    public void setListener(TicketArrivalListener listener)
    {
        super.setListener(listener);
    }

    public void applyProfile(GPrimitive profile)
    {
        configure(profile);
    }

    public void removeTicket(GTicket ticket)
    {
        stopTracking(ticket);
    }
}
