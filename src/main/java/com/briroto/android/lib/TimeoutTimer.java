package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Cancels an HttpJob when its timeout elapses, unless aborted first.
 */
class TimeoutTimer implements Runnable
{
    /**
     * Create a TimeoutTimer associated with the HttpJob
     */
    public TimeoutTimer(HttpJob job)
    {
        _job = job;
        // The flag only blocks a run that has not started yet; abort does not undo a cancel that
        // has already happened.
        _aborted = false;
    }

    /**
     * Aborts by preventing the timeout from occurring
     */
    public void abort()
    {
        // Simple mark as aborted, do not timeout job
        _aborted = true;
    }
    
    /**
     * Cancels the job after timer elapses
     *
     * (implements java.lang.Runnable.run)
     */
    @Override
    public void run()
    {
        // If not aborted, cancel the job
        if (!_aborted)
        {
            Helpers.log(3, "HttpJob.TimeoutTimer.run");
            // Runs only when abort was not called before the timer fired.
            _job.cancel();
        }
    }
    
	/*
	 **
	 ** Private 
	 **
	 */

    private HttpJob _job;
    private boolean _aborted;
}
