/*
 * Declares the library-side linked accounts manager, which is itself a GEventSink. link, refresh
 * and unlink each return a GLinkedAccount and are answered by a Complete and a Failed callback
 * that take the request and result accounts; listing is answered by listComplete with the updated
 * vector or by listFailed with a server error.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GLinkedAccountsManager;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;

/**
 * Library-side linked accounts manager.
 */
public interface GLinkedAccountsManagerPrivate extends GLinkedAccountsManager, GEventSink
{
    GLinkedAccount getAccount(String accountType);
    /**
     * Account properties are GPrimitive values addressed by account type and key;
     * setAccountProperty writes to the same address.
     */
    GPrimitive getAccountProperty(String type, String key);
    int getCount(boolean login);
    boolean isSynced();
    GLinkedAccount link(String type, GPrimitive profile);
    /**
     * Same as the two-argument link, with an added login-validation flag.
     */
    GLinkedAccount link(String type, GPrimitive profile, boolean bValidateLogin);
    void linkComplete(GLinkedAccountPrivate request, GLinkedAccountPrivate result);
    void linkFailed(GLinkedAccountPrivate request, GLinkedAccountPrivate result);
    void listComplete(GVector<GLinkedAccount> updated);
    void listFailed(GServerError error);
    GLinkedAccount refresh(String type, GPrimitive profile);
    void refreshComplete(GLinkedAccountPrivate request, GLinkedAccountPrivate result);
    void refreshFailed(GLinkedAccountPrivate request, GLinkedAccountPrivate result);
    void setAccountProperty(String type, String key, GPrimitive val);
    void start(GBrirotoPrivate briroto);
    void stop();
    GLinkedAccount unlink(String type);
    void unlinkComplete(GLinkedAccountPrivate request, GLinkedAccountPrivate result);
    void unlinkFailed(GLinkedAccountPrivate request, GLinkedAccountPrivate result);
}
