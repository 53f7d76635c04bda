package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GSmsProvider;

/**
 * GBriroto is the starting point of SDK and provides access to everything else while being an event sink
 * that generates general events. This contains the most general SDK API methods.
 * <p/>The {@code GBriroto} interface extends {@link GEventSink}.
 * See {@code GEventSink} for listener management.
 */
public interface GBriroto extends GEventSink {
    /**
     * Returns the Briroto configuration.
     * @return the Briroto configuration
     */
    public GConfig getConfig();

    /**
     * Returns the location manager.
     * @return the location manager
     */
    public GLocationManager getLocationManager();

    /**
     * Returns the user manager.
     * @return the user manager
     */
    public GUserManager getUserManager();

    /**
     * Returns the group manager.
     * @return the group manager
     */
    public GGroupManager getGroupManager();

    /**
     * Returns the social manager.
     * @return the social manager
     */
    public GSocialManager getSocialManager();

    /**
     * Returns the direction manager.
     * @return the direction manager.
     */
    public GDirectionsManager getDirectionsManager();

    /**
     * Returns the handoff manager.
     * @return the handoff manager
     */
    public GHandoffManager getHandoffManager();

    /**
     * Returns the applications manager.
     * @return the applications manager
     */
    public GApplicationsManager getApplicationsManager();

    /**
     * Returns the favorites manager.
     * @return the favorites manager
     */
    public GFavoritesManager getFavoritesManager();

    /**
     * Returns the place search engine.
     * @return the place search engine
     */
    public GPlaceSearchEngine getPlaceSearchEngine();

    /**
     * Returns the triggers manager.
     * @return the triggers manager
     */
    public GTriggersManager getTriggersManager();

    /**
     * Returns the paring manager.
     * @return the paring manager
     */
    public GPairingManager getPairingManager();

    /**
     * Returns the history manager.
     * @return the history manager
     */
    public GHistoryManager getHistoryManager();

    /**
     * Returns the network manager.
     * @return the network manager
     */
    public GNetworkManager getNetworkManager();

    /**
     * Returns the battery manager.
     * @return the battery manager
     */
    public GBatteryManager getBatteryManager();

    /**
     * Returns the linked accounts manager.
     * @return the linked accounts manager
     */
    public GLinkedAccountsManager getLinkedAccountsManager();

    /**
     * Returns the event sinks to which the specified listener is attached.
     * @param listener the listener to look up
     * @return the event sinks the listener is attached to
     */
    public GArray<GEventSink> findSinks(GEventListener listener);

    /**
     * Opens URL provided by Briroto.
     * @param uri the URI to be handled
     * @param options the invite accept options - see {@link GInvite}
     * @param container the GInvite containing context information
     * @return {@code true} if the {@code uri} was handled, {@code false} otherwise
     */
    public boolean openUrl(String uri, int options, GInvite container);

    /**
     * Decodes invite string passed in the URI of Briroto app.
     * @param invite the invite string passed in the URI of Briroto app
     * @param options the invite accept options
     * @param container the GInvite containing properties used for processing the invite
     * @return the event sink with the processing result
     */
    public GEventSink decodeInvite(String invite, int options, GInvite container);

    /**
     * Decodes invite string passed in the URI of Briroto app.
     * @param invite the invite string passed in the URI of Briroto app
     * @param options the invite accept options
     * @return the event sink with the processing result
     */
    public GEventSink decodeInvite(String invite, int options);

    /**
     * Parses text and returns a GArray of strings containing any invite codes found in the text.
     * @param contents the text that may contain Briroto links
     * @return an array of strings with invite codes found in the text
     */
    public GArray<String> extractInviteCodes(String contents);

    /**
     * Does basic cleanup of an invite code.
     * @param spec the invite code to clean up
     * @return the cleaned up invite code
     */
    public String cleanupInviteCode(String spec);

    /**
     * Compares two invite codes for equality.
     * @param invite1 one of the invites to compare
     * @param invite2 the other invite to compare
     * @return whether the invites are considered equal
     */
    public boolean compareInviteCodes(String invite1, String invite2);

    /**
     * Returns invite aspect code.
     * @param spec the invite spec
     * @return the invite aspect code
     */
    public int getInviteAspect(String spec);

    /**
     * Creates an invite snapshot.
     * @param invite the invite string
     * @param config the configuration parameters
     * @param contents the snapshot contents
     * @return the image with generated snapshot
     */
    public GImage createInviteSnapshot(String invite,
                                       GPrimitive config,
                                       GPrimitive contents);

    /**
     * Returns the current Briroto time.
     * @return the current Briroto time
     */
    public long getTime();

    /**
     * Returns the prefix.
     * @return the prefix
     */
    public String getPrefix();

    /**
     * Returns the Briroto API key.
     * @return the Briroto API key
     */
    public String getApiKey();

    /**
     * Returns the {@code OAuth} 2.0 token obtained from a valid user login.
     * @return the {@code OAuth} 2.0 token
     */
    public String getAccessToken();

    /**
     * Logs in the user.
     * @param credentials the {@code GPrimitive} containing a user's account credentials
     * @return whether it was possible to initiate the log-in process
     */
    public boolean login(GPrimitive credentials);


    /**
     * Logs out the user.
     * @return whether it was possible to log out
     */
    public boolean logout();

