/*
 * Sends and receives "location_update" messages using the legacy track encoder. call reads a
 * ticket, a code and an id from parameter slots 1 to 3, encodes the ticket into a track and sends
 * a body holding the track plus whichever of code and id are non-null. handle passes the received
 * body to the consumer sink only when it has a track and at least one of id or code.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class LegacyLocationUpdateMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("location_update");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		// Slot 0 is not read here, and a null ticket sends nothing.
		GTicket ticket = (GTicket)p.at(1);
		String code = (String)p.at(2);
		String id = (String)p.at(3);
		if (null != ticket)
		{
			GPrimitive track = CoreFactory.createPrimitive(1);
			MessageTrack.encodeTrackLegacy(ticket, track);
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
			if ((null != id) || (null != code))
			{
				// A body without a track, or with neither id nor code, is dropped with no reply
				// and no event.
				if (null != body.get(Helpers.staticString("track")))
				{
					sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_LOCATION_UPDATE, body);
				}
			}
		}
	}		
}
