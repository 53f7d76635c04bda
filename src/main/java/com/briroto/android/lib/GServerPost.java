/*
 * Declares the server poster: started with the library object and GPrimitive settings, it invokes,
 * cancels and removes API endpoints, posts queued locations, events and data, and exposes
 * authentication state, the access token, URLs, the user agent and SSL use.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Posts the endpoints, locations and data to the server.
 */
public interface GServerPost extends GCommon
{
    void start(GBrirotoPrivate briroto, GPrimitive settings);
    void stop();
    void setActive(boolean active);
    void invokeEndpoint(GApiEndpoint endpoint, boolean inSerial);
    /**
     * This three-argument form splits the choice into appendOnly and doPost flags; cancelEndpoint
     * takes a delay in milliseconds.
     */
    void invokeEndpoint(GApiEndpoint endpoint, boolean appendOnly, boolean doPost);
    boolean cancelEndpoint(GApiEndpoint endpoint, int delayMs);
    boolean removeEndpoint(GApiEndpoint endpoint);
    void doPost();
    void doPost(int forceTime);
    void schedulePost();
    void sendEvents();
    void rememberEvents(int eventMask);
    void setServerPostRate(int postRate);
    void addLocation(long timestamp, GLocation location);
    boolean haveLocationsToPost();
    boolean areLocationsPartiallyUploaded();
    boolean haveDataToPost();
    void authenticate();
    int getAuthState();
    String getAccessToken();
    String getAuthUrl();
    String getBaseUrl();
    String getUserAgent();
    boolean isSslEnabled();
}
