/*
 * Sends a user's avatar image over an RPC connection and turns a received avatar message back into
 * a user object. call encodes the avatar drawable to text with ImageCodec and sends a message,
 * named by getName(), whose body holds the user ID and an avatar record. handle walks the same
 * body, id, avatar and data keys in reverse. It builds a fresh user carrying only the ID and the
 * decoded image and reports it to the event sink taken from the parameters.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

/* package */ class UserAvatarResponse implements GRpcMethod
{
    /**
     * call passes this name to RpcMessages.createMessage, so every message it sends carries it.
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("user_avatar");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull the user out of the array
        GUser user = (GUser)parameters.at(1);

        // Encode the drawable of the user's avatar
        String asciiData = ImageCodec.encodeImage(user.getAvatar().getDrawable());
        // If the avatar cannot be encoded nothing is sent, and the caller is not told.
        if (null == asciiData) {
            return;
        }

        // Build the RPC message
        GPrimitive body = RpcMessages.createMessage(getName());
        // The message takes the shape body → {id, avatar}, and handle looks the keys up in that
        // same nesting.
        GPrimitive gpMsg = CoreFactory.createPrimitive(2);
        gpMsg.put(Helpers.staticString("id"), user.getId());
        GPrimitive gpAvatar = CoreFactory.createPrimitive(2);
        // The encoded data is stored inside gpAvatar, which the handler reads back under the
        // "data" key.
        ImageCodec.putImageData(asciiData, gpAvatar);
        gpMsg.put(Helpers.staticString("avatar"), gpAvatar);
        body.put(Helpers.staticString("body"), gpMsg);

        // Send off the message
        gateway.sendData(connection, body);
    }

    /**
     * handle takes the event sink out of the parameters before any check, so it is fetched even
     * when the message is then dropped.
     */
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Pull the listener out of the array so we can fire it out event output
        GEventSink listener = RpcMessages.consumerUnpackSink(parameters);

        // Extract argument
        GPrimitive body = message.get(Helpers.staticString("body"));
        // Any missing piece (body, id, avatar or decodable data) drops the message without an
        // event or error response.
        if (null != body) {
            // Attempt to pull out the ID
            String id = body.getString(Helpers.staticString("id"));
            if (null != id) {
                // Extract the avatar
                GPrimitive gpAvatar = body.get(Helpers.staticString("avatar"));
                if (null != gpAvatar) {
                    // Convert the value into a drawable
                    GDrawable drawable = ImageCodec.decodeImage(gpAvatar.getString(Helpers.staticString("data")));
                    if (null != drawable) {
                        // Create the user, set the ID and avatar
                        GUserPrivate user = LibFactory.createUser();
                        user.setId(id);
                        GImagePrivate avatar = (GImagePrivate)user.getAvatar();
                        avatar.setDrawable(drawable);
                        avatar.setState(2);

                        // Fire update for the user
                        listener.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_USER_AVATAR, user);
                    }
                }
            }
        }
    }
}
