/*
 * Publishes the provider's places as a "destinations_list" message and turns a received list back
 * into places for the consumer sink. call reaches the places through the briroto instance unpacked
 * from the call arguments. putDestinations writes each place with TicketSerializer.putPlace, and
 * readDestinations rebuilds them with TicketSerializer.parsePlace, so both halves share that key
 * layout.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GPlacePrivate;

class DestinationsListMethod implements GRpcMethod
{
    @Override
    public String getName() {
        return Helpers.staticString("destinations_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> args) {
        // Get briroto
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(args);

        // Create message
        GPrimitive msg = RpcMessages.createMessage(getName());

        // Populate body
        GPrimitive body = CoreFactory.createPrimitive(1);
        // Every place from the places manager is sent; with no places the message still goes out,
        // with an empty body.
        DestinationsListMethod.putDestinations(briroto, body);
        msg.put(Helpers.staticString("body"), body);

        // Send message
        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> callbacks) {
        // Resolve sink
        GEventSink sink = RpcMessages.consumerUnpackSink(callbacks);

        // Parse destinations
        GVector<GPlace> destinations = new GVector<GPlace>();
        // A missing body yields an empty destination list, and the event is still fired.
        DestinationsListMethod.readDestinations(destinations, msg.get(Helpers.staticString("body")));

        // Fire off event
        sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_DESTINATIONS, destinations);
    }

    /**
     * Records are appended without keys in the manager's order, matching readDestinations, which
     * reads them back by index.
     */
    public static void putDestinations(GBrirotoPrivate briroto, GPrimitive body) {
        GArray<GPlace> destinations = briroto.getPlacesManager().getPlaces();
        int count = destinations.length();
        for (int i = 0; i < count; ++i) {
            GPlace place = destinations.at(i);
            GPrimitive record = CoreFactory.createPrimitive(2);
            TicketSerializer.putPlace(place, record);
            body.put(record);
        }
    }

    public static void readDestinations(GVector<GPlace> vector, GPrimitive value) {
        if (null != value) {
            int count = value.size();
            for (int i = 0; i < count; ++i) {
                GPrimitive field = value.get(i);
                // The place starts at latitude and longitude 0.0 with no name. parsePlace sets all
                // three only when the record has lat, lon and name. Its error result is not
                // checked, so a record missing one of them is added with these starting values.
                GPlacePrivate new_place = (GPlacePrivate)BrirotoFactory.createPlace(0.0, 0.0, null);
                TicketSerializer.parsePlace(new_place, field);
                vector.addElement(new_place);
            }
        }
    }
}
