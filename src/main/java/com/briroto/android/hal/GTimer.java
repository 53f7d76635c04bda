/*
 * Declares only start and stop; the task and interval come from whoever creates the timer.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Repeating timer that can be started and stopped.
 */
public interface GTimer extends GCommon
{
    public void start();
    public void stop();
}
