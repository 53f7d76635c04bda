package mobi.valterex.sdk;

import android.content.Context;

import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.detection.services.ValterexCellManager;

import unnamed.SettingsStore;

/**
 * Class to be used for initializing functionality of Valterex SDK application.
 *
 */
public class Valterex {

    /**
     * Valterex SDK Version.
     */
    public static final String SDK_VERSION = "a15.44";

    /**
     * Singleton reference
     */
    private static Valterex sValterex = null;

    /**
     * Stored member variables for quick retrieval
     */
    private boolean mEnabled;
    /**
     * Cached from the precision level at construction, so a fresh singleton reflects stored
     * settings without a start call.
     */
    private boolean mFullPrecision;
    private boolean mSearchEnabled;

    /**
     * Context required by SDK during it's lifetime
     */
    private static Context sContext;

    /**
     * ValteRex interface
     */
    private static ValterexInterface sListener;

    /**
     * Gets an instance for the Valterex class
     * <p>
     * Use this method for getting an instance of the Valterex class. This method always returns same instance which is singleton.
     * State of this singleton is maintained for the lifetime of the Android app, however this may get destroyed by the Android TM OS when application is killed.
     * </p>
     * 
     * @param context Android application context
     * @return Returns valterex class singleton or
     *         {@code NULL} in case context provided was a {@code NULL}
     */
    public static Valterex getInstance(Context context)
    {
        // A null context returns null without touching the cached context or the singleton.
        if (context == null)
            return null;
        else
            sContext = context;

        // Lazy creation is not synchronized, so concurrent first calls may each build an instance.
        if (sValterex == null)
            sValterex = new Valterex();

        return sValterex;
    }

    /**
     * Contructor
     */
    private Valterex()
    {
        //check current settings and store quickly
        int level = SdkController.getPrecisionLevel(sContext);

        //enabled equals if start was called previously or not
        mEnabled = (level > 0) ? true : false;

        //precision and search parking set to below initially
        mFullPrecision = (level > 1) ? true : false;
        // Search is read straight from settings, unlike the other two flags, which come from the
        // precision level.
        mSearchEnabled = SettingsStore.getInstance(sContext).isSearch();
    }

    /**
     * Enables or disables high precision mode for parking detection.
     * <p>
     * The setting is applied to the detection services only when the SDK is enabled.
     * </p>
     *
     * @param value Set to {@code TRUE} to enable high precision
     */
    public void enableFullPrecision(boolean value)
    {
        // The flag is cached even while disabled, so a later start picks it up.
        mFullPrecision = value;

        // While disabled only the cached value changes; stored settings are updated by start.
        if (mEnabled)
            SdkController.setFullPrecision(sContext, value);
    }

    /**
     * Enables or disables 'looking for parking' event when driver exits a vehicle.
     * <p>
     * Disabling it will not send {@code lookingForParking} event when user exits a car
     * while this method is used to enabling it will start sending this event.
     * </p>
     *
     * @param value Set to {@code TRUE} to activate sending of event
     */
    public void enableSearchForParking(boolean value)
    {
        // Same rule as full precision: cached always, pushed to settings only when enabled.
        mSearchEnabled = value;

        if (mEnabled)
            SdkController.setSearchForParking(sContext, value);
    }

    /**
     * Starts the detection services.
     * <p>
     * This method starts the detection service for parking detection or re-starts it, also, in case being called multiple times.
     * </p>
     *
     * @throws Exception if Google Play Services is not available.
     */
    public void start() throws Exception
    {
        // If this throws, mEnabled stays unchanged.
        SdkController.startTracking(sContext, mFullPrecision, mSearchEnabled);

        mEnabled = true;
    }

    /**
     * Stops the detection services.
     * <p>
     * This method stops the detection service, whether it was in high precision or not.
     * It also stops looking for geofences and updates to these.
     * </p>
     */
    public void stop()
    {
        // Full precision is cleared as well, so a later start without enableFullPrecision runs at
        // regular precision.
        mEnabled = false;
        mFullPrecision = false;

        SdkController.stopAll(sContext);
    }

    /**
     * Attempts to resume the detection services to their previous state.
     * 
     */
    public void restart()
    {
        // Enabled follows the resume result, false when location is off, airplane mode is on or
        // detection was never started.
        mEnabled = SdkController.resume(sContext);
    }

    /**
     * Indicates if Valterex SDK was correctly started and called.
     * 
     * @return Returns Enabled status (whether start and stop were called) or
     *         {@code FALSE} in all other cases
     */
    public boolean isEnabled()
    {
        return mEnabled;
    }

    /**
     * Indicates if Valterex SDK system (cell tracker) is currently running.
     * 
     * @return Returns Enabled status of the system (after start and stop)
     */
    public boolean isTrackerRunning()
    {
        // Reports the live service, which can differ from isEnabled after the process is killed or
        // resume fails.
        return TimeFormatter.isServiceRunning(sContext, ValterexCellManager.class);
    }

    /**
     * Indicates if Valterex SDK was started in full precision mode.
     * 
     * @return Returns full precision status or
     *         {@code FALSE} in all other cases
     */
    public boolean isFullPrecisionEnabled()
    {
        return mFullPrecision;
    }

    /**
     * Indicates if Valterex SDK is configured to send out 'looking for parking' event.
     * 
     * @return Returns search for parking status or
     *         {@code FALSE} in all other cases
     */
    public boolean isSearchForParkingEnabled()
    {
        return mSearchEnabled;
    }

    /**
     * Sets the valterex interface. You must implement this interface in your class to receive
     * callbacks from the SDK
     *
     * @param listener Class reference that implements ValteRex interface
     */
    public void setListener(ValterexInterface listener)
    {
        // Static, so the listener outlives singleton recreation; callers invoke it without a null
        // check and catch the failure.
        sListener = listener;
    }

    /**
     * Gets the valterex listener that was set by setListener method
     *
     * @return Reference to class that was set as a listener or
     *         {@code NULL} if not
     */
    public ValterexInterface getListener()
    {
        return sListener;
    }
}
