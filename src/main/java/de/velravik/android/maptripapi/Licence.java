package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.SpecialLicence;

/**
 * Handles all license related issues.
 */
public final class Licence {
    /**
     * Retrieves all features of the current licence.
     * 
     * @return the features
     */
    public static native Iterable<LicenceFeature> getFeatures();

    /**
     * Wires the native licence events to the static listener field below.
     */
    private static native void initLicenceCallbacks();

    /**
     * Only one listener is held; registering a new one replaces the previous one. Only the native
     * side reads this field.
     */
    private static LicenceListener licenceListener;

    /**
     * Registers a listener for updates of the licence-validation.
     * 
     * @param listener
     *            the {@link LicenceListener}
     */
    public static void registerLicenceListener(final LicenceListener listener) {
        // The field is set before the native callbacks are initialised, so a callback arriving at
        // once already sees the new listener.
        licenceListener = listener;
        initLicenceCallbacks();
    }

    /**
     * Registers an {@link TaskListener}.
     * 
     * @param listener
     *            the listener
     */
    public static void registerTaskListener(final TaskListener listener) {
        // Set before the callbacks are initialised, for the same reason as in
        // registerLicenceListener.
        taskListener = listener;
        initTaskCallbacks();
    }

    private static native void initTaskCallbacks();

    /**
     * Holds a single listener that each call to registerTaskListener replaces.
     */
    private static TaskListener taskListener;

    /**
     * Creates a task that is asynchronously executed. This allows to verify the
     * current Licence state while navigating.
     * <p>
     * Note: A {@link TaskListener} needs to be registered before creating the
     * Task.
     * <p>
     * For further information about tasks see {@link Task}.
     * 
     * @return the created task
     */
    public static native Task<Void> requireLicenceOnline();

    /**
     * Check if a feature is activated.
     * 
     * @param specialLicence
     *            the licence to check
     * @return if the feature of the specialLicence is activated
     * 
     */
    public static native boolean checkSpecialLicence(
            SpecialLicence specialLicence);

    /**
     * Retrieves the last error that has occured.
     * <li>1 MAPVIEW has lost authorization<br>
     * <li>2 MAPVIEW has no valid authorization for this particular OEM
     * manufacturer<br>
     * <li>3 MAPVIEW has no valid authorization for this particular month<br>
     * <li>4 MAPVIEW has no valid authorization for this particular year<br>
     * <li>5 MAPVIEW has no valid authorization for this particular model<br>
     * <li>6 MAPVIEW has no valid authorization for this particular release
     * number<br>
     * <li>7 MAPVIEW does not support this country<br>
     * <li>&lt;0 MAPVIEW does not have features for these days. For example
     * '-1', '-2', '-3':<br>
     * <li>&lt;0 MAPVIEW will expire within these days<br>
     * <li>&gt; UIContext has detected an error while retrieving the device
     * information<br>
     * 
     * @return the last error that has occurred
     */
    public static native int getLastError();

    /**
     * Retrieves the Hardware Key.
     * <p>
     * Note: Do not use this method before the Api was initialized and the
     * license call back was received. Otherwise it's possible, that the
     * returned value is an empty string.
     * 
     * @return the Hardware Key
     */
    public static native String getHardwareKey();

    /**
     * Verifies the current License by validation of the hardware data.
     * 
     * @return {@link ApiError#SUCCESS}, if the licence is valid,
     *         {@link ApiError#ERROR} if not or {@link ApiError#TIMEOUT}, if the
     *         software would have to be restarted
     */
    public static native ApiError checkLicence();

    static {
        // Loads the native library before any static native method of this class can be called.
        System.loadLibrary("maptripApi");
    }
}
