/*
 * Battery source driven by start and stop that pushes changes to the listener set through
 * setBatteryListener and answers level, plugged and present queries; the wake lock is taken and
 * released in separate calls.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Battery state and wake lock of the device.
 */
public interface GBatteryProvider extends GCommon
{
    public void setBatteryListener(GBatteryListener listener);
    public void start();
    public void stop();
    public int getLevel();
    public boolean isPlugged();
    public boolean isPresent();
    public void acquireWakeLock();
    public void releaseWakeLock();
}
