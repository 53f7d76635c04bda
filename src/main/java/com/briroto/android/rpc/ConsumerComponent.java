/*
 * Runs the client side of the RPC link over at most one connection at a time. The gateway is
 * attached first. When a connection comes up it gets a fresh default protocol and a session
 * request is sent. Incoming data goes to that protocol together with the params packed in start,
 * which carry this component so that handlers can raise events on it. Events, listeners and
 * context are all delegated to one CommonSink, and connection loss or an unavailable peer is
 * reported to listeners as connection events.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.CommonSink;
import com.briroto.android.lib.GMemoryCache;
import com.briroto.android.lib.LibFactory;

import java.util.Enumeration;

class ConsumerComponent implements GRpcComponent
{
    private GMessageGateway gateway;
    private GConnection connection;
    /**
     * Shared by every handler through getObjectCache, and flushed through its low-memory hook both
     * on stop and on disconnect.
     */
    private GMemoryCache objectCache = LibFactory.createMemoryCache(24, 32);
    private GArray<Object> params;
    private CommonSink commonSink = new CommonSink(Helpers.staticString("Consumer"));

    public ConsumerComponent()
    {
    }

    public void start(GBriroto briroto)
    {
        // Built once per start; until start runs, params is null and dataReceived hands null to
        // the handlers.
        params = RpcMessages.packParameters(Helpers.wrapThis(this));
    }

    public void stop()
    {
        objectCache.onLowMemory();
        params = null;
    }

    public void attachGateway(GMessageGateway gateway)
    {
        this.gateway = gateway;
    }

    public void connected(GConnection connection)
    {
        this.connection = connection;
        // Each new connection gets a fresh protocol holding only the session methods, so methods
        // added by an upgrade on an earlier connection do not carry over.
        this.connection.setProtocol(DefaultRpcProtocol.createDefault());
        // Goes out only if attachGateway ran earlier; otherwise invoke drops it.
        invoke(Helpers.staticString("session_request"), null);
    }

    public void disconnected(GConnection connection)
    {
        this.connection = null;
        objectCache.onLowMemory();
        eventsOccurred(null, RpcEvents.LISTENER_CONNECTION, RpcEvents.CONNECTION_INTERRUPTED, null);
    }

    public void peerUnavailable()
    {
        eventsOccurred(null, RpcEvents.LISTENER_CONNECTION, RpcEvents.PEER_UNAVAILABLE, null);
    }

    @Override
    public GConnection getConnection(String connectionId)
    {
        // The id is ignored: the single current connection, or null after a disconnect, is
        // returned for any id.
        return connection;
    }

    public void dataReceived(GConnection connection, String data)
    {
        if (gateway != null && this.connection != null) {
            connection.getProtocol().handle(gateway, this.connection, data, params);
        }
    }

    public void invoke(String method, GArray<Object> parameters)
    {
        if (gateway != null && connection != null) {
            connection.getProtocol().call(gateway, connection, method, parameters);
        }
    }

    public void invoke(GConnection connection, String method, GArray<Object> parameters)
    {
        // The connection argument is ignored; the call always goes to the stored connection, and
        // only if a gateway is attached.
        this.invoke(method, parameters);
    }

    @Override
    public GMemoryCache getObjectCache(GConnection connection)
    {
        return objectCache;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return commonSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return commonSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return commonSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object info)
    {
        commonSink.eventsOccurred(briroto, type, code, info);
    }

    @Override
    public boolean hasContext(long key)
    {
        return commonSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object value)
    {
        commonSink.associateContext(key, value);
    }

    @Override
    public Object getContext(long key)
    {
        return commonSink.getContext(key);
    }

    @Override
    public void clearContext(long key)
    {
        commonSink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return commonSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink source)
    {
        commonSink.deriveContext(source);
    }
}
