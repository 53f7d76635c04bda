package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

/**
 * Orders tickets: those matching the 0x12 state mask first, then within that group the user's own
 * and then visible ones, then later expiry first.
 */
class TicketOrderComparator implements TicketComparator
{
	@Override
	public int compare(GTicket ticket1, GTicket ticket2)
	{
		return compareTickets(ticket1, ticket2);
	}

	public int compareTickets(GTicket ticket1, GTicket ticket2)
	{
		// Tickets whose state matches the 0x12 mask stay on top.
		boolean active1 = ((ticket1.getState() & 0x12) != 0);
		boolean active2 = ((ticket2.getState() & 0x12) != 0);
		if (active1 != active2)
		{
			return (active1 ? -1 : 1);
		}

		// If both match, the user's own tickets go on top, then visible ones.
		if (active1)
		{
			boolean mine1 = ticket1.isMine();
			boolean mine2 = ticket2.isMine();
			if (mine1 != mine2)
			{
				return (mine1 ? -1 : 1);
			}

			boolean visible1 = ticket1.isVisible();
			boolean visible2 = ticket2.isVisible();
			if (visible1 != visible2)
			{
				return (visible1 ? -1 : 1);
			}
		}

		// Finally, tickets that expire later go on top.
		long expire1 = ticket1.getExpireTime();
		long expire2 = ticket2.getExpireTime();
		// Later expiry sorts first, e.g. 5000 comes before 3000. Equal expiry returns 0.
		if (expire1 < expire2)
		{
			return 1;
		}
		if (expire1 > expire2)
		{
			return -1;
		}
		return 0;
	}
}
