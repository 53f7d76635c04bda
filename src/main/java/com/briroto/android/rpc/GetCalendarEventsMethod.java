/*
 * Implements "get_calendar_events". call sends a message with no arguments. handle, on the
 * provider side, does not reply directly; it passes the gateway, connection and provider to
 * CalendarEventListener.start, which produces the answer on that connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class GetCalendarEventsMethod
    implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_calendar_events");
    }

    @Override
    public void call( GMessageGateway gateway, GConnection connection, GArray<Object> parameters )
    {
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    @Override
    public void handle( GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context )
    {
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(context);

        // Call to CalendarEventListener to encode request
        CalendarEventListener.start(gateway, connection, provider);
    }
}
