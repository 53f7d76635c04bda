package com.briroto.android.lib;

import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/*******************************************************************************
 *
 * Arrival detection provider that uses a combination approach of local trigger 
 *  radii to detect arrival. Based on distance up to initRadius from the 
 *  destination, cancelRadius from the destination or timeoutMs after the ticket
 *  has been active.
 *  
 ******************************************************************************/
class TriggerArrivalProvider implements ArrivalProvider
{
	/**
	 * Static bridge so TriggerListener can reach the private handleTrigger.
	 */
	static void forwardTrigger(TriggerArrivalProvider provider, GTrigger trigger)
	{
		provider.handleTrigger(trigger);
	}

	/*
	 **
	 ** Constructor
	 **
	 */

	/**
	 * Constructor for TriggerArrivalProvider using default params
	 */
	public TriggerArrivalProvider(GBriroto briroto)
	{
		this.briroto = briroto;
		this.triggersManager = this.briroto.getTriggersManager();
		this.radiusEnabled = false;
		this.etaEnabled = false;
		this.timeoutMs = 0;   
	}
	
	@Override
	public void start()
	{
		// The maps are created in start, so addTicket, stopTracking and clearAll require start to
		// be called first.
		this.triggerTickets = new GHashtable<GTrigger,GTicket>();
		this.geoTriggers = new GHashtable<GTicket,GGeoTrigger>();
		this.chronoTriggers = new GHashtable<GTicket,GChronoTrigger>();
		this.etaTriggers = new GHashtable<GTicket,GEtaTrigger>();
	    this.eventListener = new TriggerListener();
	    this.eventListener.start(this.triggersManager, Helpers.wrapThis(this));
	}
	
	@Override
	public void stop()
	{
		// clearAll reads triggerTickets, so it must run before the maps are set to null.
		this.clearAll();
		this.listener = null;
		this.triggerTickets = null;
		this.geoTriggers = null;
		this.chronoTriggers = null;
		this.etaTriggers = null;
		this.eventListener.stop();
		this.eventListener = null;
	}
	/**
	 * Configures the arrival provider with the given primitive 
	 */
	@Override
	public void configure(GPrimitive param)
	{
        String timeout = Helpers.staticString("timeout");
        String timerCancelRadius = Helpers.staticString("timer_cancel_radius");
		String timerCancelEta = Helpers.staticString("timer_cancel_eta");
		String timerInitRadius = Helpers.staticString("timer_init_radius");
		String timerInitEta = Helpers.staticString("timer_init_eta");

        // A missing timeout key gives the primitive's default long, and the timeout trigger then
        // fires right at the current time.
        this.timeoutMs = param.getLong(timeout);
		// Radius and eta detection are each enabled only when both their init and cancel values
		// are present.
		if (param.hasKey(timerInitRadius) && param.hasKey(timerCancelRadius)) 
		{
			this.radiusEnabled = true;
	        this.initRadius = param.getLong(timerInitRadius);
	        this.cancelRadius = param.getLong(timerCancelRadius);
		}

		if (param.hasKey(timerInitEta) && param.hasKey(timerCancelEta)) 
		{
			this.etaEnabled = true;
	        this.initEta = param.getLong(timerInitEta);
	        this.cancelEta = param.getLong(timerCancelEta);
		}
	}
	
	/**
	 * Sets the listener for ticket arrivals
	 */
	@Override
	public void setListener(TicketListener listener)
	{
		// Save listener
		this.listener = listener;
	}
	
	/**
	 * Indicates that the provider should begin tracking arrival on the given ticket
	 */
	@Override
	public void addTicket(GTicket item)
	{
		this.addInitTriggers((GTicketPrivate)item);
	}
	
	/**
	 * Stops tracking arrival on single ticket
	 * @param item ticket to stop tracking
	 */
	@Override
	public void stopTracking(GTicket item)
	{
		this.removeTriggers((GTicketPrivate)item);
	}
	
