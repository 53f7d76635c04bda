package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/* package */ class SessionInitMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        // Sent once negotiation succeeds; parameter 0 must be the brand string and is the only
        // argument carried.
        return Helpers.staticString("session_init");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull the arguments out of the array and build argument objects
        String brand = (String)parameters.at(0);

        // Build the RPC message
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("brand"), brand);
        message.put(Helpers.staticString("arguments"), arguments);

        // Send off the message
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Extract arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null != arguments) {
            // Pull out the brand
            String brand = arguments.getString(Helpers.staticString("brand"));
            // A missing brand keeps the connection's previous brand; it is never cleared here.
            // SendTicketMethod later uses this brand to rebrand invites.
            if (null != brand) {
                // We have a brand, store it as the new brand
                connection.setBrand(brand);
            }
        }
    }
}
