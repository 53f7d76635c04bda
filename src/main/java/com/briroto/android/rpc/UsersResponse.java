/*
 * Sends the user list to the peer and turns a received list into a consumer event. call takes
 * standalone or all users from briroto's user manager and serializes them into the body, with
 * avatars if asked. handle reads them back and raises CONSUMER_MESSAGE_USERS with the list.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class UsersResponse implements GRpcMethod
{
    public UsersResponse()
    {
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("users_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        String type = ((GPrimitive)parameters.at(1)).getString();
        boolean avatars = ((GPrimitive)parameters.at(2)).getBool();

        // Only the exact string "standalone" selects standalone users; any other type value,
        // including one in a different case, sends all users.
        GArray<GUser> users = (type.equals("standalone")) ? briroto.getUserManager().getStandaloneUsers() : briroto.getUserManager().getUsers();

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        UserSerializer.putUsers(users, body, avatars);
        message.put(Helpers.staticString("body"), body);
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(parameters);

        GVector<GUser> users = new GVector<GUser>();
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (body != null) {
            // No event is raised when the body is missing; a present body raises the event with
            // whatever readUsers added, possibly nothing.
            UserSerializer.readUsers(users, body);
            sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_USERS, users);
        }
    }
}
