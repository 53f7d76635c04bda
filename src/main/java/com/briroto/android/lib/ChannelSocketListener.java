/*
 * Relays web socket events to the owning persistent channel by writing its fields directly. A
 * connection marks the channel active, resets its back-off and notifies the channel listener. A
 * disconnect marks it inactive and schedules a retry. Text and binary messages are forwarded to
 * the channel listener. Events are ignored while the channel has no listener.
 */
package com.briroto.android.lib;

import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;

/*package*/ class ChannelSocketListener implements GWebSocketListener
{
    public ChannelSocketListener(PersistentChannel persistentChannel)
    {
        channel = persistentChannel;
    }

    @Override
    public void connected(GWebSocket socket)
    {
        if(channel.listener == null)
            return;

        channel.active = true;
        channel.backOff.reset();
        channel.listener.connected(channel);
    }

    @Override
    public void disconnected(GWebSocket socket)
    {
        if((channel.listener == null) || (channel.retryRunnable != null))
        {
            return;
        }

        channel.active = false;
        channel.scheduleRetry();
    }

    @Override
    public void failed(GWebSocket socket, int code)
    {
        // A failure takes the same path as a disconnect, and the failure code is ignored.
        disconnected(socket);
    }

    @Override
    public void messageReceived(GWebSocket socket, String message)
    {
        if(channel.listener != null)
        {
            channel.listener.messageReceived(channel, message);
        }
    }

    @Override
    public void messageReceived(GWebSocket socket, byte[] data)
    {
        if(channel.listener != null)
        {
            channel.listener.messageReceived(channel, data);
        }
    }

    private PersistentChannel channel;
}
