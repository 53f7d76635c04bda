/*
 * Plain data holder for one battery report: public mutable fields and no logic, so whoever builds
 * it fills each field. The strings are stored as given, with no format checked here.
 */
package unnamed;

/**
 * One battery report: the battery level at the start and the end of the report interval.
 */
public class BatteryLevelEvent {

    /** Level at the start of the interval, percent. */
    public float startLevel;
    /** Level at the end of the interval, percent. */
    public float currentLevel;
    /** Length of the interval, seconds. */
    public long elapsedSeconds;
    /** 1 if the device was charged during the interval. */
    public int charging;
    /** Remaining capacity as the battery manager reports it. */
    public String deviceState;
    public String health;
    public String technology;
    /** 1 if the SDK's cell tracker was running. */
    public int trackingRunning;
}
