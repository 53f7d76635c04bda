/*
 * Sends and applies "modify_ticket" requests. call serializes a ticket with an extend_for value
 * taken from the second parameter. handle decodes the ticket from the body and looks up the stored
 * ticket with the same id in the history manager. It copies over each invite the stored ticket
 * accepts, then either extends the stored ticket or changes its duration, message and destination.
 * Each failure is answered through the connection's protocol with an ErrorResponseMethod call
 * carrying an error code.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class ModifyTicketMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("modify_ticket");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		GTicket ticket = (GTicket)p.at(0);
		GPrimitive parameters = (GPrimitive)p.at(1);

		GPrimitive req = RpcMessages.createMessage(getName());
		GPrimitive body = CoreFactory.createPrimitive(2);
		// parameters must not be null; its long value is handed to putTicket as extend_for along with
		// the ticket.
		TicketSerializer.putTicket(ticket, body, false, parameters.getLong());
		req.put(Helpers.staticString("body"), body);

		gateway.sendData(connection, req);
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(p);
		GPrimitive body = primitive.get(Helpers.staticString("body"));
		if (null == body)
		{
			GPrimitive params = CoreFactory.createPrimitive(RpcErrors.INVALID_BODY());
			// Error replies name this method and carry the error code; only the not-found reply
			// also carries the ticket id.
			connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
		}
		else
		{
			GTicketPrivate ticket = LibFactory.createTicket(false);
			String error = TicketSerializer.parseTicket(ticket, body);
			if (null != error)
			{
				GPrimitive params = CoreFactory.createPrimitive(error);
				connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
			}
			else
			{
				// The decoded ticket is only a carrier: every change is applied to the stored
				// ticket found by id.
				GTicket store = briroto.getHistoryManager().findTicketByTicketId(ticket.getId());
				if (null == store)
				{
					GPrimitive params = CoreFactory.createPrimitive(RpcErrors.TICKET_ID_NOT_FOUND());
					connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, ticket.getId()));
				}
				else
				{
					GArray<GInvite> invites = ticket.getInvites();
					// Invites are merged before extend_for is checked, so they stay added even
					// when extend_for is then rejected as INVALID_EXTEND_FOR.
					for (int i = 0, length = invites.length(); i < length; ++i)
					{
						GInvite invite = invites.at(i);
						if (store.canAddInvite(invite))
						{
							store.addInvite(invite);
						}
					}
					// A missing extend_for passes this check and is read by getLong below; only a
					// key that is present with a non-long value is rejected.
					if (body.hasKey(Helpers.staticString("extend_for")) && (!body.get(Helpers.staticString("extend_for")).isLong()))
					{
						GPrimitive params = CoreFactory.createPrimitive(RpcErrors.INVALID_EXTEND_FOR());
						connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
					}
					else
					{
						long extendFor = body.getLong(Helpers.staticString("extend_for"));
						// A non-zero value, for example 600000, goes to extend and the message and
						// destination in the request are ignored; the cast to int narrows the long
						// value.
						if (0 != extendFor)
						{
							store.extend((int)extendFor);
						}
						else
						{
							// A zero duration is passed on as -1 to leave the duration unchanged
							long remaining = ticket.getDuration();
							remaining = ((0 != remaining) ? remaining : -1);
							String message = ticket.getMessage();
							// A message equal to the stored one becomes null, so only a changed
							// message reaches modify; for example, "hi" against a stored "hi"
							// passes null.
							message = (Helpers.safeEquals(message, store.getMessage()) ? null : message);							
							store.modify((int)remaining, message, ticket.getDestination());
						}
					}
				}
			}
		}
	}
}
