/*
 * Sends a call log, a list of invites taken from the second call argument, as a "call_log"
 * message, and on receipt rebuilds the invites and hands them to the consumer event sink. call
 * builds the body with putInvites, and handle reads it back with readInvites. Both defer each
 * record's fields to TicketSerializer's putInvite and parseInvite, so the two sides stay in step
 * only while those two agree on key names.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;

class CallLogMethod implements GRpcMethod
{
    @Override
    public String getName() {
        return Helpers.staticString("call_log");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> args) {
        // Get call log array
        GArray<GInvite> invites = (GArray<GInvite>)args.at(1);

        // Create message
        GPrimitive msg = RpcMessages.createMessage(getName());

        // Populate body
        GPrimitive body = CoreFactory.createPrimitive(1);
        // Records are appended to the body without keys, in the array's order, which is how
        // readInvites reads them back by index.
        CallLogMethod.putInvites(invites, body);
        msg.put(Helpers.staticString("body"), body);

        // Send message
        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> callbacks) {
        // Resolve sink
        GEventSink sink = RpcMessages.consumerUnpackSink(callbacks);

        // Parse invites
        GVector<GInvite> invites = new GVector<GInvite>();
        // A missing body leaves the vector empty, and the event still fires, with no invites.
        CallLogMethod.readInvites(invites, msg.get(Helpers.staticString("body")));

        // Fire off event
        sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_CALL_LOG, invites);
    }

    /**
     * Writes through putInvite without full info, so code, viewers, viewing and last_view are not
     * sent; an empty array leaves the body untouched.
     */
    public static void putInvites(GArray<GInvite> invites, GPrimitive body) {
        int count = invites.length();
        for (int i = 0; i < count; ++i) {
            GInvite invite = invites.at(i);
            GPrimitive record = CoreFactory.createPrimitive(2);
            TicketSerializer.putInvite(invite, record);
            body.put(record);
        }
    }

    public static void readInvites(GVector<GInvite> vector, GPrimitive value) {
        if (null != value) {
            int count = value.size();
            for (int i = 0; i < count; ++i) {
                GPrimitive field = value.get(i);
                // The invite starts with type 6 and no name or address. parseInvite's error string
                // is not checked, and it validates before setting any field, so a rejected record
                // is added with these starting values.
                GInvitePrivate new_invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
                TicketSerializer.parseInvite(new_invite, field);
                vector.addElement(new_invite);
            }
        }
    }
}
