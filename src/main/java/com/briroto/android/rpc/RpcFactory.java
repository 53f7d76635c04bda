/*
 * Creates connection, provider and consumer objects, each call returning a new instance typed by
 * its interface.
 */
package com.briroto.android.rpc;

public class RpcFactory {
    public static GConnection createConnection(String connectionId, long channelId) {
        return new ConnectionImpl(connectionId, channelId);
    }

    public static GRpcComponent createProvider() {
        return new ProviderComponent();
    }

    public static GRpcComponent createConsumer() {
        return new ConsumerComponent();
    }
}
