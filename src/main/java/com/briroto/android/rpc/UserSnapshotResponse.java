/*
 * Sends and receives a user's snapshot image. call encodes the image at parameter 2 into a message
 * with the id of the user at parameter 1, an optional name and a snapshot object, and sends
 * nothing if encoding fails. handle does the reverse on the other side, building a new user that
 * carries the decoded image as context. It then raises a snapshot event on the consumer sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class UserSnapshotResponse implements GRpcMethod
{
    public UserSnapshotResponse()
    {
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("user_snapshot");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GUser user = (GUser)parameters.at(1);
        GImage image = (GImage)parameters.at(2);
        String name = user.getNickname();
        // encodeImage returns null for a null drawable or a failed compress, and the whole message
        // is then skipped.
        String contents = ImageCodec.encodeImage(image.getDrawable());
        if (contents != null) {
            GPrimitive message = RpcMessages.createMessage(getName());
            GPrimitive body = CoreFactory.createPrimitive(2);
            body.put(Helpers.staticString("id"), user.getId());
            // A null nickname leaves the "name" key out rather than writing null.
            if (name != null) {
                body.put(Helpers.staticString("name"), name);
            }
            GPrimitive snapshot = CoreFactory.createPrimitive(2);
            ImageCodec.putImageData(contents, snapshot);
            body.put(Helpers.staticString("snapshot"), snapshot);
            message.put(Helpers.staticString("body"), body);

            gateway.sendData(connection, message);
        }
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(parameters);

        GPrimitive body = message.get(Helpers.staticString("body"));
        // A missing body, id or snapshot, or data that does not decode, drops the message without
        // any event.
        if (body != null) {
            String id = body.getString(Helpers.staticString("id"));
            if (id != null) {
                String nickname = body.getString(Helpers.staticString("name"));
                GPrimitive avatarInfo = body.get(Helpers.staticString("snapshot"));
                if (avatarInfo != null) {
                    String data = avatarInfo.getString(Helpers.staticString("data"));
                    GDrawable drawable = ImageCodec.decodeImage(data);
                    if (drawable != null) {
                        // The user is a new object holding only id and nickname; the image travels
                        // as context under KEY_USER_SNAPSHOT_IMAGE, not as a user field.
                        GUserPrivate user = LibFactory.createUser();
                        user.setId(id);
                        user.setNicknameCore(nickname);
                        user.associateContext(RpcConstants.KEY_USER_SNAPSHOT_IMAGE, drawable);
                        sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_USER_SNAPSHOT, user);
                    }
                }
            }
        }
    }
}