    /**
     * Returns whether there is a user account and credentials for the server.
     * @return whether there is a user account and credentials for the server
     */
    public boolean hasUserAccount();

    /**
     * Returns the {@code GHandler} provided via {@link #setHandler(GHandler)}.
     * @return the {@code GHandler}
     */
    public GHandler getHandler();

    /**
     * Sets the handler.
     * @param handler the handler to set
     */
    public void setHandler(GHandler handler);

    /**
     * Starts the Briroto object.
     */
    public void start();

    /**
     * Stops the GBriroto object.
     */
    public void stop();

    /**
     * Returns whether the Briroto object is started.
     * @return whether the Briroto object is started
     */
    public boolean isStarted();

    /**
     * Sets whether the Briroto object is active or not.
     * @param active indicates whether this Briroto should be active.
     * @return the result code
     */
    public int setActive(boolean active);

    /**
     * Returns whether the Briroto object is active or not.
     * @return whether the Briroto object is active or not
     */
    public boolean isActive();

    /**
     * Verifies authentication credentials.
     */
    public void verify();

    /**
     * Returns whether this is the first launch.
     * @return whether this is the first launch
     */
    public boolean isFirstLaunch();

    /**
     * Sets the provider brand.
     * @param brand the provider brand
     */
    public void setBrand(String brand);

    /**
     * Returns the provider brand.
     * @return the provider brand
     */
    public String getBrand();

    /**
     * Returns the base URL for Briroto links.
     * @return the base URL for Briroto links
     */
    public String getBaseUrl();

    /**
     * Returns the API version.
     * @return the API version
     */
    public String getApiVersion();

    /**
     * Returns the full API version.
     * @return the full API version
     */
    public String getApiVersionFull();

    /**
     * Returns history lookback for a new Briroto object.
     * @return the lookback value
     */
    public long getHistoryLookback();

    /**
     * Sets history lookback for a new Briroto object. See {@link #getHistoryLookback()}.
     * @param lookback the lookback value
     */
    public void setHistoryLookback(long lookback);

    /**
     * Returns the name of the log file.
     * @return the name of the log file
     */
    public String getLogFile();

    /**
     * Overrides file and console logging levels.
     * @param console the log level for console logging
     * @param file the log level for file logging
     */
    public void overrideLoggingLevels(int console, int file);

    /**
     * Returns the Briroto ETA mode.
     * @return the Briroto ETA mode
     */
    public int getEtaMode();

    /**
     * Sets the Briroto ETA mode.
     * @param eta the Briroto ETA mode
     */
    public void setEtaMode(int eta);

    /**
     * Returns the SMS provider that is used for Briroto to request SMS sending.
     * @return the SMS provider
     */
    public GSmsProvider getSmsProvider();

    /**
     * Sets the SMS send mode.
     * @param mode the SMS send mode
     */
    public void setSmsSendMode(int mode);

    /**
     * Returns the SMS send mode.
     * @return the SMS send mode
     */
    public int getSmsSendMode();

    /**
     * Determines whether given device can send SMS.
     * @return whether the given device can send SMS
     */
    public int canDeviceSendSms();

    /**
     * Enables application manager.
     * @param enable whether application manager is enabled
     */
    public void enableApplicationsManager(boolean enable);

    /**
     * Checks whether application manager is enabled.
     * @return whether application manager is enabled
     */
    public boolean isApplicationsManagerEnabled();

    /**
     * Shows debug view.
     */
    public void showDebugView();

    /**
     * Views ticket using a GUserTicket.
     * @param source the GUserTicket to use as the source for the ticket
     * @return the GTicket object
     */
    public GTicket viewTicket(GUserTicket source);

    /**
     * Sends the specified ticket.
     * @param pendingTicket the ticket
     * @return whether it was possible to send the specified ticket
     */
    public boolean sendTicket(GTicket pendingTicket);

    /**
     * Requests the specified ticket.
     * @param ticket the ticket to request
     */
    public void requestTicket(GTicket ticket);

    /**
     * Checks whether history is restored on Briroto object creation.
     * @return whether history is restored on Briroto object creation
     */
    public boolean isHistoryRestored();

    /**
     * Sets whether history is restored on Briroto object creation.
     * @param restore whether history is restored
     */
    public void setRestoreHistory(boolean restore);

    /**
     * Sets whether sibling tickets are allowed.
     * @param allow whether sibling tickets are allowed
     */
    public void allowSiblingTickets(boolean allow);

    /**
     * Checks whether sibling tickets are allowed.
     * @return whether sibling tickets are allowed
     */
    public boolean areSiblingTicketsAllowed();

    /**
     * Enables SMS scraping.
     * @param enable whether SMS scraping is enabled
     */
    public void enableSmsScraping(boolean enable);

    /**
     * Checks whether SMS scraping is enabled.
     * @return whether SMS scraping is enabled
     */
    public boolean isSmsScrapingEnabled();

    /**
     * Enables private groups.
     * @param enable whether private groups are enabled
     */
    public void enablePrivateGroups(boolean enable);

    /**
     * Return if private groups are enabled or not.
     * @return whether private groups are enabled
     */
    public boolean arePrivateGroupsEnabled();
} /* end interface GBriroto */
