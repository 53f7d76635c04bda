/*
 * Declares posting, delayed posting and cancelling of Runnable tasks, plus an isMainThread check.
 */
package com.briroto.android.core;

/**
 * Runs tasks on the SDK's main thread.
 */
public interface GHandler extends GCommon
{
    public void post(Runnable r);
    public void postDelayed(Runnable r, long delay);
    public void cancel(Runnable r);
    public boolean isMainThread();
}
