/*
 * compare hands off to compareTickets, which first splits tickets by state 16 and only then looks
 * at start time.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Orders tickets in state 16 before all others; within the same group, later start times come
 * first.
 */
class UserTicketOrderComparator implements UserTicketComparator
{
    UserTicketOrderComparator()
    {
    }

    public int compare(GTicket a, GTicket b)
    {
        return compareTickets(a, b);
    }

    public int compareTickets(GTicket a, GTicket b)
    {
        boolean aActive = (a.getState() == 16);
        boolean bActive = (b.getState() == 16);

        if (aActive != bActive)
        {
            return (aActive ? -1 : 1);
        }

        long aTime = a.getStartTime();
        long bTime = b.getStartTime();
        // Explicit comparisons avoid the overflow that casting a long subtraction to int could
        // give. Equal times return 0.
        return (aTime > bTime) ? -1 : ((aTime < bTime) ? 1 : 0);
    }
}
