package com.briroto.android.api;

/**
 * GEtaTrigger invokes when ETA meets criteria set in the trigger.
 */
public interface GEtaTrigger extends GTrigger {
    /**
     * Returns the tracker ticket for ETA.
     * @return the tracker ticket for ETA
     */
    public GTicket getEtaTicket();

    /**
     * Returns the threshold for ETA.
     * @return the threshold for ETA
     */
    public long getThreshold();

    /**
     * Returns the transition mode that trigger in case of ETA meets criteria set in the trigger.
     * @return the transition mode that trigger in case of ETA meets criteria set in the trigger
     */
    public int getTransition();
} /* end interface GEtaTrigger */
