/*
 * Entry point that creates the package-private WebSocketImpl behind the GWebSocket interface and
 * reports a fixed client version number.
 */
package com.briroto.android.ws;

public class WebSocketFactory
{
    /**
     * WebSocket version
     */
    private static final int WS_VERSION = 2;

    /**
     * Create new WebSocket instance
     * @return {@link GWebSocket}
     */
    public static GWebSocket createWebSocket() {
        return new WebSocketImpl();
    }

    /**
     * Get WebSocket client version
     * @return Version
     */
    public static int getVersion()
    {
        return WS_VERSION;
    }
}
