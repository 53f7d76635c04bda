/*
 * Runnable that carries one decoded text message and, when run, passes the socket and that string
 * to the listener's text messageReceived callback.
 */
package com.briroto.android.ws;

class TextMessageTask implements Runnable
{
    private GWebSocket webSocket;
    private GWebSocketListener listener;
    private String message;

    public TextMessageTask(GWebSocket webSocket, GWebSocketListener listener, String message)
    {
        super();

        this.webSocket = webSocket;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run()
    {
        this.listener.messageReceived(this.webSocket, this.message);
    }
}
