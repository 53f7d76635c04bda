/*
 * Client-side websocket contract: open starts a connection and registers the listener, send writes
 * text or binary messages, and close ends the connection. Lifecycle events and incoming messages
 * are delivered through two GHandler instances, and UTF-8 checking of received text can be
 * switched on or off.
 */
package com.briroto.android.ws;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

public interface GWebSocket extends GCommon
{
    /**
     * Open websocket connection
     * @param url URL
     * @param listener {@link GWebSocketListener}
     */
    void open(String url, GWebSocketListener listener);

    /**
     * Close websocket connection
     */
    void close();

    /**
     * Send string message
     * @param message String message
     */
    void send(String message);

    /**
     * Send binary message
     * @param data Binary data
     */
    void send(byte[] data);

    /**
     * Set state handler
     * @param handler State handler
     */
    void setStateHandler(GHandler handler);

    /**
     * Set data handler
     * @param handler Data handler
     */
    void setDataHandler(GHandler handler);

    /**
     * Enable or disable UTF-8 validation
     * @param validate Validate UTF-8
     */
    void validateUtf8(boolean validate);
}
