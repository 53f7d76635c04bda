package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GActivityListener;
import com.briroto.android.hal.GActivityProvider;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Owns travel mode, activity recognition and ETA tracking. Tickets whose destinations lie within
 * 150 m of each other share one TicketManager.
 */
class DirectionsManagerImpl implements GEventListener, GActivityListener, GDirectionsManagerPrivate
{
    /* PRE-INITIALIZATION */
    private GActivityProvider activityProvider;
    private boolean etaEnabled;
    private int travelMode;
    private boolean activityRecognitionEnabled;

    /* POST-INITIALIZATION */
    private GBrirotoPrivate _briroto;
    /**
     * Maps each tracked ticket to its tracker; several keys may point at the same tracker. It
     * exists only between start and stop, and only when ETA is enabled.
     */
    private GHashtable<GTicketPrivate,TicketManager> etaTrackers;
    private boolean activityUpdatesRegistered;
    private int deviceActivity;
    private boolean brirotoListenerAdded;
    private GHistoryManager historyManager;


    public DirectionsManagerImpl()
    {
        // Set initial
        etaEnabled = false;
        travelMode = 0;
        activityRecognitionEnabled = false;
        activityUpdatesRegistered = false;
        deviceActivity = 0;
        brirotoListenerAdded = false;
    }

    /**
     * Ignored before start and after stop. Enabling fails silently if the device has no activity
     * provider support.
     */
    @Override
    public void enableActivityRecognition(boolean enabled)
    {
        // Is this actually changing something?
        if (enabled == activityRecognitionEnabled || _briroto == null) {
            return;
        }

        // Make sure we can actually support activity recognition
        if (enabled && !ensureActivityProvider()) {
            return;
        }

        // Add briroto listener to track state change
        if (enabled && !brirotoListenerAdded) {
            // The listener is added at most once, so settings and state events can re-evaluate
            // activity updates.
            _briroto.addListener(getBrirotoListener());
            brirotoListenerAdded = true;
        }

        // Now store the updated enabled state
        activityRecognitionEnabled = enabled;

        // Update state if running
        updateActivityUpdates();
    }

    @Override
    public boolean isActivityRecognitionEnabled()
    {
        return activityRecognitionEnabled;
    }

    /**
     * Pushes a profile update only when the activity actually changes.
     */
    private void setDeviceActivity(int activity)
    {
        // Is this actually changing something?
        if (activity == deviceActivity || _briroto == null) {
            return;
        }

        // Set local copy and push to profile
        deviceActivity = activity;
        _briroto.getLocationManagerPrivate().updateProfile(false);
    }

    @Override
    public int getDeviceActivity()
    {
        return deviceActivity;
    }

    @Override
    public void setTravelMode(int travelMode)
    {
        // Only modes 0, 1, 2, 3 and 5 are accepted; any other value is silently ignored.
        switch (travelMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                applyTravelMode(travelMode);
                break;
        }
    }

    private void applyTravelMode(int travelMode)
    {
        // Is this actually changing something?
        if (travelMode != this.travelMode && _briroto != null) {
            // Set local copy
            this.travelMode = travelMode;

            // Update any tickets with new travel mode
            updateTicketTravelModes();

            // Refresh with new mode
            refreshEtaTrackers();
        }
    }

    @Override
    public int getTravelMode()
    {
        return travelMode;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        historyManager = _briroto.getHistoryManager();

        // ETA tracking runs only for ETA mode 2, and etaTrackers is allocated only in that case.
        etaEnabled = (2 == _briroto.getEtaMode());

        if (etaEnabled) {
            etaTrackers = new GHashtable<>();
            _briroto.addListener(getBrirotoListener());
            brirotoListenerAdded = true;
        }
    }

    @Override
    public void stop()
    {
        // Must run before activityProvider is cleared, because unregistering needs the provider.
        stopActivityUpdates();

        // Clean up
        activityProvider = null;

        if (etaEnabled) {
            // Walk tickets and detach them from their ETA trackers
            Enumeration<GTicketPrivate> e = etaTrackers.keys();
            while (e.hasMoreElements()) {
                // Get next ticket
                GTicketPrivate ticket = e.nextElement();
                // Get tracker
                TicketManager tracker = etaTrackers.get(ticket);
                // Remove ticket from tracker
                tracker.removeTicket(ticket);
                // Clean up
                tracker.stop();
            }

            etaTrackers.clear();
            etaTrackers = null;
        }

        if (brirotoListenerAdded) {
            _briroto.removeListener(getBrirotoListener());
        }

        // Clean up
        historyManager = null;
        _briroto = null;
    }

