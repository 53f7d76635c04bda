package com.briroto.android.rpc;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class SetBatteryForceMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        // The request carries no arguments and the handler reads none; its only effect is to set
        // the battery force flag on the provider.
        return Helpers.staticString("set_battery_force");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Build the RPC message
        GPrimitive body = RpcMessages.createMessage(getName());

        // Send off the message
        gateway.sendData(connection, body);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Pull briroto out of the array so we can get to the battery manager
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        // Get battery manager from briroto
        GBatteryManager manager = briroto.getBatteryManager();

        // Request battery event force
        manager.setBatteryForce();
    }
}
