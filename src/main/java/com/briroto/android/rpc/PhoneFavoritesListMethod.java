/*
 * Sends and receives the "phone_favorites_list" message. call turns each phone favorite in slot 1
 * into a ticket named after the favorite with a default duration. It then serializes the tickets
 * into the body and sends them. handle reads the tickets back into a list and passes it to the
 * consumer sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GPhoneFavorite;
import com.briroto.android.lib.GTicketPrivate;

class PhoneFavoritesListMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("phone_favorites_list");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		GArray favorites = (GArray)p.at(1);
		int length = favorites.length();
		GVector<GTicket> store = new GVector<GTicket>(length);
		for (int i = 0; i < length; ++i)
		{
			GPhoneFavorite phoneFav = (GPhoneFavorite)favorites.at(i);
			// The cast requires toTicket to return a GTicketPrivate so that name and duration can
			// be set on it; another GTicket type throws ClassCastException.
			GTicketPrivate ticket = (GTicketPrivate)phoneFav.toTicket();
			ticket.setName(phoneFav.getName());
			ticket.setDuration(DURATION_DEFAULT);
			store.addElement(ticket);
		}
		
		// An empty favorites array sends no message at all, so the peer receives nothing instead
		// of an empty list.
		if (store.length() != 0)
		{
			GPrimitive req = RpcMessages.createMessage(getName());
			
			GPrimitive body = CoreFactory.createPrimitive(1);
			TicketSerializer.putTickets(store, body);
			req.put(Helpers.staticString("body"), body);
			
			gateway.sendData(connection, req);
		}
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GEventSink sink = RpcMessages.consumerUnpackSink(p);		
		GVector<GTicket> store = new GVector<GTicket>();
		// The body is passed straight to readTickets even if missing, and the sink is always
		// notified, even with an empty list.
		TicketSerializer.readTickets(store, primitive.get(Helpers.staticString("body")));
		sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_PHONE_FAVORITES, store);
	}

	/**
	 * 30*60*1000 gives 1800000 milliseconds, the duration set on every ticket built from a
	 * favorite.
	 */
	private static final int DURATION_DEFAULT = 30*60*1000;		// 30 minutes default
}
