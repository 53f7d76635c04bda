package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GXoAListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

/**
 * Tracks arrival regions and proximity monitors for tickets and turns an arrival into ticket
 * events and optional expiry.
 */
class XoaManager implements GEventListener
{
    public XoaManager(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        _historyManager = briroto.getHistoryManager();
        _config = briroto.getConfig();

        // listen for config events to catch advanced xoa profile updates
        _config.addListener(Helpers.wrapThis(this));
        
        // grab location manager
        _locationManager = (GLocationManagerPrivate)briroto.getLocationManager();
    }

    public void setXoAListener(GXoAListener listener)
    {
        // save listener
        _xoaListener = listener;

        // update all the arrived ticket tracking
        triggerXoAUpdate();
    }

    public void triggerXoAUpdate()
    {
        // update all the active tickets
        GArray<GTicket> activeTickets = _historyManager.getTickets();
        int count = activeTickets.length();
        for ( int i = 0 ; i < count ; ++i ) {
            refreshTicket((GTicketPrivate)activeTickets.at(i));
        }
    }

    public void registerTicket(GTicketPrivate ticket)
    {
        // listen to the ticket
        ticket.addListener(Helpers.wrapThis(this));

        // check if we should start monitoring
        startMonitoringIfEligible(ticket);
    }

    public void unregisterTicket(GTicketPrivate ticket)
    {
        // stop monitoring the ticket
        stopMonitoring(ticket);

        // remove listener
        ticket.removeListener(Helpers.wrapThis(this));
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventCode, Object extra)
    {
        if (BrirotoEvents.LISTENER_TICKET == eventType) {
            // Several flags can arrive in one event. Each bit is checked on its own, and the
            // removal bit is handled last so it wins.
            if ((eventCode & BrirotoEvents.TICKET_CREATED) != 0x0) {
                // begin monitoring if this ticket is eligible for xoa
                startMonitoringIfEligible((GTicketPrivate)extra);
            }

            if ((eventCode & BrirotoEvents.TICKET_DESTINATION_CHANGED) != 0x0) {
                // refresh the xoa tracking for this ticket
                refreshTicket((GTicketPrivate)extra);
            }

            if ((eventCode & BrirotoEvents.TICKET_TRANSFERRED) != 0x0) {
                GTicketPrivate ticket = (GTicketPrivate)extra;
                // Starts monitoring again for our own tickets and drops tracking for any others.
                if (ticket.isMine()) {
                    startMonitoringIfEligible(ticket);
                }
                else {
                    // not our ticket, cancel any tracking
                    stopMonitoring(ticket);
                }
            }

            if ((eventCode & BrirotoEvents.TICKET_EXPIRED) != 0x0) {
                // stop tracking this ticket
                unregisterTicket((GTicketPrivate)extra);
            }
        } else if (BrirotoEvents.LISTENER_LOCATION == eventType) {
            if ((eventCode & BrirotoEvents.LOCATION_REGION_ENTERED) != 0x0) {
                // a region was entered, check if it is any one of our xoa regions
                onRegionEntered((GRegion)extra);
            }
        } else if (BrirotoEvents.LISTENER_CONFIG == eventType) {
            if ((eventCode & BrirotoEvents.CONFIG_XOA_CHANGED) != 0) {
                // update proximity tracking (since we have a new advanced profile)
                setAdvancedXoaProfile(_config.getAdvancedXoaProfile());
                // update all tickets state
                triggerXoAUpdate();
            }
        }
    }

    private boolean shouldMonitorTicket(GTicketPrivate ticket)
    {
        // xoa can be disabled at the config level
        if (0 == _config.getExpireOnArrival()) {
            return false;
        }

        // we have a specific listener set
        if (null != _xoaListener) {
            // use it to determine if we should monitor
            return _xoaListener.shouldMonitorTicket(ticket);
        }

        // just use the default
        return true;
    }

