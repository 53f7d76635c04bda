/*
 * Declares a Runnable scheduler: postDelayed takes a long delay, cancel takes the same task object
 * back, and setActive and stop control the scheduler.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Posts delayed runnables on the handler while active.
 */
public interface GHandlerManager extends GCommon
{
    void cancel(Runnable task);
    void postDelayed(Runnable task, long delay);
    void setActive(boolean active);
    void stop();
}
