/*
 * Declares the linked account manager: the current account list, a refresh, a check whether an
 * invite can be sent, and a property lookup by type and key that returns a dynamic GPrimitive.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Public view of the linked accounts of this user.
 */
public interface GLinkedAccountsManager extends GCommon {
    public GArray<GLinkedAccount> getAccounts();
    public boolean refresh();
    public boolean canSend(GInvite invite);
    public GPrimitive getAccountProperty(String type, String key);
}
