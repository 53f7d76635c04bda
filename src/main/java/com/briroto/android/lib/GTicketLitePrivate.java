/*
 * Joins GTicketLite and InviteTicketLite and exposes the GTicket behind it and a GInviteLite for a
 * given GInvite.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.lite.GInviteLite;
import com.briroto.android.lite.GTicketLite;

/**
 * Library-side lite ticket: the wrapped ticket.
 */
public interface GTicketLitePrivate extends GTicketLite, InviteTicketLite
{
    GInviteLite getInviteLite(GInvite invite);
    GTicket getTicket();
}