	/**
	 * Cleans up triggers for ALL active tickets
	 */
	@Override
	public void clearAll()
	{
		// Make temp ticket array
		GVector<GTicket> tickets = new GVector<GTicket>();

		// Get tickets from tickets list
        for (Enumeration<GTrigger> triggers = this.triggerTickets.keys(); triggers.hasMoreElements();)
        {
        	// Grab the ticket
        	GTrigger trigger = triggers.nextElement();
        	GTicket ticket = this.triggerTickets.get(trigger);
        	tickets.addElement(ticket);
        }
        
        // Loop through all tickets
        int ticketLength = tickets.length();
        for (int i = 0; i < ticketLength; i++)
        {
        	// Remove triggers
        	this.removeTriggers((GTicketPrivate)tickets.at(i));
        }
	}
	
	
	/*
	 **
	 ** Private
	 **
	 */

    private GBriroto briroto;
    private GTriggersManager triggersManager;
    private boolean radiusEnabled;
    private boolean etaEnabled;
    private TriggerListener eventListener;
    private long timeoutMs;
    private long initRadius;
    private long cancelRadius;
    private long initEta;
    private long cancelEta;
	private TicketListener listener;
	private GHashtable<GTrigger, GTicket> triggerTickets;
	private GHashtable<GTicket, GGeoTrigger> geoTriggers;
	private GHashtable<GTicket, GChronoTrigger> chronoTriggers;
	private GHashtable<GTicket, GEtaTrigger> etaTriggers;
		
	/**
     * Adds initial arrival triggers (transition 1 = enter)
     */
    private void addInitTriggers(GTicketPrivate ticket)
    {
        // Add geo trigger
        if (this.radiusEnabled) {
        	GPlace dest = ticket.getDestination();
        	GLocation destLoc  = CoreFactory.createLocation(dest.getLatitude(), dest.getLongitude());
        	GGeoTrigger initGeo = BrirotoFactory.createGeoTrigger(Helpers.staticString("init_geo_") + ticket.getId(), false, null, destLoc, this.initRadius, 1);
	        this.triggerTickets.put(initGeo, ticket);
	        // Each ticket holds one geo and one eta slot; the init trigger is removed from the
	        // manager before a cancel trigger takes its slot.
	        this.geoTriggers.put(ticket, initGeo);
	        this.triggersManager.addLocalTrigger(initGeo);
        }
        
        if (this.etaEnabled) {
	        GEtaTrigger initEta = BrirotoFactory.createEtaTrigger(Helpers.staticString("init_eta_") + ticket.getId(), false, null, this.initEta, 1, ticket);
	        this.triggerTickets.put(initEta, ticket);
	        this.etaTriggers.put(ticket, initEta);
	        this.triggersManager.addLocalTrigger(initEta);
        }
    }
	
	/**
     * Removes all triggers
     */
    private void removeTriggers(GTicketPrivate ticket)
    {
        // Remove chrono trigger
    	GChronoTrigger chronoTrigger = this.chronoTriggers.get(ticket);
        if (chronoTrigger != null) {
	        this.triggersManager.removeLocalTrigger(chronoTrigger);
	        this.triggerTickets.remove(chronoTrigger);
	        this.chronoTriggers.remove(ticket);
        }
        
        // Remove geo trigger
        GGeoTrigger geoTrigger = this.geoTriggers.get(ticket);
        if (geoTrigger != null) {
	        this.triggersManager.removeLocalTrigger(geoTrigger);
	        this.triggerTickets.remove(geoTrigger);
	        this.geoTriggers.remove(ticket);
        }

        // Remove eta trigger
        GEtaTrigger etaTrigger = this.etaTriggers.get(ticket);
        if (etaTrigger != null) {
	        this.triggersManager.removeLocalTrigger(etaTrigger);
	        this.triggerTickets.remove(etaTrigger);
	        this.etaTriggers.remove(ticket);
        }
    }
	
