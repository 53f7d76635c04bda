/*
 * Static helpers for time, sleeping and the background mode; the private constructor prevents
 * instances.
 */
package com.briroto.android.hal;

/**
 * Clock, sleep and background-mode facts of the platform.
 */
public final class Concurrent
{
    /**
     * Wall-clock time in milliseconds.
     */
    public static long getTime()
    {
        // Follows the system clock, so it can jump when the device time is changed.
        return System.currentTimeMillis();
    }

    /**
     * How the SDK may run while the app is in the background: 1 means nothing runs until it is
     * made active again, 2 means the SDK keeps running. On Android the BrirotoService keeps the
     * process and its timers alive, so this is 2.
     */
    public static int getBackgroundMode()
    {
        return 2;
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that the exception cleared, so the caller returns early
            // but can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private Concurrent()
    {
    }
}
