package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * What the handler actually runs. When it fires, it asks the manager to run task only if this
 * wrapper is still pending.
 */
class DelayedRunnable implements Runnable
{
    private HandlerManagerImpl manager;
    private Runnable task;

    public DelayedRunnable(HandlerManagerImpl manager, Runnable task)
    {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public void run()
    {
        manager.runIfPending(Helpers.wrapThis(this), task);
    }
}
