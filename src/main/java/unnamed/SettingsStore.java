/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, through a single
 * instance per process. Every setter writes with edit().apply(), which updates the in-memory
 * values at once and saves to disk in the background, so a read right after a write sees the new
 * value. Each getter supplies its own default, so a key never written reads as that default: the
 * server's three detection switches default on, the other switches off. Some answers combine
 * several values, such as reduced precision, all detection disabled and trip expiry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.valterex.sdk.common.ParkingState;

/**
 * The SDK's settings in its SharedPreferences: detection modes chosen by the app, the server's
 * configuration and the battery report state. Server settings are stored under the server's keys.
 */
public class SettingsStore {

    private static final String PREFS_NAME = "mobi.valterex.sdk.settings";

    /**
     * Created by the first getInstance call and kept for the life of the process; later calls
     * ignore their Context.
     */
    private static SettingsStore instance;

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        // The application context is used instead of the caller's, so an Activity passed in is not
        // held by the singleton.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null)
            instance = new SettingsStore(context);
        return instance;
    }

    // detection modes chosen by the app

    public boolean isAutoDetection() {
        return getBoolean("auto_detection", false);
    }

    public void setAutoDetection(boolean value) {
        setBooleanSetting("auto_detection", value);
    }

    public boolean isFullPrecision() {
        return getBoolean("full_precision", false);
    }

    public void setFullPrecision(boolean value) {
        setBooleanSetting("full_precision", value);
    }

    /**
     * @return {@code true} if detection runs without full precision
     */
    public boolean isReducedPrecision() {
        // True only while auto detection is on and full precision off; with auto detection off it
        // is false whatever full precision says.
        return isAutoDetection() && !isFullPrecision();
    }

    public boolean isSearch() {
        return getBoolean("search", false);
    }

    public void setSearch(boolean value) {
        setBooleanSetting("search", value);
    }

    /**
     * Turns automatic detection and full precision off.
     */
    public void disableDetectionModes() {
        setAutoDetection(false);
        setFullPrecision(false);
    }

    public boolean isValidApiKey() {
        return getBoolean("valid_api_key", false);
    }

    public void setValidApiKey(boolean value) {
        setBooleanSetting("valid_api_key", value);
    }

    // server configuration

    /**
     * @return {@code true} if the server turned off all three parking events
     */
    public boolean isAllDetectionDisabled() {
        // Each of the three switches defaults to true, so on a fresh install this is false until
        // all three have been stored as false.
        return !isVacatedDetectionEnabled() && !isSearchDetectionEnabled() && !isParkedDetectionEnabled();
    }

    public boolean isVacatedDetectionEnabled() {
        return getBoolean("vacated_detection_enabled", true);
    }

    public void setVacatedDetectionEnabled(boolean value) {
        setBooleanSetting("vacated_detection_enabled", value);
    }

    public boolean isSearchDetectionEnabled() {
        return getBoolean("searching_detection_enabled", true);
    }

    public void setSearchDetectionEnabled(boolean value) {
        setBooleanSetting("searching_detection_enabled", value);
    }

    public boolean isParkedDetectionEnabled() {
        return getBoolean("parked_detection_enabled", true);
    }

    public void setParkedDetectionEnabled(boolean value) {
        setBooleanSetting("parked_detection_enabled", value);
    }

    public boolean isDeviceUsageEnabled() {
        return getBoolean("vehicle_detection_check_device_orientation_for_usage_enabled", false);
    }

    public void setDeviceUsageEnabled(boolean value) {
        setBooleanSetting("vehicle_detection_check_device_orientation_for_usage_enabled", value);
    }

    public boolean isCellChangeGeofencingEnabled() {
        return getBoolean("cell_change_and_geofencing_in_high_precision_mode_enabled", false);
    }

    public void setCellChangeGeofencingEnabled(boolean value) {
        setBooleanSetting("cell_change_and_geofencing_in_high_precision_mode_enabled", value);
    }

    public boolean isSonyStaminaEnabled() {
        return getBoolean("check_sony_stamina_mode", false);
    }

    public void setSonyStaminaEnabled(boolean value) {
        setBooleanSetting("check_sony_stamina_mode", value);
    }

    public boolean isServerTripRecordingEnabled() {
        return getBoolean("trip_recording_enabled", false);
    }

    public void setServerTripRecordingEnabled(boolean value) {
        setBooleanSetting("trip_recording_enabled", value);
    }

    /**
     * A trip is recorded until its maximum recording time has passed.
     */
    public boolean isTripRecordingEnabled() {
        // Depends only on the time elapsed, not on isServerTripRecordingEnabled; a caller that
        // needs both answers must check both.
        return !isTripRecordingExpired();
    }

    /**
     * @return {@code true} once the current trip has run longer than the maximum recording time
     */
    public boolean isTripRecordingExpired() {
        // Compares the current time with ParkingState's vacate time stamp. With the default limit
        // of 3 600 000 ms, a vacate 61 minutes ago gives 3 660 000 > 3 600 000, so the trip has
        // expired.
        return System.currentTimeMillis() - ParkingState.getInstance().getVacatedTimeStamp() > getTripRecordingMaxMillis();
    }

    public long getTripRecordingMaxMillis() {
        // Default one hour, in milliseconds.
        return preferences.getLong("trip_recording_max_recording_time", 3600 * 1000L);
    }

    public void setTripRecordingMaxMillis(long value) {
        preferences.edit().putLong("trip_recording_max_recording_time", value).apply();
    }

    /**
     * @return the activity recognition interval in full precision, in seconds
     */
    public long getActivityRecognitionDelay() {
        return preferences.getLong("activity_recognition_delay", 3);
    }

    public void setActivityRecognitionDelay(long seconds) {
        preferences.edit().putLong("activity_recognition_delay", seconds).apply();
    }

    public String getAdvertId() {
        // null until an id has been stored.
        return preferences.getString("advertising_id", null);
    }

    public void setAdvertId(String value) {
        preferences.edit().putString("advertising_id", value).apply();
    }

    // battery reports

    /**
     * @return the battery report interval in seconds, 0 when reports are off
     */
    public long getBatteryReportingInterval() {
        // 0 is both the default and the off value, so no reports are due until an interval has
        // been stored.
        return preferences.getLong("battery_level_reporting_interval", 0);
    }

    public void setBatteryReportingInterval(long seconds) {
        preferences.edit().putLong("battery_level_reporting_interval", seconds).apply();
    }

    /**
     * @return the battery level (percent) the next report starts from, below 0 if none
     */
    public float getBatteryStartLevel() {
        // -1 when no start level has been stored, so a stored level of 0 is a real reading and not
        // the empty case.
        return preferences.getFloat("battery_start_level", -1);
    }

    public void setBatteryStartLevel(float value) {
        preferences.edit().putFloat("battery_start_level", value).apply();
    }

    public long getBatteryStartTime() {
        // 0 when no start time has been stored.
        return preferences.getLong("battery_start_time", 0);
    }

    public void setBatteryStartTime(long value) {
        preferences.edit().putLong("battery_start_time", value).apply();
    }

    public long getLastChargingTime() {
        return preferences.getLong("last_charging_time", 0);
    }

    public void setLastChargingTime(long value) {
        preferences.edit().putLong("last_charging_time", value).apply();
    }

    // settings by key

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Same as getBoolean; both names read the same key.
     */
    public boolean getBooleanSetting(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    /**
     * Every boolean setter above goes through here. apply() returns before the value is on disk,
     * so a process killed at once may lose the write.
     */
    public void setBooleanSetting(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntSetting(String key, int defaultValue) {
        // SharedPreferences.getInt throws ClassCastException if the key holds another type, as it
        // would for the long-valued keys above.
        return preferences.getInt(key, defaultValue);
    }

    public void setIntSetting(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
