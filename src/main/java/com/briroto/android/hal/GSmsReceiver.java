/*
 * Declares start, which takes the time to resume from and a listener, and stop.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Watches incoming text messages newer than a stored time.
 */
public interface GSmsReceiver extends GCommon
{
    public void start(long storedTime, GMessageListener listener);
    public void stop();
}
