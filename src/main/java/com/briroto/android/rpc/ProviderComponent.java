/*
 * Runs the serving side of the RPC link for any number of connections, kept in a table keyed by
 * connection id. start registers a wrapped listener with briroto and its battery and network
 * managers, and stop disconnects every connection and removes that listener again. Incoming data
 * goes to each connection's protocol, and a message that cannot be handled drops the connection.
 * Briroto events are turned into ticket, sharing state and system health messages broadcast to all
 * connections, then forwarded to this component's own listeners.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.CommonSink;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GMemoryCache;

import java.util.Enumeration;

class ProviderComponent implements GRpcComponent
{
    private GMessageGateway gateway;
    private GBrirotoPrivate _briroto;
    private GArray<Object> params;
    /**
     * Filled by connected and emptied by disconnected; invoke without a connection argument
     * broadcasts to every entry.
     */
    private GHashtable<String, GConnection> connections = new GHashtable<String, GConnection>();
    private CommonSink commonSink = new CommonSink(Helpers.staticString("Provider"));

    public ProviderComponent()
    {
        // do nothing
    }

    public void start(GBriroto briroto)
    {
        // Guarding on _briroto makes a second start a no-op until stop clears it, so the listener
        // is not registered twice.
        if (_briroto == null) {
            _briroto = (GBrirotoPrivate)briroto;
            GEventListener listener = Helpers.wrapThis(this);
            _briroto.addListener(listener);
            _briroto.getBatteryManager().addListener(listener);
            _briroto.getNetworkManager().addListener(listener);
            // Handed to every handler for each incoming message, giving it the briroto instance
            // and the listener.
            params = RpcMessages.packParameters(_briroto, listener);
        }
    }

    public void stop()
    {
        // Stop before start, or a second stop, returns here because _briroto is null.
        if (null == _briroto) {
            return;
        }

        if (null != gateway) {
            // Copy all connections before disconnecting them
            int length = connections.size();
            // Iterating a copy keeps the loop valid even if disconnect calls back into
            // disconnected and removes entries from the table.
            GVector<GConnection> tempConnections = new GVector<GConnection>(length);
            Enumeration<String> keys = connections.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                tempConnections.addElement(connections.get(key));
            }

            // Disconnect each copied connection
            for (int ii = 0; ii < length; ++ii) {
                GConnection connection = tempConnections.elementAt(ii);
                gateway.disconnect(connection);
            }
        }

        // With params, _briroto and gateway cleared, dataReceived and eventsOccurred ignore
        // anything that arrives afterwards.
        params = null;
        GEventListener listener = Helpers.wrapThis(this);
        _briroto.getBatteryManager().removeListener(listener);
        _briroto.getNetworkManager().removeListener(listener);
        _briroto.removeListener(listener);
        _briroto = null;
        gateway = null;
    }

    public void attachGateway(GMessageGateway gateway)
    {
        this.gateway = gateway;
    }

    public void connected(GConnection connection)
    {
        // A second connection with the same id replaces the first in the table; each connection
        // gets its own fresh protocol with only the session methods.
        connections.put(connection.getId(), connection);
        connection.setProtocol(DefaultRpcProtocol.createDefault());
    }

    public void disconnected(GConnection connection)
    {
        connections.remove(connection.getId());
    }

    public void peerUnavailable()
    {
        // do nothing
    }

    @Override
    public GConnection getConnection(String connectionId)
    {
        return connections.get(connectionId);
    }

    public void dataReceived(GConnection connection, String data)
    {
        // If we're shutting down ignore any and all data
        if (null == _briroto || null == gateway) {
            return;
        }

        // If we failed to handle the message, disconnect!
        if (!connection.getProtocol().handle(gateway, connection, data, params)) {
            gateway.disconnect(connection);
        }
    }

    public void invoke(String method, GArray<Object> parameters)
    {
        if (gateway != null) {
            // Broadcasts to each connection in the table; with no connections nothing is sent, and
            // call drops an unknown method name separately for each connection.
            Enumeration<String> keys = connections.keys();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                GConnection connection = connections.get(key);
                connection.getProtocol().call(gateway, connection, method, parameters);
            }
        }
    }

    public void invoke(GConnection connection, String method, GArray<Object> parameters)
    {
        if (gateway != null) {
            connection.getProtocol().call(gateway, connection, method, parameters);
        }
    }

    @Override
    public GMemoryCache getObjectCache(GConnection connection)
    {
        // No cache is kept on this side, so null is returned for every connection.
        return null;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object info)
    {
        // Events arriving before start or after stop are dropped here and are not forwarded to
        // listeners either.
        if (null == _briroto || null == gateway) {
            return;
        }

        if (BrirotoEvents.LISTENER_PLATFORM == type) {
            // The two platform bits are tested separately, so a code with both set sends a ticket
            // invite and then a request invite, each broadcast to all connections.
            if (0 != (BrirotoEvents.PLATFORM_INVITE_TICKET & code)) {
                onTicketAdded((GUserTicket)info);
            }
            if (0 != (BrirotoEvents.PLATFORM_INVITE_REQUEST & code)) {
                onTicketRemoved((GUserTicket)info);
            }
        }

        // Sharing state is sent when either bit 0x2000 or bit 0x4000 is set in the code.
        if (65538 == type) {
            if (0 != (code & 0x6000)) {
                sendSharingState();
            }
        } else if (BrirotoEvents.LISTENER_NETWORK == type) {
            // Network failure and recovery both lead to the same system health broadcast, sent at
            // most once per event.
            if (0 != (code & BrirotoEvents.NETWORK_START_FAILING)) {
                sendSystemHealth();
            } else if (0 != (code & BrirotoEvents.NETWORK_RECOVERED)) {
                sendSystemHealth();
            }
        } else if (BrirotoEvents.LISTENER_BATTERY == type) {
            if (0 != (code & BrirotoEvents.BATTERY_STATE_CHANGED)) {
                sendSystemHealth();
            }
        }

        // Every event that passed the guard reaches this component's listeners, including those
        // already turned into broadcasts.
        commonSink.eventsOccurred(briroto, type, code, info);
    }

    private void onTicketAdded(GUserTicket ticket)
    {
        GArray<Object> params = RpcMessages.packParameters(_briroto, ticket);
        // Like the other senders below, packs briroto with the event data and broadcasts by method
        // name through invoke.
        String method = TicketInviteMethod.name();
        this.invoke(method, params);
    }

    private void onTicketRemoved(GUserTicket ticket)
    {
        GArray<Object> params = RpcMessages.packParameters(_briroto, ticket);
        String method = RequestInviteMethod.name();
        this.invoke(method, params);
    }

    private void sendSharingState()
    {
        GArray<Object> params = RpcMessages.packParameters(_briroto);
        String method = SharingStateMethod.name();
        this.invoke(method, params);
    }

    private void sendSystemHealth()
    {
        GArray<Object> params = RpcMessages.packParameters(_briroto);
        String method = SystemHealthResponse.name();
        this.invoke(method, params);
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
