/*
 * Reference-counts requests for location updates and decides whether the platform location
 * provider runs, based on battery state, an optional set of four profiles and whether the instance
 * is sharing. Profiles are chosen from history activity, app activity, device idleness and
 * charging, and each one sets the provider's settings and the accuracy threshold. Incoming fixes
 * are filtered by the age of the first fix, accuracy against the previous fix and computed speed.
 * They are then moved to the main thread and either stored, which passes them to the proximity
 * provider and the Briroto instance, or handed on as declined. start must run before most calls,
 * since many methods dereference _briroto, batteryManager or correctedTime, and stop undoes it.
 * Events go out through a CommonSink that also backs the listener and context methods.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/*
 *  LocationManager manages location and proximity providers, and passes
 *  accepted locations to the Briroto instance.
 */
class LocationManagerImpl implements GLocationManagerPrivate
{
    /**
     * Number of outstanding requests for location updates.
     */
    private int startCount = 0;

    /**
     * True if locations are filtered.
     */
    private boolean filteringEnabled = true;

    /**
     * Device independent location provider.
     */
    private GLocationProvider locationProvider;

    /**
     * Receives every stored location and the monitored regions; setProximityProvider moves the
     * regions over when it is replaced.
     */
    private GProximityProvider proximityProvider;

    /**
     * Most recently received good location.
     */
    private GLocation lastLocation;

    /**
     * True as soon as location has been received.
     */
    private boolean locationReceived = false;

    /**
     * Location state.
     */
    private int locationState = 1;

    /**
     *  Battery manager.
     */
    private GBatteryManagerPrivate  batteryManager;

    /**
     * Corrected time source used to check location age.
     */
    private GCorrectedTime correctedTime;

    /**
     * Configuration listener.
     */
    private ConfigListener configListener;

    /**
     * List of possible location profiles.
     */
    private GVector<GLocationProfile> profiles;

    /**
     * Current profile index.
     */
    private int currentProfileIndex;

    /**
     * Current profile.
     */
    private GLocationProfile currentProfile;

    /**
     * True between startProvider and stopProvider; both methods check it, so each transition
     * reaches the platform provider only once.
     */
    private boolean started = false;

    /**
     * Event sink for distribution of events.
     */
    private CommonSink eventSink;

    /**
     * The _briroto this manager is related to.
     */
    private GBrirotoPrivate _briroto;

    /**
     * Current accuracy value.
     */
    private double accuracyThreshold;

    /**
     * Constants and defaults.
     */
    private static final long MAX_LOCATION_AGE_MS = 1 * 30 * 60 * 1000; // 30 minutes
    /**
     * Threshold used whenever the profile offers no accuracy or distance above MAX_ACCURACY, and
     * before any profile is applied.
     */
    private static final int DEFAULT_ACCURACY = 200;  // default threshold
    /**
     * MIN_SAMPLE_COUNT is not used in this class.
     */
    private static final int MIN_SAMPLE_COUNT = 2;
    /**
     * Cut-off for profile values: only an accuracy or distance above 100 changes the threshold,
     * which then becomes twice that value.
     */
    private static final int MAX_ACCURACY = 100;

    /**
     * Constructor.
     */
    public LocationManagerImpl()
    {
        // Created here rather than in start so listeners can be added before start; stop removes
        // them all.
        eventSink = new CommonSink(Helpers.staticString("LocationManager"));

        // Initialize location profiles.
        resetProfiles();

        // Set initial location accuracy.
        initAccuracy();
    }

    /**
     * Returns last known location.
     *
     * @return  Last known location
     */
    @Override
    public GLocation getLocation()
    {
        // First try most recent location.
        GLocation location = lastLocation;

        // If nothing has been received yet, use the last known location.
        if ((null == location) && (null != _briroto)) {
            // Try last known cached location.
            location = locationProvider.getLastKnownLocation();

            // It will pass acceptance filter?
            if (!isLocationUsable(location)) {
                // A cached fix that fails the filter is not returned. Passing the filter also
                // stamps the fix with the corrected time and may set its speed to NaN, because
                // validateLocation changes the object.
                location = null;
            }
        }

        return location;
    }

