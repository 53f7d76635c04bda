/*
 * Sends and handles "send_request" messages. call serializes the ticket from slot 0 into the body.
 * handle checks and decodes the ticket with validateAndParseTicket and returns any error through
 * ErrorResponseMethod. For each invite in the decoded ticket, handle builds a ticket for the local
 * user that carries the same duration and destination. It attaches that ticket to the invite and
 * passes the invite, wrapped in a new ticket, to briroto.requestTicket.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class SendRequestMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("send_request");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		GTicket ticket = (GTicket)p.at(0);

		GPrimitive body = CoreFactory.createPrimitive(2);
		TicketSerializer.putTicket(ticket, body);

		GPrimitive req = RpcMessages.createMessage(getName());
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
			connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
		}
		else
		{
			GTicketPrivate ticket = LibFactory.createTicket(false);
			// Decoding uses briroto, unlike parseTicket; a non-null result is an error string
			// returned to the caller.
			String error = TicketSerializer.validateAndParseTicket(ticket, body, briroto);
			if (null != error)
			{
				GPrimitive params = CoreFactory.createPrimitive(error);
				connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
			}
			else
			{
				GArray<GInvite> invites = ticket.getInvites();
				// One request is made per invite: two invites give two requestTicket calls, each
				// with its own new self ticket.
				for (int i = 0, length = invites.length(); i < length; ++i)
				{
					// The self user and the self ticket are built again on each pass, so no two
					// requests share a self ticket.
					GUser self = briroto.getUserManager().getSelf();
					GInvite selfInvite = BrirotoFactory.createInvite(1, self.getNickname(), self.getId());
					GTicketPrivate selfTicket = LibFactory.createTicket(false);
					selfTicket.setDuration(ticket.getDuration());
					selfTicket.setDestination(ticket.getDestination());
					selfTicket.addInvite(selfInvite);
					GInvite realInvite = invites.at(i);
					// setRequestTicket is called on the invite object taken from the decoded
					// ticket itself.
					realInvite.setRequestTicket(selfTicket);
					GTicketPrivate newReqTicket = LibFactory.createTicket(false);
					newReqTicket.addInvite(realInvite);
					// newReqTicket holds only the invite; the duration and destination travel
					// through the self ticket attached to that invite.
					briroto.requestTicket(newReqTicket);
				}
			}
		}
	}
}
