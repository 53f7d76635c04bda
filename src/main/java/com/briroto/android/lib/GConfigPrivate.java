/*
 * Internal configuration store: load reads settings for an app key, server URL and device ID
 * through a context holder, and the set, save and get methods keep log levels, account records,
 * tokens, rates and the list of supported servers. Accounts are keyed by type and ID, and one pair
 * is marked current. start and stop tie it to the private briroto instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GContextHolder;

public interface GConfigPrivate extends GConfig
{
    public void start(GBrirotoPrivate briroto);
    public void stop();

    public void load(GContextHolder contextHolder, String appKey, String serverUrl, String deviceId);
    public boolean isFirstLaunch();
    public String getLabel();

    public void setLabel(String value);
    /**
     * The level setters take strings, while getDebugLevel and getFileLevel return long, so the
     * conversion rests with the implementation.
     */
    public void setDebugLevel(String value);
    public void setFileLevel(String value);
    public void setLogUrl(String value);    

    public void setPostRatePeriod(int value);
    public void setPrivateGroups(boolean value);
    public void setForceRefresh(boolean value);
    public void setViewerToken(String value);

    public void setTicketSent(boolean value);
    public void setAccountCreationTime(long utc);
    public void setMaximumNicknameLength(int length);
    public void setMaximumTicketDuration(int duration);

    /**
     * An account record carries a type, an ID, a value and a viewer token. saveCurrentAccount then
     * marks one type/ID pair as current, which getCurrentAccount reads back.
     */
    public void saveAccount(String accountType, String accountId, String value, String viewerToken);
    public void saveCurrentAccount(String accountType, String accountId);
    public void saveCurrentDeviceId(String accountId);
    /**
     * The token is saved together with a long time value and read back as a String by
     * getAccessToken.
     */
    public void saveAccessToken(String authorizationToken, long time);

    public long getDebugLevel();
    public long getFileLevel();
    public String getLogUrl();
    public String getViewerToken();
    public GPrimitive getCurrentAccount();
    public GPrimitive getAccount(String key);
    /**
     * There are two lookups: by a single key, or by type and ID through a context holder.
     */
    public GPrimitive getAccount(GContextHolder contextHolder, String accountType, String accountId);
    public GPrimitive getAccounts();
    public String getAccessToken();
    public long getGetRate();

    public boolean isInstanceDisabled();
    public boolean hasPrivateGroups();
    public boolean shouldForceRefresh();
    public boolean hasTicketBeenSent();

    /**
     * Supported servers arrive as one GPrimitive. isServerSupported tests a single string, and
     * getSupportedServersAndSchemes returns strings.
     */
    public void setSupportedServers(GPrimitive value);
    public boolean isServerSupported(String value);
    public GArray<String> getSupportedServersAndSchemes();


    public void forgetAccessToken();
    public void disableInstance();
    public void wipeAccounts();
    public void setAccountsLinked(boolean value);
    public boolean areAccountsLinked();

    public String getRegistrationToken();
    public void saveRegistrationToken(String registrationToken);
    public boolean useBrirotoProximity();
}