	/**
	 * Adds cancel zone (transition 2 = exit) and timeout triggers
	 */	
	private void addCancelTriggers(GTicketPrivate ticket)
	{
		this.removeTriggers(ticket);
		if (this.radiusEnabled) {
        	GPlace dest = ticket.getDestination();
        	GLocation destLoc  = CoreFactory.createLocation(dest.getLatitude(), dest.getLongitude());
        	GGeoTrigger cancelGeo = BrirotoFactory.createGeoTrigger(Helpers.staticString("cancel_geo_") + ticket.getId(), false, null, destLoc, this.cancelRadius, 2);
	        this.triggerTickets.put(cancelGeo, ticket);
	        // This takes the ticket's geo slot; the init trigger was removed above.
	        this.geoTriggers.put(ticket, cancelGeo);
	        this.triggersManager.addLocalTrigger(cancelGeo);
		}
		
		if (this.etaEnabled) {
			GEtaTrigger cancelEta = BrirotoFactory.createEtaTrigger(Helpers.staticString("cancel_eta_") + ticket.getId(), false, null, this.cancelEta, 2, ticket);
	        this.triggerTickets.put(cancelEta, ticket);
	        this.etaTriggers.put(ticket, cancelEta);
	        this.triggersManager.addLocalTrigger(cancelEta);
		}
        
        // The timeout counts from when the ticket enters the init zone, not from when the ticket
        // started.
        GChronoTrigger timeoutTrigger = BrirotoFactory.createChronoTrigger(Helpers.staticString("timeout_") + ticket.getId(), false, null, this.briroto.getTime() + this.timeoutMs);
        this.triggerTickets.put(timeoutTrigger, ticket);
        this.chronoTriggers.put(ticket, timeoutTrigger);
        this.triggersManager.addLocalTrigger(timeoutTrigger);
	}
	
	/**
	 * Resets to initial trigger state
	 */
	private void resetToInitTriggers(GTicketPrivate ticket)
	{
	    // Remove chrono trigger
		GChronoTrigger chronoTrigger = this.chronoTriggers.get(ticket);
	    if (chronoTrigger != null) {
	        // The chrono trigger is removed here; the cancel geo and eta triggers are removed
	        // below, before the new init triggers are added.
	        this.triggersManager.removeLocalTrigger(chronoTrigger);
	        this.triggerTickets.remove(chronoTrigger);
	        this.chronoTriggers.remove(ticket);
	    }
		    
		this.removeTriggers(ticket);
		// Create fresh triggers
		this.addInitTriggers(ticket);
	}

    /**
     * Triggers arrival state
     */
    private void expireTicket(GTicketPrivate ticket)
    {
        // Triggers are removed before notifying, so the listener sees a ticket that is no longer
        // being tracked.
        this.removeTriggers(ticket);
        this.notifyArrival(ticket);
    }
    
	/**
	 * Handles the given local trigger (type 1 = geo, 2 = chrono, 3 = eta)
	 */
	private void handleTrigger(GTrigger trigger)
	{
        GTicketPrivate ticket = (GTicketPrivate)this.triggerTickets.get(trigger);
        if (ticket != null)
        {
            switch (trigger.getType())
            {
                case 1:
                    GGeoTrigger geo = (GGeoTrigger)trigger;
                    // Entering the init zone (transition 1) arms the cancel and timeout triggers,
                    // and leaving the cancel zone (transition 2) goes back to init triggers.
                    if (1 == geo.getTransition())
                    {
                        this.addCancelTriggers(ticket);
                    }
                    else if (2 == geo.getTransition())
                    {
                    	this.resetToInitTriggers(ticket);
                    }
                    break;
                case 3:
                    GEtaTrigger eta = (GEtaTrigger)trigger;
                    if (1 == eta.getTransition())
                    {
                        this.addCancelTriggers(ticket);
                    }
                    else if (2 == eta.getTransition())
                    {
                    	this.resetToInitTriggers(ticket);
                    }
                    break;
                case 2:
                    GChronoTrigger chrono = (GChronoTrigger)trigger;
                    // A timeout counts only while the ticket still has a chrono trigger, so a
                    // stale timeout after a reset or removal is ignored.
                    if (this.chronoTriggers.containsKey(ticket))
                    {
                    	this.expireTicket(ticket);
                    }
                    break;
            }
        }
	}
	
	/**
	 * Notifies the listener that a ticket has arrived
	 */
	private void notifyArrival(GTicket ticket)
	{
		if (Debug.getLevel() <= 1)
		{
			Helpers.log(1, "[Ticket arrival triggered] Provider: " + "HybridArrivalProvider" + " ");
		}
		
		if (this.listener != null)
		{
			this.listener.ticketArrived(ticket);
		}
	}
}
