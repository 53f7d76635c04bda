/*
 * Pool task that reads the connected socket into one reusable buffer and passes each chunk, with
 * its length, to the listener. It stops at end of stream or on error and then reports
 * disconnection. Because the buffer is reused, the listener must use or copy the bytes before
 * returning.
 */
package com.briroto.android.hal;

import java.io.InputStream;

class ReadTask implements Runnable {

    ReadTask(SocketTransport owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        InputStream in = null;

        try
        {
            byte[] buffer = new byte[SocketTransport.BUFFER_SIZE];
            if (owner.connected && null != owner.socket)
            {

                in = owner.socket.getInputStream();
                while (-1 != in.available()) {
                    int length = in.read(buffer);
                    if (-1 != length) {
                        owner.listener.messageReceived(owner, buffer, length);
                    } else {
                        break;
                    }
                }

                // End of stream, a transport that is not connected and an exception all lead to
                // onDisconnected, which guards against a repeated callback.
                owner.onDisconnected();

            } else {
                owner.onDisconnected();
            }
        }
        catch (Throwable ignored)
        {
            owner.onDisconnected();
        }

        if (null != in)
        {
            try
            {
                in.close();
            }
            catch (Throwable ignored)
            {
            }
        }
    }

    final SocketTransport owner;
}
