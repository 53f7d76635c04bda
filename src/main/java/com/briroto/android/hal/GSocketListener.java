/*
 * Declares connection events and received data; each callback names its socket, so one listener
 * can serve several.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Receives the events of a GSocket.
 */
public interface GSocketListener extends GCommon
{
    public void connected(GSocket socket);
    public void disconnected(GSocket socket);
    public void failed(GSocket socket);
    public void messageReceived(GSocket socket, byte[] data, int size);
}
