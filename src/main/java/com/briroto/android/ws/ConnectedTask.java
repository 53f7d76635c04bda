/*
 * Runnable posted once the server's handshake reply is accepted; running it calls the listener's
 * connected callback with the stored socket.
 */
package com.briroto.android.ws;

class ConnectedTask implements Runnable
{
    private GWebSocket webSocket;
    private GWebSocketListener listener;

    public ConnectedTask(GWebSocket webSocket, GWebSocketListener listener)
    {
        super();

        this.webSocket = webSocket;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.connected(this.webSocket);
    }
}
