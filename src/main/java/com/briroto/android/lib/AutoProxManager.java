/*
 * Turns tickets into proximity regions around their destinations and reports a ticket once its
 * region is entered. start must run before addTicket or locationChanged. It creates the proximity
 * provider, registers a region forwarder built around this manager as the provider's listener, and
 * attaches a location forwarder. Each ticket maps to one region; entering that region removes the
 * ticket from tracking and then passes it to the single callback held in arrivalListener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class AutoProxManager implements TicketTracker, ProximityTracker {

    public AutoProxManager(GBriroto briroto) {
        _briroto = briroto;
        regionsByTicket = new GHashtable<GTicket, GRegion>();
    }

    public void start() {
        proximityProvider = new BrirotoProximityProvider(_briroto.getHandler());
        RegionForwarder forwarder = new RegionForwarder(Helpers.wrapThis(this));
        proximityProvider.setProximityListener(forwarder);
        arrivalMonitor = new LocationForwarder();
        arrivalMonitor.attach(Helpers.wrapThis(this), _briroto);

    }

    @Override
    public void stop() {
        // Tickets are removed before the map is cleared, because removeTicket needs the map to
        // find each region whose monitoring it stops.
        refreshTickets();
        regionsByTicket = null;
        arrivalListener = null;
        arrivalMonitor.stop();
        arrivalMonitor = null;
    }

    @Override
    public void restoreState(GPrimitive data) {
        // don't need to do anything here.
    }

    @Override
    public void addListener(TicketCallback callback) {
        // Only one callback is held; a later call replaces the earlier one.
        arrivalListener = callback;
    }

    /**
     * The auto_prox tracker of the arrival manager: arrivals go to the listener.
     */
    @Override
    public void setListener(TicketArrivalListener listener) {
        addListener(new ArrivalCallback(listener));
    }

    /**
     * Adapts an arrival listener to the callback interface, reporting each added ticket as
     * arrived.
     */
    private static class ArrivalCallback implements TicketCallback {
        ArrivalCallback(TicketArrivalListener listener) {
            _listener = listener;
        }

        public void onTicketAdded(GTicket ticket) {
            _listener.ticketArrived(ticket);
        }

        private TicketArrivalListener _listener;
    }

    /**
     * The region radius is fixed, so the profile has nothing to set.
     */
    @Override
    public void applyProfile(GPrimitive profile) {
    }

    @Override
    public void addTicket(GTicket ticket) {
        // The destination must be non-null. The region is centered on its latitude and longitude
        // and tagged with the ticket id.
        GPlace place = ticket.getDestination();
        String id = ticket.getId();
        GRegion region = new RegionImpl(place.getLatitude(), place.getLongitude(), 60.0,
                3.0, id);
        regionsByTicket.put(ticket, region);
        proximityProvider.startMonitoring(region);
    }

    @Override
    public void removeTicket(GTicket ticket) {
        // Removing a ticket that is not tracked changes nothing.
        GRegion region = regionsByTicket.get(ticket);
        if (region != null) {
            proximityProvider.stopMonitoring(region);
        }
        regionsByTicket.remove(ticket);
    }

    @Override
    public void refreshTickets() {
        // Keys are copied first because removeTicket changes the map while it is being enumerated.
        // The result drops every ticket and stops monitoring it, and re-adds none.
        GVector<GTicket> tickets = new GVector<GTicket>();
        Enumeration<GTicket> keys = regionsByTicket.keys();
        while (keys.hasMoreElements()) {
            tickets.addElement(keys.nextElement());
        }
        int length = tickets.length();
        for (int i = 0; i < length; ++i) {
            GTicket ticket = tickets.at(i);
            removeTicket(ticket);
        }
    }

    public void regionEntered(GRegion region) {
        GTicket ticket = null;
        // Find the ticket monitored with this region.
        Enumeration<GTicket> keys = regionsByTicket.keys();
        while (keys.hasMoreElements()) {
            GTicket candidate = keys.nextElement();
            // Regions are matched by identity, so only the exact object handed to startMonitoring
            // matches. An unknown region is ignored.
            if (regionsByTicket.get(candidate) == region) {
                ticket = candidate;
            }
        }
        // Stop tracking it.
        if (ticket != null) {
            // The ticket is untracked before the callback runs, so a callback that re-adds it
            // starts a fresh region.
            removeTicket(ticket);
            if (Debug.getLevel() <= Debug.INFO) {
                Helpers.log(Debug.INFO,
                        "[Ticket arrival triggered] Provider: AutoProxProvider ");
            }
            // Finally, notify listener.
            if (arrivalListener != null) {
                arrivalListener.onTicketAdded(ticket);
            }
        }
    }

    public void locationChanged(GLocation location) {
        proximityProvider.locationChanged(location);
    }

    private GProximityProvider proximityProvider;
    private GBriroto _briroto;
    private GHashtable<GTicket, GRegion> regionsByTicket;
    private TicketCallback arrivalListener;
    private LocationForwarder arrivalMonitor;
}