    private int getExpireOnArrival(GTicketPrivate ticket)
    {
        // just use the default
        return _config.getExpireOnArrival();
    }

    private void refreshTicket(GTicketPrivate ticket)
    {
        // refresh xoa monitoring for this ticket
        if (!startMonitoringIfEligible(ticket)) {
            // not eligible, clear it just to be safe
            stopMonitoring(ticket);
        }
    }

    private boolean startMonitoringIfEligible(GTicketPrivate ticket)
    {
        // check if we have all the necessary pieces to start monitoring this ticket
        if (ticket.isActive() &&
            !Helpers.isEmpty(ticket.getId()) &&
            null != ticket.getDestination() &&
            shouldMonitorTicket(ticket))
        {
            startMonitoring(ticket);
            return true;
        }
        return false;
    }

    private void startMonitoring(GTicketPrivate ticket)
    {
        // stop any monitoring that is currently in progress
        stopMonitoring(ticket);

        // get the distance to start regions at
        GPlace destinationPlace = ticket.getDestination();
        String id = ticket.getId();
        // The region radius comes from the configuration.
        double radius = _config.getContents().getDouble(Helpers.staticString("g.expOnArRd"));

        // create a new region around the destination
        RegionImpl region = new RegionImpl(destinationPlace.getLatitude(), destinationPlace.getLongitude(),
                radius, 3, id);

        // start monitoring the region
        _locationManager.startMonitoring(region);

        // associate the region with the ticket
        ticket.setXoaRegion(region);

        //add to proximity trackers
        addToProviders(ticket);
    }

    private void stopMonitoring(GTicketPrivate ticket)
    {
        // check if a region is currently active
        GRegion region = ticket.getXoaRegion();
        if (null != region) {
            // cancel it
            _locationManager.stopMonitoring(region);
            ticket.setXoaRegion(null);
        }
        removeFromProviders(ticket);
    }

    private void onRegionEntered(GRegion region)
    {
        String regionId = region.getId();
        GTicketPrivate ticket = (GTicketPrivate)_historyManager.findTicketByTicketId(regionId);
        // The ticket is found through the region id. Entry events far from the last location are
        // dropped as false arrivals.
        if (null != ticket && isLocationClose(region)) {
            // this was a region we were monitoring, cancel the region for the ticket
            stopMonitoring(ticket);

            if (Debug.getLevel() <= 1) {
                Helpers.log(1, "[Ticket arrival triggered] " + "Provider: " + "Platform Provider ");
            }
            onTicketArrived(ticket);
        }
    }

