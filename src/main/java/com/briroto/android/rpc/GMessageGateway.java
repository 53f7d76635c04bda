package com.briroto.android.rpc;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The GMessageGateway interface defines a generic message sender
 */
public interface GMessageGateway extends GCommon {
    /**
     * Used to send data messages
     *
     * @param connection Connection on which to send data
     * @param data       Data message to send
     */
    void sendData(GConnection connection, GPrimitive data);

    /**
     * Used to send string messages
     *
     * @param connection Connection on which to send string
     * @param data       String message to send
     */
    void sendData(GConnection connection, String data);

    /**
     * Used to disconnect the specified connection
     *
     * @param connection Connection to disconnected
     */
    void disconnect(GConnection connection);
}
