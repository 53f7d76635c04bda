/*
 * Pool task that writes one byte array to the transport's socket and flushes it. Any exception,
 * including a socket already set to null by stop, is reported as a disconnection.
 */
package com.briroto.android.hal;

import java.io.OutputStream;

class WriteTask implements Runnable {

    WriteTask(SocketTransport owner, byte[] data)
    {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            OutputStream out = owner.socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (Throwable ignored) {
            owner.onDisconnected();
        }
    }

    final SocketTransport owner;
    private byte[] data;
}
