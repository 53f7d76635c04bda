/*
 * Holds the counts that DeviceUsageMonitor.stopMonitoring fills and writes them as one CSV row.
 * getHeader and toCSV list the same four columns in the same order, so they must change together.
 */
package unnamed;

/**
 * How the device was used between the vacate and the parking.
 */
public class UsageSummary {

    public long durationSeconds;
    public int screenOnCount;
    public long screenOnSeconds;
    public int unlockCount;

    public static String getHeader(String sep) {
        return "usage_duration" + sep + "usage_screen_on_count" + sep + "usage_screen_on_seconds" + sep + "usage_unlock_count";
    }

    public String toCSV(String sep) {
        return durationSeconds + sep + screenOnCount + sep + screenOnSeconds + sep + unlockCount;
    }
}
