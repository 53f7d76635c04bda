package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/* package */ class SocialTokensListMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("social_tokens_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Build the RPC message
        GPrimitive body = RpcMessages.createMessage(getName());

        // Build up the body array with all the social tokens
        GPrimitive tokensArray = CoreFactory.createPrimitive(1);
        // Parameter 1 is an array of vectors, each holding [type string, signed-in bool, account
        // name string] in that order.
        GArray<GVector<GPrimitive>> tokens = (GArray<GVector<GPrimitive>>)parameters.at(1);
        int tokenCount = tokens.length();
        GVector<GPrimitive> token;

        // Iterate thru tokens and build token
        for (int i = 0; i < tokenCount; ++i) {
            // Grab token, pull out descriptives, then add to array
            token = tokens.at(i);
            addSocialToken(tokensArray,
                           token.at(0).getString(),
                           token.at(1).getBool(),
                           token.at(2).getString());
        }

        // Put tokens array in the message body
        body.put(Helpers.staticString("body"), tokensArray);

        // Send off the message
        gateway.sendData(connection, body);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Pull the sink out of the array
        GEventSink sink = RpcMessages.consumerUnpackSink(parameters);

        // Extract body argument
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null != body) {
            // Fire event to listener
            sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_SOCIAL_TOKENS, body);
        }
    }

    /**
     * Each token is appended to socialTokensParam without a key, so the result is an ordered list
     * with one entry per token.
     */
    public static void addSocialToken(GPrimitive socialTokensParam, String type, boolean signedIn, String accountName)
    {
        GPrimitive socialToken = CoreFactory.createPrimitive(2);
        socialToken.put(Helpers.staticString("type"), type);
        socialToken.put(Helpers.staticString("signed_in"), signedIn);
        // A null account name leaves the key out rather than writing an empty value.
        if (null != accountName) {
            socialToken.put(Helpers.staticString("account_name"), accountName);
        }
        socialTokensParam.put(socialToken);
    }
}
