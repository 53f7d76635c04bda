/*
 * Lets a single value carry a user, one of their tickets and the matching invite, so the receiver
 * need not look up the other two from one of them.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A user together with one of their tickets and the invite through which it is seen.
 */
public interface GUserTicket extends GCommon {
    public GUser getUser();
    public GTicket getTicket();
    public GInvite getInvite();
}
