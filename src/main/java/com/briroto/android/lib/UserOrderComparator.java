/*
 * Orders users for the display list. Self comes first. Users with an active ticket come before
 * users without one. Among users whose tickets are both active, a ticket in state 16 comes before
 * one in any other state, and then the later start time comes first. A negative result puts user1
 * first.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

class UserOrderComparator implements UserComparator
{
    // Comparator function.
    public int compare(GUser object1, GUser object2)
    {
        return compareUsers(object1, object2);
    }

    public int compareUsers(GUser user1, GUser user2)
    {
        // -1, meaning user1 first, is kept whenever no branch below changes it. This covers user1
        // being self and user1 alone being active.
        int result = -1;

        // Always sort self to the very top.
        if (!user1.isSelf())
        {
            if (user2.isSelf())
            {
                result = 1;
            }
            else
            {
                GTicket ticket1 = user1.getActive();
                GTicket ticket2 = user2.getActive();
                if (ticket1 == null)
                {
                    // 0 when neither is active
                    result = (ticket2 != null) ? 1 : 0;
                }
                else if (ticket2 == null)
                {
                    // 1 is active but 2 is not, 1 comes first
                }
                else
                {
                    // Both are active.
                    boolean hasExpired1 = (16 == ticket1.getState());
                    boolean hasExpired2 = (16 == ticket2.getState());
                    if (hasExpired1 != hasExpired2)
                    {
                        // A state-16 ticket sorts ahead of a ticket in any other state.
                        result = hasExpired1 ? -1 : 1;
                    }
                    else
                    {
                        long time1 = ticket1.getStartTime();
                        long time2 = ticket2.getStartTime();
                        // Example: start times 100 and 200 give 1, so user2, which started later,
                        // goes first. 200 and 100 keep -1, and equal times give 0.
                        if (time1 <= time2)
                        {
                            result = (time1 < time2) ? 1 : 0;
                        }
                    }
                }
            }
        }
        return(result);
    }
}
