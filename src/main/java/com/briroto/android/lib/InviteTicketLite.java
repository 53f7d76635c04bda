/*
 * Lite ticket that also converts invites to lite invites and exposes the full ticket behind it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.lite.GInviteLite;
import com.briroto.android.lite.GTicketLite;

interface InviteTicketLite extends Converter<GInvite, GInviteLite>, GTicketLite {
    public GTicket getTicket();
}
