/*
 * Runnable that carries one complete binary message and, when run, hands the socket and the
 * received bytes to the listener's binary messageReceived callback.
 */
package com.briroto.android.ws;

class BinaryMessageTask implements Runnable
{
    private GWebSocket webSocket;
    private GWebSocketListener listener;
    private byte[] data;

    public BinaryMessageTask(GWebSocket webSocket, GWebSocketListener listener, byte[] data)
    {
        super();

        this.webSocket = webSocket;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run()
    {
        this.listener.messageReceived(this.webSocket, this.data);
    }
}
