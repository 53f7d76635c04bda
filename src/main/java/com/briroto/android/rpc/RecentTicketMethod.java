package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class RecentTicketMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("recent_ticket");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		// The unpacked briroto is not used; the ticket is read from slot 1 and the extended flag
		// from slot 2.
		RpcMessages.providerUnpackBriroto(p); 
		GTicket ticket = (GTicket)p.at(1);
		boolean getExtended = ((GPrimitive)p.at(2)).getBool();

		GPrimitive req = RpcMessages.createMessage(getName());
		GPrimitive body = CoreFactory.createPrimitive(2);
		TicketSerializer.putTicket(ticket, body, getExtended);
		req.put(Helpers.staticString("body"), body);
		gateway.sendData(connection, req);
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GEventSink sink = RpcMessages.consumerUnpackSink(p); 
		GTicketPrivate ticket = LibFactory.createTicket(false);
		GPrimitive ticketPrim = primitive.get(Helpers.staticString("body"));
		// A reply with no body raises no event; the result of parseTicket is ignored, so a partly
		// decoded ticket may still be sent on.
		if (ticketPrim != null)
		{
			TicketSerializer.parseTicket(ticket, ticketPrim);
			sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_RECENT_TICKET, ticket);
		}
	}
}
