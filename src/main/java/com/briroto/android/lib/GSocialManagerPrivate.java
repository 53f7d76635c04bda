/*
 * Adds per-service credential handling to GSocialManager: register, check, read and clear a token
 * for two services and a four-part credential set for a third, plus getAuthenticated by int type
 * and start, stop and active state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GSocialManager;

/**
 * Library-side social network manager: tokens of the linked services.
 */
public interface GSocialManagerPrivate extends GSocialManager
{
    void clearEvernoteToken();
    void clearFacebookToken();
    void clearTwitterCredentials();
    int getAuthenticated(int type);
    String getEvernoteToken();
    String getFacebookToken();
    String getTwitterConsumerKey();
    String getTwitterConsumerSecret();
    String getTwitterOauthToken();
    String getTwitterOauthTokenSecret();
    boolean hasEvernoteToken();
    boolean hasFacebookToken();
    boolean hasTwitterCredentials();
    void registerEvernoteToken(String token);
    void registerFacebookToken(String token);
    /**
     * The four strings are the consumer key, consumer secret, OAuth token and token secret, in
     * that order.
     */
    void registerTwitterCredentials(String consumerKey, String consumerSecret, String oauthToken, String oauthTokenSecret);
    void setActive(boolean active);
    void start(GBrirotoPrivate briroto);
    void stop();
}
