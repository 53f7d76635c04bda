/*
 * Carries a ticket's track as a "consumer_location_data" message. call encodes the ticket from the
 * first argument with MessageTrack.encodeTrack and sends it under body.track; nothing is sent for
 * a null ticket. handle forwards the whole body to the provider sink once a track is present.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ConsumerLocationDataMethod implements GRpcMethod
{
    @Override
    public String getName() {
        return Helpers.staticString("consumer_location_data");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> args) {
        // Get ticket
        GTicket ticket = (GTicket)(args.at(0));
        if (null != ticket) {
            // encodeTrack fills this primitive in place rather than returning a new one.
            GPrimitive track = CoreFactory.createPrimitive(1);
            MessageTrack.encodeTrack(ticket, track);
            if (null != track) {
                // Create message
                GPrimitive msg = RpcMessages.createMessage(getName());

                // Populate body
                GPrimitive body = CoreFactory.createPrimitive(2);
                body.put(Helpers.staticString("track"), track);
                msg.put(Helpers.staticString("body"), body);

                // Send message
                gateway.sendData(connection, msg);
            }
        }
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> callbacks) {
        // Resolve sink
        GEventSink sink = RpcMessages.providerUnpackSink(callbacks);

        // Dispatch message
        GPrimitive body = msg.get(Helpers.staticString("body"));
        // A message lacking a body or a track is dropped without raising any event. The event
        // carries the raw body, so the listener reads the track out of it itself.
        if (null != body && null != body.get(Helpers.staticString("track"))) {
            sink.eventsOccurred(null, RpcEvents.LISTENER_PROVIDER, RpcEvents.PROVIDER_MESSAGE_CONSUMER_LOCATION_DATA, body);
        }
    }
}
