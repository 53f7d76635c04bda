/*
 * Sends and receives "recent_tickets_list". call reads the extended and summaries flags from slots
 * 1 and 2. It takes tickets from the history manager until it reaches the first one that started
 * two days or more before the current time. Those tickets are serialized with both flags. handle
 * reads the tickets from the body and passes the list to the consumer sink; a reply without a body
 * raises no event.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class RecentTicketsListMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("recent_tickets_list");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(p); 
		boolean getExtended = ((GPrimitive)p.at(1)).getBool();
		boolean getSummaries = ((GPrimitive)p.at(2)).getBool();

		GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
		int count = tickets.length();
		GVector<GTicket> store = new GVector<GTicket>(count);
		for (int i = 0; i < count; ++i)
		{
			GTicket ticket = tickets.at(i);
			// The loop stops at the first ticket that is too old, so later tickets are not
			// checked; with getTime 1000000000 the cutoff is 827200000, and a ticket starting
			// exactly then ends the list.
			if (ticket.getStartTime() <= (briroto.getTime() - HISTORY_LIMIT))
			{
				break;
			}
			store.addElement(ticket);
		}

		// The message is sent even when no ticket qualifies, in which case the list is empty.
		GPrimitive req = RpcMessages.createMessage(getName());
		GPrimitive body = CoreFactory.createPrimitive(1);
		TicketSerializer.putTickets(store, body, getExtended, getSummaries);
		req.put(Helpers.staticString("body"), body);
		gateway.sendData(connection, req);
	}

	/**
	 * 2*86400*1000 gives 172800000, which fits in int arithmetic before being stored as a long.
	 */
	private static final long HISTORY_LIMIT = 2*(24*60*60)*1000;		// 2 days in milliseconds

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GEventSink sink = RpcMessages.consumerUnpackSink(p); 
		GVector<GTicket> store = new GVector<GTicket>();
		GPrimitive ticketsPrim = primitive.get(Helpers.staticString("body"));
		if (ticketsPrim != null)
		{
			TicketSerializer.readTickets(store, ticketsPrim);
			sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_RECENTS_LIST, store);
		}
	}
}