    /**
     * Only activation does anything; deactivation leaves trackers untouched.
     */
    @Override
    public void setActive(boolean active)
    {
        if (active) {
            refreshEtaTrackers();
        }
    }

    /**
     * Requires start to have run. Source 4 needs base_url and access_token passed through params;
     * other sources get an empty params object.
     */
    @Override
    public void queryDirections(long time, GLatLng startPoint, GLatLng endPoint, int travelMode, GDirectionsListener listener)
    {
        // get directions provider config
        GPrimitive directionsProvider = _briroto.getConfig().getDirectionsProvider();

        // build any additional parameters
        GPrimitive params = CoreFactory.createPrimitive(2);
        String sourceKey = Helpers.staticString("src");
        int directionsSource = (int)directionsProvider.getLong(sourceKey);

        if (directionsSource == 4) {
            params.put(CoreFactory.createString("base_url"), _briroto.getBaseUrl());

            params.put(CoreFactory.createString("access_token"), _briroto.getAccessToken());
        }

        // attempt to dispatch the directions job
        GJobQueue queue = _briroto.getJobQueue();
        DirectionsDispatcher.dispatchDirectionsJob(queue, directionsProvider, params, time, startPoint, endPoint, travelMode, listener);
    }

    /* GActivityListener */

    @Override
    public void activityRecognized(int activity, int confidence)
    {
        // Activity 5 changes neither device activity nor travel mode.
        switch (activity) {
            case 5:
                // This activity is ignored
                break;
            default:
                // Update device activity state
                setDeviceActivity(activity);

                // Now apply travel mode
                int recommendedMode = travelModeForActivity(activity);
                applyTravelMode(recommendedMode);
                break;
        }
    }