    private void onTicketArrived(GTicket ticket)
    {
        // our location is near the destination, we should have arrived
        Helpers.log(1, "[XoaManager.ticketArrived]");

        _briroto.getDiagnosticsManager().logEvent(ticket, Helpers.staticString("ticket"), Helpers.staticString("state"), Helpers.staticString("arrived"));

        // should we expire the ticket on arrival
        if (2 == getExpireOnArrival((GTicketPrivate)ticket)) {
            // we should expire everything for the ticket
            ticket.modify(0, null, null);
        }

        ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_ARRIVED, ticket);
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_ARRIVED, ticket);
    }

    private boolean isLocationClose(GRegion ticketDestinationRegion)
    {
        // With no known location the arrival is accepted, because nothing is available to filter
        // against.
        boolean arrivalAccepted = true;

        // get the last location information
        GLocation lastLocation = _briroto.getLocationManagerPrivate().getLocationProvider().getLastKnownLocation();

        // see if we got a location
        if (null != lastLocation) {
            // get the configuration parameter for the region
            double regionDistance = _config.getContents().getDouble(Helpers.staticString("g.expOnArRdFlt"));

            // get the distance between the last location and this destination
            double distanceToMe = lastLocation.distanceTo(ticketDestinationRegion);

            if (Debug.getLevel() <= 1)
            {
                Helpers.log(1,
                    CoreFactory.createStringBuilder(500).
                            append("[XoaManager.isLocationClose] ").
                            append("Distance: ").append(Helpers.toString(distanceToMe, 0)).
                            append(" ").
                            append("Filter radius: ").append(Helpers.toString(regionDistance, 0)).
                            toString());
            }

            // A distance exactly at the filter radius still counts as arrived.
            if (distanceToMe > regionDistance)
            {
                Helpers.log(1, "[XoaManager.isLocationClose] Filtering out region entered event with distance > filter radius.");
                arrivalAccepted = false;
            }
        }
        return arrivalAccepted;
    }

    private void setAdvancedXoaProfile(GPrimitive advancedProfile)
    {
        // Only a primitive of type 1 is processed. Any other profile value is ignored.
        if (1 == advancedProfile.type()) {
            // store all profiles in hashtable for easy queries
            if (null == _advancedProfiles) {
                _advancedProfiles = new GHashtable<String,GPrimitive>();
            }
            _advancedProfiles.clear();
            // pickup any existing xoa profiles
            int len = 0;
            GArray<GPrimitive> primProfiles = advancedProfile.getArray();
            len = primProfiles.length();
            for ( int ix = 0; ix < len; ++ix ) {
                GPrimitive profile = primProfiles.at(ix);
                String id = profile.getString(Helpers.staticString("id"));
                // The table holds the new array's profiles only, so a monitor whose profile is gone
                // from config is stopped below.
                _advancedProfiles.put(id, profile);
            }

            // retrieve new auto profile
            GPrimitive autoProfile = _advancedProfiles.get(Helpers.staticString("auto_prox"));
            if (null != autoProfile) {
                // create if necessary
                if (null == _autoProximity) {
                    _autoProximity = new AutoProxManager(_briroto);
                    _autoProximity.setListener(new XoaTicketListener(Helpers.wrapThis(this)));
                    _autoProximity.start();
                }
                // apply updated settings
                _autoProximity.applyProfile(autoProfile);
            } else {
                // eliminate if necessary
                if (null != _autoProximity) {
                    _autoProximity.stop();
                }
                _autoProximity = null;
            }

            // retrieve new hybrid profile
            GPrimitive hybridProfile = _advancedProfiles.get(Helpers.staticString("hybrid_prox"));
            if (null != hybridProfile) {
                // create if necessary
                if (null == _hybridProximity) {
                    _hybridProximity = new HybridProximityMonitor(_briroto);
                    _hybridProximity.setListener(new XoaTicketListener(Helpers.wrapThis(this)));
                    _hybridProximity.start();
                }
                // apply updated settings
                _hybridProximity.applyProfile(hybridProfile);
            } else {
                // eliminate if necessary
                if (null != _hybridProximity) {
                    _hybridProximity.stop();
                }
                _hybridProximity = null;
            }

            // update all tickets state
            triggerXoAUpdate();
        }
    }

    private void addToProviders(GTicketPrivate ticket) {
        if (null != _hybridProximity) {
            _hybridProximity.addTicket(ticket);
        }
        if (null != _autoProximity) {
            _autoProximity.addTicket(ticket);
        }
    }

    private void removeFromProviders(GTicketPrivate ticket) {
        if (null != _hybridProximity) {
            _hybridProximity.removeTicket(ticket);
        }
        if (null != _autoProximity) {
            _autoProximity.removeTicket(ticket);
        }
    }

    final void notifyTicketArrived(GTicket ticket) {
        // notify listeners
        onTicketArrived(ticket);
    }

    private GBrirotoPrivate _briroto;
    private GConfig _config;
    private GHistoryManager _historyManager;
    private GXoAListener _xoaListener;
    private GLocationManagerPrivate _locationManager;
    private GHashtable<String,GPrimitive> _advancedProfiles;
    private ProximityTracker _autoProximity;
    private ProximityTracker _hybridProximity;
}
