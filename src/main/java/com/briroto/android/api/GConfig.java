package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * GConfig stores configuration parameters that are not specific to a single user.
 * <p/>The {@code GConfig} interface extends {@link GEventSink}.
 * See {@code GEventSink} for listener management.
 */
public interface GConfig extends GEventSink {
    /**
     * Returns the contents of the configuration.
     * @return the contents of the configuration, null if failed
     */
    public GPrimitive getContents();

    /**
     * Checks whether the application is in a debug mode.
     * @return indicator whether the application is in a debug mode
     */
    public boolean isDebug();

    /**
     * Sets the application's debug mode flag.
     * @param debug the application's debug mode flag
     * @see #isDebug()
     */
    public void setDebug(boolean debug);

    /**
     * Returns the lifetime for new invites.
     * @return the lifetime for new invites
     */
    public long getInviteLifetime();

    /**
     * Returns the account creation time.
     * @return the account creation time
     */
    public long getAccountCreationTime();

    /**
     * Returns the duration at which the location posting service will post a typical location
     * to the server during tracking.
     * @return the duration at which the location posting service will post a typical location
     */
    public int getPostRatePeriod();

    /**
     * Returns the default {@code expire_on_arrival} value.
     * @return the default {@code expire_on_arrival} value.
     */
    public int getExpireOnArrival();

    /**
     * Returns whether the trim track is enabled.
     * @return indicator whether the trim track is enabled
     */
    public boolean isTrackTrimmingEnabled();

    /**
     * Sets whether the trim track is enabled.
     * @param enabled whether the trim track is enabled
     */
    public void setTrackTrimmingEnabled(boolean enabled);

    /**
     * Returns the number of minutes worth of retains breadcrumbs for trimming.
     * @return the number of minutes worth of retains breadcrumbs for trimming
     */
    public long getTrackTrimLength();

    /**
     * Returns the maximum length of the user nickname.
     * @return the maximum length of the user nickname
     */
    public int getMaximumNicknameLength();

    /**
     * Checks whether the location is being shared.
     * @return indicator whether the location is being shared
     */
    public boolean isSharingLocation();

    /**
     * Checks whether the speed is being shared.
     * @return indicator whether the speed is being shared
     */
    public boolean isSharingSpeed();

    /**
     * Sets whether the location sharing is allowed.
     * @see #isSharingLocation
     * @param allow whether the location sharing is allowed
     */
    public void allowLocationSharing(boolean allow);

    /**
     * Sets whether the speed sharing is allowed.
     * @see #isSharingSpeed
     * @param allow whether the speed sharing is allowed
     */
    public void allowSpeedSharing(boolean allow);

    /**
     * Returns the maximum allowed ticket duration.
     * @return the maximum allowed ticket duration
     */
    public int getMaximumTicketDuration();

    /**
     * Returns whether auto watch public groups is enabled.
     * @return indicator whether auto watch public groups is enabled
     */
    public boolean isPublicGroupAutoWatched();

    /**
     * Sets whether the public group auto watch is enabled.
     * @param enabled indicator whether public group auto watch is enabled
     */
    public void setAutoWatchPublicGroup(boolean enabled);

    /**
     * Returns the maps directions provider identifier.
     * @return the maps directions provider identifier
     */
    public GPrimitive getDirectionsProvider();

    /**
     * Sets the map directions provider identifier
     * @param providerIdent the map directions provider identifier
     * @return the result of set directions
     */
    public boolean setDirectionsProvider(GPrimitive providerIdent);

    /**
     * Returns the XOA profile.
     * @return the XOA profile
     */
    public GPrimitive getAdvancedXoaProfile();

    /**
     * Sets the XOA profile.
     * @param profile the XOA profile
     */
    public void setAdvancedXoaProfile(GPrimitive profile);

    /**
     * Saves configuration settings.
     */
    public void save();

    /**
     * Returns the device identifier. This identifier can be used to identify the device regardless of user.
     * @return the device identifier
     */
    public String getDeviceId();

    /**
     * Sets the default {@code expire_on_arrival} value.
     * @param value the new default {@code expire_on_arrival} value
     */
    public void setExpireOnArrival(int value);
} /* end GConfig */
