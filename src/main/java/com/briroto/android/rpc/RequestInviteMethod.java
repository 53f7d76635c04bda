/*
 * Sends and receives "request_invite" messages. call puts the user of a user ticket under "from",
 * the ticket's code under "invite" and the full serialized ticket under "request". It sends
 * nothing when the ticket has no code. handle rebuilds the user and the ticket, stamps the invite
 * code onto the ticket, wraps both in a group member and fires a consumer event. The protected
 * getTicketCode, setInviteCode and getEventType let subclasses change where the code comes from,
 * how it is applied and which event is fired.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GGroupMemberPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class RequestInviteMethod
	implements GRpcMethod
{
	/**
	 * Static, so the message name can be got without an instance; getName forwards to it.
	 */
	public static String name()
	{
		return Helpers.staticString("request_invite");
	}
	
	public String getName()
	{
		return name();
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		GUserTicket userTicket = (GUserTicket)p.at(1);

		GPrimitive from = CoreFactory.createPrimitive(2);
		// The user is serialized before the code check, so this work is done even when nothing is
		// sent.
		UserSerializer.putUser(userTicket.getUser(), from, true);
		// The ticket from getTicket must be a GTicketPrivate, since getTicketCode takes that type;
		// otherwise the cast throws.
		String code = getTicketCode((GTicketPrivate)userTicket.getTicket());
		if (null != code)
		{
			GPrimitive invite = CoreFactory.createPrimitive(2);
			invite.put(Helpers.staticString("code"), code);
	
			GPrimitive request = CoreFactory.createPrimitive(2);
			// "request" carries the whole ticket while "invite" carries only the code.
			TicketSerializer.putTicket(userTicket.getTicket(), request);
	
			GPrimitive req = RpcMessages.createMessage(getName());
	
			GPrimitive body = CoreFactory.createPrimitive(2);
			body.put(Helpers.staticString("from"), from);
			body.put(Helpers.staticString("invite"), invite);
			body.put(Helpers.staticString("request"), request);
			req.put(Helpers.staticString("body"), body);
	
			gateway.sendData(connection, req);
		}
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GEventSink sink = RpcMessages.consumerUnpackSink(p);
		GPrimitive body = primitive.get(Helpers.staticString("body"));
		if (null != body)
		{
			GPrimitive fromPrimitive = body.get(Helpers.staticString("from"));
			if (null != fromPrimitive)
			{
				GUserPrivate from = LibFactory.createUser();
				UserSerializer.parseUser(from, fromPrimitive);
				GPrimitive requestPrimitive = body.get(Helpers.staticString("request"));
				if (null != requestPrimitive)
				{
					GTicketPrivate requestTicket = LibFactory.createTicket(false);
					TicketSerializer.parseTicket(requestTicket, requestPrimitive);
					GPrimitive invitePrimitive = body.get(Helpers.staticString("invite"));
					if (null != invitePrimitive)
					{
						String code = invitePrimitive.getString(Helpers.staticString("code"));
						if (null != code)
						{
							// The code replaces both the code and the id of the parsed ticket, so
							// any id sent in "request" is overwritten.
							setInviteCode(requestTicket, code);
							GGroupMemberPrivate groupMember = LibFactory.createGroupMember(from, requestTicket);
							// Fires only when from, request, invite and its code are all present;
							// any missing part drops the message with no reply.
							sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, getEventType(), groupMember);
						}
					}
				}
			}
		}
	}

	protected String getTicketCode(GTicketPrivate ticket)
	{
		return ticket.getCode();
	}

	/**
	 * Subclasses can override this to apply the code differently; here it becomes both the code
	 * and the id.
	 */
	protected void setInviteCode(GTicketPrivate ticket, String code)
	{
		ticket.setCode(code);
		ticket.setId(code);
	}				
	
	/**
	 * Subclasses can override this to change the event type fired by handle.
	 */
	protected int getEventType()
	{
		return RpcEvents.CONSUMER_MESSAGE_REQUEST_INVITE;
	}
}
