/*
 * Pool task that opens the transport's socket; on success it marks the transport connected, tells
 * the listener and queues reading, and on a null socket or any exception it reports failure.
 */
package com.briroto.android.hal;

class ConnectTask implements Runnable {

    ConnectTask(SocketTransport owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try
        {

            owner.socket = owner.createSocket();
            if (null == owner.socket) {
                owner.onFailed();
            } else {
                owner.connected = true;
                owner.listener.connected(owner);
                // ReadTask is queued only after connected is set, because ReadTask checks that
                // flag first.
                owner.threadPool.submit(new ReadTask(owner));
            }

        } catch (Throwable ignored) {
            owner.onFailed();
        }

    }

    final SocketTransport owner;
}
