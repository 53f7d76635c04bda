/*
 * Sends a request to dismiss a notification as a "dismiss_notification" message carrying the
 * invite's kind and code. On receipt the arguments are passed to the consumer sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DismissNotificationMethod implements GRpcMethod
{
    @Override
    public String getName() {
        return Helpers.staticString("dismiss_notification");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> args) {
        // Get invite type and code
        int invite_type = (int)(((GPrimitive)args.at(1)).getLong());
        String code = (String)args.at(2);
        String type_str;
        // Only types 1 and 2 have a wire name, "ticket_invite" and "request_invite"; any other
        // type returns before a message is built, so nothing is sent.
        if (1 == invite_type) {
            type_str = Helpers.staticString("ticket_invite");
        }
        else if (2 == invite_type) {
            type_str = Helpers.staticString("request_invite");
        }
        else {
            return;
        }

        // Create message
        GPrimitive msg = RpcMessages.createMessage(getName());

        // Populate arguments
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        // The receiver finds these as arguments.type and arguments.code.
        arguments.put(Helpers.staticString("type"), type_str);
        arguments.put(Helpers.staticString("code"), code);
        msg.put(Helpers.staticString("arguments"), arguments);

        // Send message
        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> callbacks) {
        // Resolve sink
        GEventSink sink = RpcMessages.consumerUnpackSink(callbacks);

        // Get arguments
        GPrimitive arguments = msg.get(Helpers.staticString("arguments"));
        // A message without arguments is ignored. Otherwise the arguments primitive is passed on
        // as received, with type and code unchecked.
        if (null != arguments) {
            sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_DISMISS_NOTIFICATION, arguments);
        }
    }
}
