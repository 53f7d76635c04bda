/*
 * Runnable that has the proximity provider evaluate regions at the current time, then schedule the
 * next check, in that order.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;

class CheckTask implements Runnable {
    public CheckTask(BrirotoProximityProvider monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.evaluateRegions(Concurrent.getTime());
        monitor.rescheduleCheck();
    }

    private BrirotoProximityProvider monitor;
}
