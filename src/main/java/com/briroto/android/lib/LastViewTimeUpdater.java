/*
 * A task that reschedules itself. While the platform is started, it stamps the current time as the
 * last view time on every invite of each ticket in state 16, then posts itself again 5 seconds
 * later on the platform handler. When isStarted is false it does nothing and does not repost,
 * which ends the cycle. Another caller must post it again to restart.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;

class LastViewTimeUpdater implements Runnable
{
    //=========================================================================
    // Private Members
    //=========================================================================

    private GBrirotoPrivate _briroto;

    //=========================================================================
    // Constructors
    //=========================================================================

    public LastViewTimeUpdater(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================

    @Override
    public void run()
    {
        if(_briroto.isStarted())
        {
            // One timestamp is taken per pass, so every invite updated in that pass gets the same
            // value.
            long lastViewTime = Concurrent.getTime();

            GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
            int ticketCount = tickets.length();
            for(int ticketIndex = 0;ticketIndex < ticketCount;++ticketIndex)
            {
                GTicket ticket = tickets.at(ticketIndex);

                if(16 == ticket.getState())
                {
                    GArray<GInvite> invites = ticket.getInvites();
                    int inviteCount = invites.length();
                    for(int inviteIndex = 0;inviteIndex < inviteCount;++inviteIndex)
                    {
                        GInvitePrivate invite = (GInvitePrivate)invites.at(inviteIndex);
                        invite.setLastViewTime(lastViewTime);
                    }

                }
            }

            // The repost sits inside the started check, so the first run after stopping is the
            // last one.
            _briroto.getHandler().postDelayed(Helpers.wrapThis(this), 5000L);
        }
    }
}
