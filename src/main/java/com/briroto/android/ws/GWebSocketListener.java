/*
 * Callbacks a GWebSocket uses to report its lifecycle and incoming data: connected after an
 * accepted handshake, disconnected when the link drops, failed with a status code, and
 * messageReceived in text or binary form. The implementation calls them from posted tasks.
 */
package com.briroto.android.ws;

import com.briroto.android.core.GCommon;

public interface GWebSocketListener extends GCommon
{
    /**
     * Connection established
     * @param webSocket {@link GWebSocket}
     */
    void connected(GWebSocket webSocket);

    /**
     * Connection closed
     * @param webSocket {@link GWebSocket}
     */
    void disconnected(GWebSocket webSocket);

    /**
     * Socket error occurred
     * @param webSocket {@link GWebSocket}
     * @param status Status code
     */
    void failed(GWebSocket webSocket, int status);

    /**
     * Message received from server
     * @param webSocket {@link GWebSocket}
     * @param text Text message
     */
    void messageReceived(GWebSocket webSocket, String text);

    /**
     * Message received from server
     * @param webSocket {@link GWebSocket}
     * @param binary Binary message
     */
    void messageReceived(GWebSocket webSocket, byte[] binary);
}
