/*
 * Runnable that defers a failure report: when run, it calls the listener's failed callback with
 * the stored socket and the status code given at construction.
 */
package com.briroto.android.ws;

class FailedTask implements Runnable
{
    private GWebSocket webSocket;
    private GWebSocketListener listener;
    private int errorCode;

    public FailedTask(GWebSocket webSocket, GWebSocketListener listener, int errorCode)
    {
        super();

        this.webSocket = webSocket;
        this.listener = listener;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        this.listener.failed(this.webSocket, this.errorCode);
    }
}
