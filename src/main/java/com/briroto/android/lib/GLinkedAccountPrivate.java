/*
 * Adds mutators to GLinkedAccount for id, names, type, login, state, status and server error.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GServerError;

/**
 * Library-side linked account with mutators.
 */
public interface GLinkedAccountPrivate extends GLinkedAccount
{
    String getDisplayName();
    GServerError getError();
    String getId();
    int getStatus();
    String getUserName();
    /**
     * Both accounts in a merge are GLinkedAccountPrivate, so a caller holding only a
     * GLinkedAccount must cast it first.
     */
    void merge(GLinkedAccountPrivate other);
    void setDisplayName(String value);
    void setError(GServerError error);
    void setId(String id);
    void setLogin(int login);
    void setState(int value);
    void setStatus(int value);
    void setType(String value);
    void setUserName(String userName);
}