    /**
     * Request location updates, starts up the GPS if time is right.
     */
    @Override
    public int startLocation()
    {
        // Only the change from 0 to 1 asks _briroto to start or stop location; further calls only
        // count. Before start _briroto is null, but the count still matters later in shouldRun and
        // computeProfile.
        ++startCount;

        // Startup GPS if we just went active.
        if (1 == startCount) {
            if (null != _briroto) {
                _briroto.startStopLocation();
            }
        }

        Debug.log(1, "[LocationManager.startLocation] Counter: " + Helpers.toString(startCount));
        return startCount;
    }

    /**
     * If startCounter hits 0, turn off the GPS.
     */
    @Override
    public int stopLocation(boolean force)
    {
        // Returns -1 when there is nothing to stop, so the count never goes negative.
        if (0 == startCount) {
            return -1;
        }

        // Force drops all requests at once. With a count of 3, force gives 0 and a start-stop
        // call, while a plain stop gives 2 and no call.
        if (force) {
            startCount = 0;
        } else {
            --startCount;
        }

        if (startCount == 0) {
            if (null != _briroto) {
                _briroto.startStopLocation();
            }
        }

        Debug.log(1, "[LocationManager.stopLocation] Counter: " + Helpers.toString(startCount));
        return startCount;
    }

    @Override
    public void setLocationProvider(GLocationProvider provider)
    {
        if (null == provider) {
            return;
        }

        // Stop and release old provider.
        boolean doStart = started;
        // doStart is read before this because stopProvider clears started; without it the new
        // provider would never be restarted.
        if (null != locationProvider) {
            // No LOCATION_PROVIDER_STOPPED event is sent for a swap, but lastLocation is still
            // cleared.
            stopProvider(false);
            locationProvider.setLocationListener(null);
        }

        locationProvider = provider;
        // The new provider is stopped first so it only starts through startProvider, which keeps
        // started in step.
        locationProvider.stop();
        locationProvider.setLocationListener(Helpers.wrapThis(this));

        // Mode based on power state.
        updateProfile(true);

        // Attach to provider if started.
        if (doStart) {
            startProvider();
        }
    }

    @Override
    public void setProximityProvider(GProximityProvider provider)
    {
        if (null == provider) {
            return;
        }

        GArray<GRegion> regions = null;
        if (null != proximityProvider) {
            proximityProvider.setProximityListener(null);
            // Monitored regions move to the new provider, which is also given the last location at
            // once.
            regions = proximityProvider.detachRegions();
        }

        proximityProvider = provider;
        proximityProvider.setProximityListener(Helpers.wrapThis(this));
        if (null != regions) {
            proximityProvider.startMonitoring(regions);
        }
        // Gives the new provider a position at once instead of waiting for the next stored fix.
        if (null != lastLocation) {
            proximityProvider.locationChanged(lastLocation);
        }
    }

    @Override
    public int getLocationState()
    {
        return locationState;
    }

    /**
     * Enables or disables filtering of locations.
     *
     * @param enabled   True if locations should be filtered.
     */
    @Override
    public void enableFiltering(boolean enabled)
    {
        filteringEnabled = enabled;
    }

    /**
     * Returns location filtering status.
     *
     * @return  True if locations are being filtered.
     */
    @Override
    public boolean isFilteringEnabled()
    {
        return filteringEnabled;
    }

