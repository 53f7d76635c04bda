/*
 * Wraps a WebSocket from WebSocketFactory and reconnects it after a drop. scheduleRetry notifies
 * the listener and posts a ChannelRetryTimer on the handler after a back-off delay, and
 * performRetry builds a fresh socket. The state and data handlers and the UTF-8 setting are
 * remembered so each new socket receives them. close cancels any pending retry and releases the
 * socket and the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;
import com.briroto.android.ws.WebSocketFactory;

public class PersistentChannel
        implements GWebSocket
{

    public PersistentChannel(GHandler handler)
    {
        _handler = handler;
        // A single policy serves every retry of this channel, so getNextBackOffMillis sees the
        // whole sequence of retries.
        backOff = new ExponentialBackOffPolicy();
    }

    // GWebSocket API

    @Override
    public void open(String ws_uri, GWebSocketListener listener)
    {
        if (!opening)
        {
            opened = true;
            opening = true;
            // The URL and listener are kept because every reconnect and every disconnect notice
            // reuses them.
            url = ws_uri;
            this.listener = listener;
            connect();
        }
    }

    @Override
    public void close()
    {
        if (opened)
        {
            opened = false;
            if (null != socket)
            {
                socket.close();
                socket = null;
            }
            // Cancelling the pending timer keeps performRetry from opening a new socket after the
            // channel is closed.
            if (null != retryRunnable)
            {
                _handler.cancel(retryRunnable);
                retryRunnable = null;
            }
            listener = null;
        }
    }

    @Override
    public void send(String message)
    {
        // Messages sent while no socket exists, such as between a drop and the next retry, are
        // discarded without notice.
        if (null != socket)
        {
            socket.send(message);
        }
    }

    @Override
    public void send(byte[] payload)
    {
        if (null != socket)
        {
            socket.send(payload);
        }
    }

    @Override
    public void setStateHandler(GHandler stateHandler)
    {
        this.stateHandler = stateHandler;
        if (null != socket)
        {
            socket.setStateHandler(stateHandler);
        }
    }

    @Override
    public void setDataHandler(GHandler dataHandler)
    {
        this.dataHandler = dataHandler;
        if (null != socket)
        {
            socket.setDataHandler(dataHandler);
        }
    }

    @Override
    public void validateUtf8(boolean validate)
    {
        // Only stored here; it reaches a socket when connect creates the next one.
        utf8Validation = validate;
    }

    // Private

    private void connect()
    {
        // Each attempt gets a new socket, so the stored handlers and UTF-8 setting must be applied
        // again before opening.
        socket = WebSocketFactory.createWebSocket();
        socket.validateUtf8(utf8Validation);
        if (null != stateHandler)
        {
            socket.setStateHandler(stateHandler);
        }
        if (null != dataHandler)
        {
            socket.setDataHandler(dataHandler);
        }
        socket.open(url, new ChannelSocketListener(Helpers.wrapThis(this)));
    }

    protected void scheduleRetry()
    {
        // Clearing the socket first makes send a no-op until the retry reconnects.
        socket = null;
        listener.disconnected(Helpers.wrapThis(this));
        retryRunnable = new ChannelRetryTimer(Helpers.wrapThis(this));
        _handler.postDelayed(retryRunnable, backOff.getNextBackOffMillis());
    }

    public void performRetry()
    {
        // Cleared before connect, so a later close finds no timer to cancel.
        retryRunnable = null;
        connect();
    }

    private String url;
    private GWebSocket socket;
    private GHandler _handler;
    ChannelRetryTimer retryRunnable;
    ExponentialBackOffPolicy backOff;
    GWebSocketListener listener;
    private boolean opened = false;
    private boolean opening = false;
    protected boolean active = false;
    private boolean utf8Validation = false;
    private GHandler stateHandler;
    private GHandler dataHandler;
}
