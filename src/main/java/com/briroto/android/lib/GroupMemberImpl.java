package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;

/*package*/ class GroupMemberImpl extends GroupMemberBase
{
	/**
	 * Wraps a user; the stored ticket is never returned by getTicket.
	 */
	public GroupMemberImpl(GUser user, GTicket ticket)
	{
		this.user = user;
		this.ticket = ticket;
	}

    @Override
    public GTicket getTicket()
    {
        GTicket result = null;

        // Tickets are looked up differently for the self user and for other users.
        if (user.isSelf())
        {
            // This is the 'self' user/member, in this case return the first ticket in history.
            GBrirotoPrivate briroto = ((GUserPrivate)user).getBriroto();
            if (briroto != null)
            {
                GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();

                if (tickets.length() > 0)
                {
                    result = tickets.at(0);
                }
            }
        }
        else
        {
            // Other user/member: retrieve the standalone session that the user is currently using.
            result = ((GUserPrivate)user).getActiveStandalone();
        }

        return result;
    }

	@Override
	public String getUserId()
	{
		return user.getId();
	}

	@Override
    public void setUser(GUser user)
    {
		this.user = user;
    }

	@Override
    public void setTicket(GTicket ticket, long ms)
    {
        this.ticket = ticket;
    }
}
