package com.briroto.android.lib;

//  =======================================================================

class DirectionsTimer implements Runnable
{
    /**
     * The timer calls back into its owner, which clears its _timer reference before requesting a
     * new route.
     */
    public DirectionsTimer(EtaUpdater owner)
    {
        //  save inputs
        _owner  = owner;
    }

    //  called when the timer fires
    public void run()
    {
        //  log that timer has fired
        Debug.log(Debug.NOTICE, "[DirectionsTimer.run] Fired");

        //  notify owner
        _owner.onTimerFired();
    }

    //  internal fields
    private EtaUpdater  _owner;
}

//  =======================================================================
