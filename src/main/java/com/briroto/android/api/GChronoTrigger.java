package com.briroto.android.api;

/**
 * GChronoTrigger represents chrono trigger.
 */
public interface GChronoTrigger extends GTrigger {
    /**
     * Returns the trigger time.
     * @return the trigger time
     */
    public long getTime();
} /* end interface GChronoTrigger */
