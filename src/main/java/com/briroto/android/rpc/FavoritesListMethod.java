/*
 * Serializes the provider's favorite tickets into a "favorites_list" message and rebuilds them on
 * the consumer side. call takes the provider from its parameters, writeFavorites appends one entry
 * per favorite to a "body" list, and the message goes out through the gateway. handle reads that
 * body with readFavorites into newly created tickets and hands the vector to the consumer event
 * sink. Preview images travel with each entry: ImageCodec encodes them under "preview", and on
 * arrival they are reattached as ticket context under KEY_FAVORITE_IMAGE.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

/* package */ class FavoritesListMethod
        implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("favorites_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(parameters);

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);

        // body is filled as a list with one entry per favorite, in the order the favorites manager
        // returns them.
        writeFavorites(provider, body);

        msg.put(Helpers.staticString("body"), body);
        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(context);

        GVector<GTicket> favorites = new GVector<GTicket>();

        GPrimitive body = message.get(Helpers.staticString("body"));
        readFavorites(favorites, body);

        sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_FAVORITES, favorites);
    }

    public static void writeFavorites(GBrirotoPrivate provider, GPrimitive body)
    {
        GArray<GTicket> list = provider.getFavoritesManager().getFavorites();
        int max = list.length();

        for (int i = 0; i < max; ++i)
        {
            GTicket ticket = list.at(i);

            GPrimitive ent = CoreFactory.createPrimitive(2);

            TicketSerializer.putTicket(ticket, ent);
            body.put(ent);

            // A preview is optional: a ticket with no image, or whose encoding returns null, is
            // sent without a "preview" key.
            GDrawable preview = (GDrawable) ticket.getContext(RpcConstants.KEY_FAVORITE_IMAGE);
            if(preview != null)
            {
                String encoded_str = ImageCodec.encodeImage(preview);
                if(encoded_str != null)
                {
                    GPrimitive encodedData = CoreFactory.createPrimitive(2);
                    ImageCodec.putImageData(encoded_str, encodedData);
                    ent.put(Helpers.staticString("preview"), encodedData);
                }
            }
        }
    }

    public static void readFavorites(GVector<GTicket> favorites, GPrimitive list)
    {
        // A message missing "body" leaves the vector empty, and handle still raises the favorites
        // event with it.
        if (list == null)
        {
            return;
        }

        int max = list.size();

        for (int i = 0; i < max; ++i)
        {
            GPrimitive ent = list.get(i);

            // Each entry gets a newly created ticket; parsed tickets are never matched against
            // existing ones.
            GTicketPrivate ticket = LibFactory.createTicket(false);
            TicketSerializer.parseTicket(ticket, ent);
            favorites.addElement(ticket);

            GPrimitive encodedData = ent.get(Helpers.staticString("preview"));
            if(encodedData != null)
            {
                // A preview that fails to decode leaves the ticket without an image context rather
                // than dropping the ticket.
                String previewStr = encodedData.getString(Helpers.staticString("data"));
                GDrawable preview = ImageCodec.decodeImage(previewStr);
                if(preview != null)
                {
                    ticket.associateContext(RpcConstants.KEY_FAVORITE_IMAGE, preview);
                }
            }
        }
    }
}