    private int travelModeForActivity(int activity)
    {
        // Activities 1 to 3 map to the travel mode of the same value, others keep the current mode
        switch (activity) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 0:
                return travelMode;
            case 4:
                return travelMode;
            case 5:
                return travelMode;
            default:
                return travelMode;
        }
    }

    /* GEventListener */

    @Override
    public void eventsOccurred(GBriroto briroto, int primary, int secondary, Object causal)
    {
        if (etaEnabled) {
            handleEtaEvent(briroto, primary, secondary, causal);
        }
        if (activityRecognitionEnabled) {
            handleSettingsEvent(briroto, primary, secondary, causal);
        }
    }

    /**
     * Primary 1 covers instance-wide events; primary 4 covers events from tickets this object
     * listens to.
     */
    public void handleEtaEvent(GBriroto briroto, int primary, int secondary, Object causal)
    {
        switch (primary) {
            case BrirotoEvents.LISTENER_PLATFORM: {
                if ((secondary & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER) != 0) {
                    // Start get updates if needed
                    updateActivityUpdates();
                    // Replay existing tickets to this listener
                    historyManager.simulateAddedEvents(getBrirotoListener());
                } else if ((secondary & BrirotoEvents.PLATFORM_TICKET_ADDED) != 0) {
                    // Ticket added: track it if it is in one of the watched states
                    GTicket ticket = (GTicket)causal;
                    int state = ticket.getState();
                    // A ticket is tracked only if its state has bit 0x02 or bit 0x10 set. Tickets
                    // in other states are not listened to at all.
                    int mask = 0x12;
                    if ((state & mask) != 0) {
                        onTicketChanged(causal);
                        // Listen for ticket events
                        ticket.addListener(getBrirotoListener());
                    }
                } else if ((secondary & BrirotoEvents.PLATFORM_TICKET_REMOVED) != 0) {
                    // Ticket removed: re-evaluate it
                    onTicketChanged(causal);
                    // Stop listening to this ticket
                    GTicket ticket = (GTicket)causal;
                    ticket.removeListener(getBrirotoListener());
                }
                break;
            }
            case BrirotoEvents.LISTENER_TICKET: {
                // Ticket changed, re-evaluate ticket
                if ((secondary & BrirotoEvents.TICKET_DESTINATION_CHANGED) != 0) {
                    onTicketChanged(causal);
                }
                if ((secondary & BrirotoEvents.TICKET_VISIBILITY_CHANGED) != 0) {
                    onTicketChanged(causal);
                }
                if ((secondary & BrirotoEvents.TICKET_TRANSFERRED) != 0) {
                    onTicketChanged(causal);
                }
                // Bit 2 also ends listening, like removal from the history.
                if ((secondary & BrirotoEvents.TICKET_EXPIRED) != 0) {
                    onTicketChanged(causal);
                    // Stop listening to this ticket
                    GTicket ticket = (GTicket)causal;
                    ticket.removeListener(getBrirotoListener());
                }
                break;
            }
        }
    }

    public void handleSettingsEvent(GBriroto briroto, int primary, int secondary, Object causal)
    {
        // Both settings bits only re-check whether activity updates should run.
        switch (primary) {
            case 65538: {
                if ((secondary & 0x2000) != 0) {
                    // Re-evaluate activity updates
                    updateActivityUpdates();
                }
                if ((secondary & 0x4000) != 0) {
                    // Re-evaluate activity updates
                    updateActivityUpdates();
                }
                break;
            }
        }
    }

    /* PRIVATE */

    private void onTicketChanged(Object causal)
    {
        // causal must be a GTicketPrivate; anything else throws ClassCastException here.
        updateTicketEta((GTicketPrivate)causal);
    }

    /**
     * Relies on getTickets listing active tickets first, because the walk stops at the first
     * inactive one.
     */
    private void updateTicketTravelModes()
    {
        // Build travel mode
        TravelMode mode = new TravelMode(travelMode, null);

        // Walk visible tickets
        GArray<GTicket> activeTickets = historyManager.getTickets();
        int ticketCount = activeTickets.length();
        for (int ii = 0; ii < ticketCount; ii++) {
            // Get ticket
            GTicketPrivate ticket = (GTicketPrivate)activeTickets.at(ii);
            if (!ticket.isActive()) {
                // We've walked all active tickets
                break;
            }
            // Update ticket with latest travel mode
            ticket.updateTravelMode(mode);
        }
    }

    private void refreshEtaTrackers()
    {
        // A no-op without ETA mode or after stop.
        if (!etaEnabled || null == etaTrackers) {
            return;
        }

        // Walk tickets and update ETA tracker
        Enumeration<GTicketPrivate> e = etaTrackers.keys();
        while (e.hasMoreElements()) {
            // Get next ticket
            GTicketPrivate ticket = e.nextElement();
            // Get tracker
            TicketManager tracker = etaTrackers.get(ticket);
            // Refresh tracker
            tracker.updateRoute();
        }
    }

    /**
     * A ticket whose destination moved 150 m or more from its tracker is detached and reattached.
     * It may join another nearby tracker or get a new one.
     */
    private void updateTicketEta(GTicketPrivate ticket)
    {
        if (shouldTrackTicket(ticket)) {
            // Should track ticket
            TicketManager tracker = getEtaTracker(ticket);
            if (tracker != null) {
                // Already have tracker for this ticket, should we still use it?
                if (!isWithinDistance(ticket.getDestination(), tracker.getDestination())) {
                    // Detach this ticket from tracker as no longer close
                    detachTicket(ticket, tracker);
                    // Now attach to correct tracker again
                    attachTicket(ticket);
                }
            } else {
                // No existing tracker, attach currently
                attachTicket(ticket);
            }
        } else {
            // Should not track ticket, make sure removed
            TicketManager tracker = getEtaTracker(ticket);
            if (tracker != null) {
                // Detach ticket as it is no longer being tracked
                detachTicket(ticket, tracker);
            }
        }
    }

    /**
     * Reuses the first tracker found within 150 m, or else starts a new EtaUpdater centred on this
     * ticket's destination.
     */
    private void attachTicket(GTicketPrivate ticket)
    {
        // Find tracker, if any
        TicketManager tracker = findNearbyEtaTracker(ticket);
        if (null == tracker) {
            // No tracker, create our own
            tracker = new EtaUpdater(ticket.getDestination());
            tracker.start(_briroto);
        }

        // Add ticket and map
        tracker.addTicket(ticket);
        etaTrackers.put(ticket, tracker);
    }

    /**
     * A tracker still active for other tickets keeps running; it is stopped only when this was its
     * last use.
     */
    private void detachTicket(GTicketPrivate ticket, TicketManager tracker)
    {
        // Remove ticket from tracker
        tracker.removeTicket(ticket);
        etaTrackers.remove(ticket);
        // If the tracker is no longer active, stop it
        if (!tracker.hasTickets()) {
            tracker.stop();
        }
    }

    /**
     * All four conditions are required; a missing destination or briroto means the ticket is not
     * tracked.
     */
    private boolean shouldTrackTicket(GTicketPrivate ticket)
    {
        // Valid ticket?
        return (ticket.isActive() && ticket.isVisible() && ticket.getDestination() != null && ticket.getBriroto() != null);
    }

    private TicketManager getEtaTracker(GTicketPrivate ticket)
    {
        return etaTrackers.get(ticket);
    }

    /**
     * Returns the first match in hashtable enumeration order, not the closest tracker.
     */
    private TicketManager findNearbyEtaTracker(GTicketPrivate ticket)
    {
        // Walk trackers
        Enumeration<GTicketPrivate> e = etaTrackers.keys();
        while (e.hasMoreElements()) {
            // Get next tracker
            GTicketPrivate trackedTicket = e.nextElement();
            // Get tracker details
            TicketManager tracker = etaTrackers.get(trackedTicket);
            // Is this tracked for this destination?
            if (isWithinDistance(ticket.getDestination(), tracker.getDestination())) {
                return tracker;
            }
        }
        return null;
    }

    /**
     * Distance is truncated to whole meters before comparing, e.g. 149.9 m counts as within and
     * 150.2 m does not.
     */
    private boolean isWithinDistance(GLatLng ticketDest, GLatLng trackerDest)
    {
        int meters = (int)Location.distance(ticketDest.getLatitude(), ticketDest.getLongitude(), trackerDest.getLatitude(), trackerDest.getLongitude());
        return (meters < 150);
    }

    /**
     * The provider is created lazily and kept. It is dropped when unsupported, so the next call
     * creates it again.
     */
    private boolean ensureActivityProvider()
    {
        if (activityProvider == null) {
            // Create new provider
            activityProvider = HalFactory.createActivityProvider(_briroto.getContextHolder().getContext());
        }

        // Is it supported?
        boolean supported = activityProvider.isSupported();
        if (!supported) {
            // Clean up
            activityProvider = null;
        }

        return supported;
    }

    private void updateActivityUpdates()
    {
        if (canRecognizeActivity()) {
            startActivityUpdates();
        } else {
            stopActivityUpdates();
        }
    }

    /**
     * Updates run only while recognition is enabled, a provider exists, and the instance is both
     * started and sharing.
     */
    private boolean canRecognizeActivity()
    {
        // Make sure recognition is enabled and we have a provider
        return activityRecognitionEnabled && null != activityProvider
            // Make sure we have a briroto instance
            && _briroto != null
            // Make sure we have been started
            && _briroto.isStarted()
            // Make sure we are sharing
            && _briroto.isSharing();
    }

    private void startActivityUpdates()
    {
        // Registration happens at most once until stopActivityUpdates runs.
        if (!activityUpdatesRegistered && activityProvider != null) {

            activityProvider.registerUpdates(getActivityListener(), 30000);

            // Now track we're active
            activityUpdatesRegistered = true;
        }
    }

    private void stopActivityUpdates()
    {
        if (activityUpdatesRegistered && activityProvider != null) {

            activityProvider.removeUpdates(getActivityListener());

            // Now track they're stopped
            deviceActivity = 0;
            travelMode = 0;
            activityUpdatesRegistered = false;
        }
    }

    /* Accessors */

    private GEventListener getBrirotoListener()
    {
        return Helpers.wrapThis(this);
    }

    private GActivityListener getActivityListener()
    {
        return Helpers.wrapThis(this);
    }
}
