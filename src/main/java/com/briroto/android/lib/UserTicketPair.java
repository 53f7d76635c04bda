/*
 * Carries a user, one of its tickets and an optional invite together as a GUserTicket.
 * UserManagerImpl.viewTicket reads the user and ticket back from such a pair. The three references
 * are stored as given, with no copying or null checks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;

class UserTicketPair implements GUserTicket
{
    /**
     * Constructor.
     */
    public UserTicketPair(GUser user, GTicket ticket, GInvite invite)
    {
        _user = user;
        _ticket = ticket;
        _invite = invite;
    }

    public GUser getUser()
    {
        return _user;
    }

    public GTicket getTicket()
    {
        return _ticket;
    }

    public GInvite getInvite()
    {
        return _invite;
    }

    private GUser _user;

    private GTicket _ticket;

    private GInvite _invite;
}
