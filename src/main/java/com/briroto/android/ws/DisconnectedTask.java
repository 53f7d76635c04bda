/*
 * Runnable posted when the underlying socket reports it closed; running it calls the listener's
 * disconnected callback with the stored socket.
 */
package com.briroto.android.ws;

class DisconnectedTask implements Runnable
{
    private GWebSocket webSocket;
    private GWebSocketListener listener;

    public DisconnectedTask(GWebSocket webSocket, GWebSocketListener listener)
    {
        super();

        this.webSocket = webSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.disconnected(this.webSocket);
    }
}
