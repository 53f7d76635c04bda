/*
 * Sends and receives "location_update" messages, building the track with MessageTrack.encodeTrack.
 * call reads a ticket, a code and an id from parameter slots 1 to 3 and sends the track with
 * whichever of code and id are non-null. handle hands the whole body to the consumer sink only
 * when it holds a track and at least one of id or code. It uses the same message name as the
 * legacy method.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class LocationUpdateMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("location_update");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		// Slot 0 is not read, and a null ticket means no message is sent.
		GTicket ticket = (GTicket)p.at(1);
		String code = (String)p.at(2);
		String id = (String)p.at(3);
		if (null != ticket)
		{
			GPrimitive track = CoreFactory.createPrimitive(1);
			MessageTrack.encodeTrack(ticket, track);
			if (null != track)
			{ 
				GPrimitive req = RpcMessages.createMessage(getName());
				GPrimitive body = CoreFactory.createPrimitive(2);
				if (null != code)
				{
					body.put(Helpers.staticString("code"), code);
				}
				if (null != id)
				{
					body.put(Helpers.staticString("id"), id);
				}
				body.put(Helpers.staticString("track"), track);
				req.put(Helpers.staticString("body"), body);
				gateway.sendData(connection, req);
			}
		}
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GEventSink sink = RpcMessages.consumerUnpackSink(p);
		GPrimitive body = primitive.get(Helpers.staticString("body"));
		if (null != body)
		{
			String id = body.getString(Helpers.staticString("id"));
			String code = body.getString(Helpers.staticString("code"));
			// Incoming bodies lacking a track, or lacking both id and code, raise no event and get
			// no reply.
			if ((null != id) || (null != code))
			{
				if (null != body.get(Helpers.staticString("track")))
				{
					sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_LOCATION_UPDATE, body);
				}
			}
		}
	}		
}
