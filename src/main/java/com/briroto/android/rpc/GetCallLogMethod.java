/*
 * Implements "get_call_log". call sends a bare request. The provider's handle reads the phone's
 * recent call log and answers by calling CallLogMethod.call on the same connection, with the
 * provider and the call list.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GPhoneHistoryProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class GetCallLogMethod
    implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_call_log");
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

        GPhoneHistoryProvider phProvider = HalFactory.createPhoneHistoryProvider(provider.getContextHolder().getContext());
        // The lookback is in milliseconds: 24*60*60*1000 = 86,400,000, which is one day of
        // history.
        phProvider.setLookback(24*60*60*1000L);

        // Get calls list.
        GArray<GInvite> calls = phProvider.getCallLog();

        // Call to CallLogMethod to encode request
        final CallLogMethod callLogSender = new CallLogMethod();
        // The reply is sent within handle itself, on the connection the request arrived on, with
        // the provider and the calls packed in that order.
        callLogSender.call(gateway, connection, RpcMessages.packParameters(provider,calls));
    }
}