    @Override
    public void handleGeofence(String geofenceId, int action)
    {
        if ((null == _briroto) || Helpers.isEmpty(geofenceId)) {
            return;
        }

        // Action 1 maps to the region-entered event (16) and 2 to region-left (32); other actions
        // are ignored.
        if ((1 == action) || (2 == action)) {
            _briroto.getTriggersManager();

            // Stub region so we can inform listeners.
            GRegion geofence = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, geofenceId);

            int event = (1 == action) ? BrirotoEvents.LOCATION_REGION_ENTERED : BrirotoEvents.LOCATION_REGION_LEFT;
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_LOCATION, event, geofence);
        }
    }

    //
    // IInternal (package private)
    //

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Remember related _briroto.
        _briroto = briroto;

        // Corrected time source used to check location timestamps.
        correctedTime = _briroto.getCorrectedTime();
        // Both casts, like the config cast below, expect the private implementations of these
        // managers.
        batteryManager = (GBatteryManagerPrivate)_briroto.getBatteryManager();

        // Listen for configuration update events.
        configListener = new ConfigListener();
        GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
        // The config listener is registered before the providers are set up.
        config.addListener(configListener);

        // Establish location provider.
        GContextHolder contextHolder = _briroto.getContextHolder();
        // started is still false here, so this only runs the provider if profiles are enabled and
        // applyCurrentProfile decides it should run.
        setLocationProvider(HalFactory.createLocationProvider(contextHolder.getContext()));

        // Establish proximity provider.
        if (config.useBrirotoProximity()) {
            // The configuration picks either a BrirotoProximityProvider on the instance's handler
            // or a platform proximity provider.
            setProximityProvider(new BrirotoProximityProvider(_briroto.getHandler()));
        } else {
            setProximityProvider(HalFactory.createProximityProvider(contextHolder.getContext()));
        }
    }

    @Override
    public void stop()
    {
        // Stop listening to configuration updates.
        GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
        // Listener removal comes first so config changes cannot restart location during teardown.
        config.removeListener(configListener);
        configListener = null;

        // Stop the provider.
        stopProvider(true);

        // Throw away profiles.
        resetProfiles();

        // Clean up listeners.
        eventSink.removeAllListeners();

        // We're done with this stuff.
        batteryManager = null;
        correctedTime = null;
        // With _briroto null, later state, region and location callbacks return early.
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Activity can move the choice between profiles 0 and 1 or between 2 and 3; a changed
        // index is applied, and an unchanged one is left alone.
        updateProfile(false);
    }

    @Override
    public void restartProvider()
    {
        // On iOS, only restart while active.
        if (Platform.getOsName().equals("ios") && !_briroto.isActive()) {
            return;
        }

        // Restart location provider if started.
        if (started) {
            stopProvider(false);
            startProvider();
        }
    }

    @Override
    public void startMonitoring(GRegion region)
    {
        proximityProvider.startMonitoring(region);
    }

    @Override
    public void stopMonitoring(GRegion region)
    {
        proximityProvider.stopMonitoring(region);
    }

    /**
     * Starts or stops the provider as needed and refreshes the current profile.
     */
    @Override
    public void startStopLocation(boolean forceLocationProvider)
    {
        if (null != _briroto) {
            // Starts or stops the provider using the caller's force flag first. updateProfile then
            // acts only if the profile index changed, and in that case applyCurrentProfile decides
            // again using isSharing as the force flag.
            applyStartStop(forceLocationProvider);
            updateProfile(false);
        }
    }

    @Override
    public GLocationProvider getLocationProvider()
    {
        return locationProvider;
    }

    /**
     * Runs only with an acceptable battery, and then either in mode 0 with outstanding requests or
     * when forced.
     */
    public boolean shouldRun(int mode, boolean force)
    {
        // For example, with the battery OK, mode 0 and 2 requests, the provider runs. Mode 1 with
        // 2 requests runs only when forced, and a bad battery stops it even when forced.
        return batteryManager.isBatteryOk() &&
                ((0 == mode && startCount > 0) ||
                 force);
    }

    /**
     * Starts and stops the GPS. If forceLocationProvider is on and the battery conditions are met, it is always on.
     */
    private void applyStartStop(boolean forceLocationProvider)
    {
        // Without profiles, mode falls back to 0 while active and 1 otherwise.
        int locationMode = (null != currentProfile) ? currentProfile.getMode() : (_briroto.isActive() ? 0 : 1);
        // Turning the provider off here sends LOCATION_PROVIDER_STOPPED, unlike a provider swap or
        // a restart.
        boolean shouldRun = shouldRun(locationMode, forceLocationProvider);
        if (shouldRun) {
            startProvider();
        } else {
            stopProvider(true);
        }
    }

    /**
     * Starts the location provider
     */
    private void startProvider()
    {
        if (!started) {
            started = true;
            Debug.log(3, "[LocationManager] Started");
            // The proximity provider is told straight after the start, with whatever lastLocation
            // holds.
            locationProvider.start();
            // Proximity gets the last location, which is null right after a stop because
            // stopProvider clears it.
            proximityProvider.locationChanged(lastLocation);
        }
    }

    /**
     * Stop the location provider.
     * Removes all location updates, and stops receiving fixes
     */
    private void stopProvider(boolean notify)
    {
        if (started) {
            started = false;
            Debug.log(3, "[LocationManager] Stopped");
            locationProvider.stop();
            // Clearing these makes the next fix be judged by age, not against a stale previous
            // fix.
            lastLocation = null;
            locationReceived = false;
            if (notify) {
                // Pass it along to any listeners.
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_LOCATION, BrirotoEvents.LOCATION_PROVIDER_STOPPED, null);
            }
        }
    }

    /**
     * Drops location profiles.
     */
    private void resetProfiles()
    {
        profiles = new GVector<GLocationProfile>();
        currentProfileIndex = -1;
        currentProfile = null;
    }

    @Override
    public void enableProfiles(boolean enabled)
    {
        if (enabled) {
            if (0 == profiles.size()) {
                // Create profile records.
                for (int ii=0; ii<4; ++ii) {
                    GLocationProfile profile = HalFactory.createLocationProfile(ii);
                    profiles.addElement(profile);
                }

                // Update profiles.
                updateProfile(true);
            }
        } else if (0 != profiles.size()) {
            resetProfiles();
            // With profiles reset, currentProfile is null, so the provider gets a null profile and
            // the threshold goes back to the default.
            applyCurrentProfile();
        }
    }

    @Override
    public boolean areProfilesEnabled()
    {
        return (0 != profiles.size());
    }

    /**
     * Updates profile data if it has changed.
     *
     * @param locationProfile    Profile information.
     * @return  True if the profile index was valid.
     */
    @Override
    public boolean updateProfile(GLocationProfile locationProfile)
    {
        // Validate calling parameters.
        int profile = locationProfile.getProfile();
        // The slot comes from the profile itself; any index is out of range while profiles are
        // disabled, so nothing is stored and false is returned.
        if ((profile < 0) || (profile >= profiles.size())) {
            return false;
        }

        // Store profile for later reference.
        profiles.setElementAt(locationProfile, profile);

        // If this is the current profile, apply new
        // profile settings now.
        boolean updated = (profile == currentProfileIndex);
        if (updated) {
            // A stored profile equal to the current one does not reapply provider settings.
            boolean profileUpdated = (null == currentProfile) || !currentProfile.equals(locationProfile);
            if (profileUpdated) {
                currentProfile = locationProfile;
                applyCurrentProfile();
            }
        }

        return true;
    }

    @Override
    public GLocationProfile getCurrentProfile()
    {
        return currentProfile;
    }

    @Override
    public GLocationProfile getProfile(int profile)
    {
        if ((profile < 0) || (profile >= profiles.size())) {
            return null;
        }
        return profiles.elementAt(profile);
    }

    @Override
    public void updateProfile(boolean force)
    {
        // With profiles disabled, neither the start-stop decision nor the provider settings are
        // touched here.
        if (0 == profiles.size()) {
            return;
        }

        // Compute profile index appropriate at this time.
        int newProfile = computeProfile();
        // Forcing reapplies the same index, which setLocationProvider and enableProfiles rely on
        // to push settings to a new provider.
        if ((newProfile != currentProfileIndex) || force) {
            // Update current profile.
            Debug.log(3, "[LocationManager.updateProfile] New profile: " + Helpers.toString(newProfile));
            currentProfileIndex = newProfile;
            // computeProfile returns 0 to 3, which relies on all four profiles existing.
            currentProfile = profiles.elementAt(currentProfileIndex);

            // Apply current profile.
            applyCurrentProfile();

            // Update watchdog.
            _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("profile"), Helpers.toString(newProfile));

            // Update watchdog.
            GBatteryManagerPrivate battery = (GBatteryManagerPrivate)_briroto.getBatteryManager();
            battery.logBatteryEvent(null);

            // Pass the profile through to any platform listeners.
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_LOCATION, BrirotoEvents.LOCATION_PROFILE_CHANGED, currentProfile);
        }
    }

    /**
     * Computes current profile based on current state and battery levels.
     *
     * @return  Current profile index.
     */
    private int computeProfile()
    {
        int newProfile;

        // Determine current logging mode.
        GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)_briroto.getHistoryManager();
        // 3 is the busiest profile: any history activity needs at least 2, and idleness (activity
        // 4) or running on battery picks 2.
        if (historyManager.anyActive(false)) {
            if (historyManager.isHighPostRateOn()) {
                // Idle only when activity recognition is enabled and reports activity 4.
                boolean idle = false;
                GDirectionsManager directionsManager = _briroto.getDirectionsManager();
                if (directionsManager.isActivityRecognitionEnabled()) {
                    int activity = directionsManager.getDeviceActivity();
                    if (4 == activity) {
                        idle = true;
                    }
                }

                // Use a lower profile while the device is thought to be still.
                if (idle) {
                    newProfile = 2;
                } else {
                    newProfile = 3;
                }
            } else {
                // Active with outstanding location requests.
                if (_briroto.isActive() && (startCount > 0)) {
                    // For example, with history active, high post rate off and the instance
                    // inactive, an unplugged device gets profile 2 and a plugged one gets 3.
                    newProfile = 3;
                }
                else {
                    // Default rule for when battery is plugged in.
                    if (batteryManager.getProvider().isPlugged()) {
                        newProfile = 3;
                    } else {
                        newProfile = 2;
                    }
                }
            }
        } else  {
            // With no history activity, 1 is used while active and 0 otherwise.
            if (_briroto.isActive()) {
                newProfile = 1;
            } else {
                newProfile = 0;
            }
        }

        return newProfile;
    }

    private void applyCurrentProfile()
    {
        // Apply new profile.
        applyStartStop(_briroto.isSharing());

        // Push profile settings to provider.
        locationProvider.applyProfile(currentProfile);

        // Update our accuracy threshold to match whatever the profile offers.
        updateAccuracy(currentProfile);
    }

    //
    // ILocationListener interface
    //

    @Override
    public void locationChanged(GLocation location)
    {
        // Make sure this is a usable location.
        boolean accepted = isLocationUsable(location);

        // Remember that we received a usable location.
        if (accepted) {
            // This is set even when the fix is posted to the main thread before being stored.
            // While lastLocation is still null, validateLocation then applies neither the age test
            // nor the comparison tests.
            locationReceived = true;
        }

        // Process this location.
        processLocation(location, accepted);
    }

    @Override
    public void stateChanged(int state)
    {
        if (null == _briroto) {
            return;
        }

        // Repeated states are ignored, so the event and the diagnostics log happen only on a real
        // change.
        if (state == locationState) {
            return;
        }

        // Process new state.
        locationState = state;

        // Pass the location along to any listeners.
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_LOCATION, BrirotoEvents.LOCATION_STATE_CHANGED, null);

        // Watchdog the state.
        String stateStr;
        switch (locationState) {
            case 2:
                stateStr = Helpers.staticString("denied");
                break;
            case 3:
                stateStr = Helpers.staticString("acquired");
                break;
            case 4:
                stateStr = Helpers.staticString("error");
                break;
            default:
                // Any other value, including the initial state 1, is logged as undetermined.
                stateStr = Helpers.staticString("undetermined");
                break;
        }
        _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("location"), Helpers.staticString("state"), stateStr);
    }

    @Override
    public void regionEntered(GRegion region)
    {
        if (null == _briroto) {
            return;
        }

        eventsOccurred(_briroto, BrirotoEvents.LISTENER_LOCATION, BrirotoEvents.LOCATION_REGION_ENTERED, region);
    }

    @Override
    public void regionLeft(GRegion region)
    {
        if (null == _briroto) {
            return;
        }

        eventsOccurred(_briroto, BrirotoEvents.LISTENER_LOCATION, BrirotoEvents.LOCATION_REGION_LEFT, region);
    }

    //
    // Private methods (package private for inner class access).
    //

    protected void processLocation(GLocation location, boolean accepted)
    {
        // Exit if the object is not running.
        if (null == _briroto) {
            return;
        }

        // If this executes outside of the main worker thread, post a task to the
        // main thread. Otherwise just store or decline the location.
        if (!_briroto.getHandler().isMainThread()) {
            // Fixes from other threads are posted to the main thread and go through
            // processLocation again there, so filtering is decided before the hop.
            Debug.log(3, "[LocationManager] Worker thread location");
            // The accepted flag decided on this thread travels with the task.
            LocationDispatchTask task = new LocationDispatchTask(Helpers.wrapThis(this), location, accepted);
            _briroto.getHandler().post(task);
        } else if (accepted) {
            storeLocation(location);
        } else {
            declineLocation(location);
        }
    }


    /**
     * Stores good location.
     *
     * @param location  Good location.
     */
    private void storeLocation(GLocation location)
    {
        // Dump location for debugging.
        Debug.dumpLocation(location);

        // Inform the proximity provider about the new location.
        lastLocation = location;
        // lastLocation is updated first because later fixes are validated against it.
        proximityProvider.locationChanged(lastLocation);

        // Pass valid locations to the _briroto for proper handling.
        _briroto.addLocation(location);
    }

    /**
     * Passes a rejected location to the Briroto instance.
     */
    private void declineLocation(GLocation location)
    {
        _briroto.declineLocation(location);
    }

    /**
     *  Set up the initial accuracy values.
     */
    private void initAccuracy()
    {
        accuracyThreshold = DEFAULT_ACCURACY;
    }

    /**
     * Updates the accuracy threshold from the given profile.
     */
    private void updateAccuracy(GLocationProfile profile)
    {
        double accuracy;
        if (null != profile) {
            // Use the profile accuracy if it is large, else its distance filter,
            // else the default.
            if (profile.getAccuracy() > MAX_ACCURACY) {
                accuracy = profile.getAccuracy();
            } else {
                // For example, a profile with accuracy 50 and distance 250 uses 250, giving a
                // threshold of 500.
                if (profile.getDistance() > MAX_ACCURACY) {
                    accuracy = profile.getDistance();
                } else {
                    accuracy = MAX_ACCURACY;
                }
            }
        } else {
            // A null profile, as when profiles are disabled, resets the threshold to 200.
            accuracy = MAX_ACCURACY;
        }

        // The threshold is twice any profile accuracy or distance above 100; otherwise it is 200.
        // For example accuracy 150 gives 300 and accuracy 50 gives 200.
        accuracyThreshold = (accuracy <= MAX_ACCURACY) ? DEFAULT_ACCURACY : 2*accuracy;
    }

    /**
     * Performs simple tests on location to see if it is usable.
     */
    private boolean isLocationUsable(GLocation location)
    {
        // Check for NULL location object.
        if (null == location) {
            return false;
        }

        // Ensure that we were given a valid location.
        if (!location.hasLocation()) {
            return false;
        }

        // Only if filtering is enabled, check locations.
        if (filteringEnabled) {
            return validateLocation((GLocationPrivate)location);
        }

        // If filtering is not enabled, return always true.
        return true;
    }

    /**
     * Performs simple tests on location to see if it meets valid criteria
     */
    private boolean validateLocation(GLocationPrivate location)
    {
        long now = correctedTime.getTime();

        // For the initial location check for true age. Under all other conditions compare against the last location.
        if (locationReceived) {
            if (null != lastLocation) {
                // Reject a fix whose accuracy is above the threshold and which lies
                // within the combined accuracy radius of the last location.
                double hAccuracy = (int)location.getHAccuracy();
                double d = location.distanceTo(lastLocation);
                boolean isNewLocationWorse = (d < ((int)lastLocation.getHAccuracy() + hAccuracy));
                if ((hAccuracy > accuracyThreshold) && isNewLocationWorse) {
                    Debug.log(3, "[LocationManager] Bad location (hacc)");
                    return false;
                }

                // Filter out implausible speeds computed from distance and time.
                double metersPerSecond = (d * 1000.0) / (now - lastLocation.getTime());
                // 357.632 m/s is the cap for both the computed and the reported speed.
                if (metersPerSecond > 357.632F) {
                    Debug.log(3, "[LocationManager] Bad location (cspeed)");
                    return false;
                }
            }
        } else {
            // For the first location, just check the actual age of the location.
            long age = now - location.getTime();
            // Only the first fix after a start is checked for age, with a limit of 30 minutes.
            if (age > MAX_LOCATION_AGE_MS) {
                Debug.log(3, "[LocationManager] Old location");
                return false;
            }
        }

        // Stamp the location with the corrected current time.
        location.setTime(now);

        // Drop speeds outside the plausible range.
        float speed = location.getSpeed();
        if ((speed < 0) || (speed > 357.632F)) {
            // NaN marks the speed as unusable but keeps the location.
            location.setSpeed(Float.NaN);
            Debug.log(3, "[LocationManager] Invalid speed");
        }

        return true;
    }

    //
    // IEventSource interface
    //

    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int category, int flags, Object data)
    {
        // Every event this manager raises passes through here with the manager itself as the
        // source.
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, category, flags, data);
    }

    //
    // IContextHolder interface
    //

    @Override
    public boolean hasContext(long contextKey)
    {
        // All the context methods delegate to the same sink, which is created in the constructor
        // and never replaced.
        return eventSink.hasContext(contextKey);
    }

    @Override
    public void associateContext(long contextKey, Object context)
    {
        eventSink.associateContext(contextKey, context);
    }

    @Override
    public Object getContext(long contextKey)
    {
        return eventSink.getContext(contextKey);
    }

    @Override
    public void clearContext(long contextKey)
    {
        eventSink.clearContext(contextKey);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink source)
    {
        eventSink.deriveContext(source);
    }
}
