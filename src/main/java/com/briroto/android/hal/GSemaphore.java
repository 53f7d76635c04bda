/*
 * Declares the two semaphore operations; notify can release several permits at once.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Counting semaphore: acquire waits for a permit, notify releases permits.
 */
public interface GSemaphore extends GCommon
{
    public void acquire();
    public void notify(int permits);
}
