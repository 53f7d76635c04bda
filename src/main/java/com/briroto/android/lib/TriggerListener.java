package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.GTriggersManager;
import com.briroto.android.hal.Helpers;

/*******************************************************************************
 *
 * Listens to the local triggers and forwards them to the TriggerArrivalProvider.
 *
 ******************************************************************************/
class TriggerListener implements GEventListener
{
	/**
	 * Start the TriggerListener
	 * @param triggersManager Manager of the triggers themselves
	 * @param arrivalProvider Provider (of arrival detection)
	 */
	public void start(GTriggersManager triggersManager, TriggerArrivalProvider arrivalProvider)
	{
		this.triggersManager = triggersManager;
		this.arrivalProvider = arrivalProvider;
        this.triggersManager.addListener(this.createListener());
	}
	
	public void stop()
	{
        // This removes a newly wrapped listener rather than the one passed to addListener, so
        // removal works only if wrapThis gives back equal objects.
        this.triggersManager.removeListener(this.createListener());
	}
	
    @Override
    public void eventsOccurred(GBriroto briroto, int category, int eventCode, Object extra)
    {
		// Event 15 with flag 4 carries an occurred trigger
		if (BrirotoEvents.LISTENER_TRIGGERS == category &&
			(eventCode & BrirotoEvents.TRIGGERS_TRIGGER_ACTIVATED) != 0)
		{
			GTrigger trigger = (GTrigger)extra;
			TriggerArrivalProvider.forwardTrigger(this.arrivalProvider, trigger);
		}
    }
    
	/**
	 * Creates a new GEventListener to handle triggers
	 */
    protected GEventListener createListener()
    {
    	return Helpers.wrapThis(this);
    }
    
    private GTriggersManager triggersManager;
    private TriggerArrivalProvider arrivalProvider;
}
