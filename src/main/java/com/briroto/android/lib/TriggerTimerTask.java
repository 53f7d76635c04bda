package com.briroto.android.lib;

/**
 * A task implementation to notify the trigger timer that the time has come for a trigger.
 */
public class TriggerTimerTask implements Runnable {
    /**
     * Keeps only the timer and the trigger id. When run, the timer drops its pending entry before
     * the manager is called.
     */
    public TriggerTimerTask(TriggerTimer timer, String id) {
        _timer = timer;
        _triggerId = id;
    }

    @Override
    public void run() {
        _timer.onTimerFired(_triggerId);
    }

    private TriggerTimer  _timer;
    private String _triggerId;
}
