package com.briroto.android.hal;

/**
 * Runnable posted by queueRegion() that either retries later or hands the queued regions to
 * startMonitoring().
 */
class ProximityRetryTask
        implements Runnable
{
    ///////////////
    // ProximityRetryTask
    ///////////////

    public ProximityRetryTask(LocationProximityProvider owner, LocationProximityProvider parent)
    {
        this.owner = owner;
        _parent = parent;
    }

    public void run()
    {
        // Cleared first so the queueRegion() call below can post a new task.
        owner._retryTask = null;

        // If monitoring is still not possible, schedule the next retry.
        // Otherwise, register the queued regions for proximity callbacks.
        if (!DeviceState.isReady(owner._context))
        {
            owner.queueRegion(_parent, null);
        }
        else
        {
            owner.startMonitoring(owner._pendingRegions);
            // startMonitoring() copies nothing it needs from the list, so clearing it afterwards
            // is fine. If the device stops being ready in the meantime, regions are queued again
            // by startMonitoring().
            owner._pendingRegions.clear();
        }
    }

    final LocationProximityProvider owner;

    private LocationProximityProvider _parent;
}
