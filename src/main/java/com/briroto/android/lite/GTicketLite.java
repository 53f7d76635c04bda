package com.briroto.android.lite;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A ticket handed to GBrirotoLite.sendTicket and listed by getTickets. It is built with
 * LiteFactory.createTicket from a duration, message and destination.
 */
public interface GTicketLite extends GCommon
{
    /**
     * Returns an array list of invites for this ticket.
     *
     * @return array list of invites
     */
    GArray<GInviteLite> getInvites();

    /**
     * Adds an invitation to the ticket.
     *
     * @param  type type of invite we're adding.
     * @param  address address this invite will be sent to.
     * @param  name name of the invitee
     * @return true if the invite was successfully added.
     */
    boolean addInvite(int type, String address, String name);

    /**
     * Returns the GPlace destination for this ticket.
     *
     * @return  destination for this ticket
     */
    GPlace getDestination();

    /**
     * Returns the time at which the ticket expires.
     *
     * @return expire time in milliseconds since epoch.
     */
    long getExpireTime();

    /**
     * Counterpart of getExpireTime.
     */
    long getStartTime();

    /**
     * Adds 15 minutes to the expire time of the ticket.
     */
    void add15Minutes();

    /**
     * Expires the ticket immediately.
     */
    void expire();

    /**
     * Modifies the ticket.
     *
     */
    boolean modify(int flags);

    /**
     * Returns the ticket's message text.
     */
    String getMessage();

}
