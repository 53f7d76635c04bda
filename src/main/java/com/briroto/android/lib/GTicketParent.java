/*
 * Declares the callbacks a ticket's parent receives for invite creation, invite removal and order
 * change; GHistoryManagerPrivate is one such parent.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * The owner of tickets, told when their invites or order change.
 */
public interface GTicketParent extends GCommon
{
    /**
     * CreateTicketInviteRequest.onPostProcess calls this with its ticket and the new invite.
     */
    void inviteCreated(GTicket ticket, GInvite invite);
    void inviteRemoved(GTicket ticket, GInvite invite);
    void orderChanged();
}
