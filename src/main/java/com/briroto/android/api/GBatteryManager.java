package com.briroto.android.api;

/**
 * GBatteryManager class handles the battery level while tracking.
 * <p/>The user can enable a wake lock to prevent the device from sleeping.
 */
public interface GBatteryManager extends GEventSink {
    /**
     * Returns whether the battery is in a good state, so that tracking can resume.
     * @return true if battery is in a good state
     */
    public boolean isBatteryOk();

    /**
     * Returns whether the battery level is good.
     * @return true if battery level is good
     */
    public boolean isBatteryLevelGood();

    /**
     * Sets battery force.
     */
    public void setBatteryForce();

    /**
     * Returns whether battery force is set.
     * @return true if force is set
     */
    public boolean isBatteryForce();

    /**
     * Enables wake lock.
     * @param enabled whether wake lock is enabled.
     */
    public void enableWakeLock(boolean enabled);

    /**
     * Returns whether the wake lock is enabled.
     * @return true if enabled
     */
    public boolean isWakeLockEnabled();

    /**
     * Sets the battery level thresholds
     * @param bad the battery level below which battery is treated as low
     * @param good the battery level above which battery is treated as OK, must be > {@code bad}
     * @return true if thresholds are correct
     */
    public boolean setBatteryLevels(int bad, int good);
} /* end interface GBatteryManager */
