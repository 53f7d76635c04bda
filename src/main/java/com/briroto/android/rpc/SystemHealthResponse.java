/*
 * Carries device health over the RPC gateway under the name system_health. On the sending side,
 * call reads the engine's network and battery managers and sends an arguments object holding two
 * status strings. On the receiving side, handle passes that arguments object unchanged to the
 * event sink taken from the parameters.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class SystemHealthResponse implements GRpcMethod
{
    public static String name()
    {
        return Helpers.staticString("system_health");
    }

    @Override
    public String getName()
    {
        // The same name labels outgoing messages through createMessage.
        return SystemHealthResponse.name();
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull the briroto out of the array
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GNetworkManager networkManager = briroto.getNetworkManager();
        GBatteryManager batteryManager = briroto.getBatteryManager();

        // Build the RPC message
        GPrimitive body = RpcMessages.createMessage(getName());
        // Type code 2 creates an object, so the keyed put calls below take effect.
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        // Network is reported as the string "failure" or "ok", not as a boolean.
        arguments.put(Helpers.staticString("network"), networkManager.isNetworkError() ? Helpers.staticString("failure") : Helpers.staticString("ok"));
        // A good battery level reports "ok" even when force is set; "force" appears only when the
        // level is not good, otherwise "low".
        arguments.put(Helpers.staticString("battery"), batteryManager.isBatteryLevelGood() ? Helpers.staticString("ok") : batteryManager.isBatteryForce() ? Helpers.staticString("force") : Helpers.staticString("low"));
        // The arguments are nested under their own key, which handle reads back with get.
        body.put(Helpers.staticString("arguments"), arguments);

        // Send off the message
        gateway.sendData(connection, body);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Get the event sink to notify if an event occurs while parsing
        GEventSink listener = RpcMessages.consumerUnpackSink(parameters);

        // Extract arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        // A message without an arguments member fires no event. The event carries no engine and
        // passes the arguments object as its extra.
        if (null != arguments) {
            // Fire event to listeners
            listener.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_SYSTEM_HEALTH, arguments);
        }
    }
}
