/*
 * Runs a task once on its own thread after sleeping for the delay, lowering priority only after
 * the sleep. Interrupts and task throwables are swallowed, and start() must be called.
 */
package com.briroto.android.hal;

class DelayedTask extends Thread
{
    DelayedTask(long delayMillis, Runnable task)
    {
        _delayMillis = delayMillis;
        _task = task;
    }

    @Override
    public void run()
    {
        try
        {
            // Sleep
            Thread.sleep(_delayMillis);

            // Low priority
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // Run task
            _task.run();
        }
        catch (Throwable ignored) {}
    }

    private Runnable _task;
    private long _delayMillis;
}
