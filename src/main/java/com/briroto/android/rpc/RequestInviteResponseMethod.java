/*
 * Sends and checks "request_invite_response" messages. Unlike the body-based methods, the data
 * travels under "arguments". call sends an invite code together with either an accepted flag or an
 * action, depending on the type of the second parameter. handle requires a code and at least one
 * of the keys "action" or "accepted". A message missing either gets an error reply. Valid
 * arguments are forwarded to the provider sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class RequestInviteResponseMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("request_invite_response");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		String code = (String)p.at(0);
		GPrimitive action = (GPrimitive)p.at(1);

		GPrimitive req = RpcMessages.createMessage(getName());
		GPrimitive args = CoreFactory.createPrimitive(2);
		args.put(Helpers.staticString("code"), code);
		// A primitive of any other type adds neither key, yet the message is still sent, and this
		// class's handle answers such a message with INVALID_ACTION.
		int type = action.type();
		// A boolean is sent as "accepted", a string as "action"
		if (16 == type)
		{
			// The bool is unwrapped, while an action is stored as the primitive itself.
			args.put(Helpers.staticString("accepted"), action.getBool());
		}
		else if (32 == type)
		{
			args.put(Helpers.staticString("action"), action);
		}
		req.put(Helpers.staticString("arguments"), args);
		gateway.sendData(connection, req);
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(p);
		GEventSink sink = RpcMessages.providerUnpackSink(p);
		GPrimitive args = primitive.get(Helpers.staticString("arguments"));
		// A message without "arguments" gets neither a reply nor an event.
		if (null != args)
		{
			if (null == args.getString(Helpers.staticString("code")))
			{
				GPrimitive params = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
				connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
			}
			else
			{
				// Only the presence of the keys is checked here, not their types or values.
				if (args.hasKey(Helpers.staticString("action")) || args.hasKey(Helpers.staticString("accepted")))
				{
					// The raw arguments are handed on unchanged; the event carries the briroto,
					// unlike the consumer-side events.
					sink.eventsOccurred(briroto, RpcEvents.LISTENER_PROVIDER, RpcEvents.PROVIDER_MESSAGE_REQUEST_RESPONSE, args);
				}
				else
				{
					GPrimitive params = CoreFactory.createPrimitive(RpcErrors.INVALID_ACTION());
					connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), params, null));
				}				
			}
		}
	}
}
