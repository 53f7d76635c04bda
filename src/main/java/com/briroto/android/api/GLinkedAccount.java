/*
 * Declares a linked account by a type string, of the kind listed in BrirotoConstants, and by
 * integer login and state codes.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An account of another service linked to this user.
 */
public interface GLinkedAccount extends GCommon {
    public int getLogin();
    public int getState();
    public String getType();
}
