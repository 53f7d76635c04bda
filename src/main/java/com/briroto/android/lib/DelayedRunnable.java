package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * What the handler actually runs. When it fires, it asks the manager to run invokme only if this
 * wrapper is still pending.
 */
class DelayedRunnable implements Runnable
{
    private HandlerManagerImpl manager;
    private Runnable invokme;

    public DelayedRunnable(HandlerManagerImpl manager, Runnable invokme)
    {
        this.manager = manager;
        this.invokme = invokme;
    }

    @Override
    public void run()
    {
        manager.runIfPending(Helpers.wrapThis(this), invokme);
    }
}
