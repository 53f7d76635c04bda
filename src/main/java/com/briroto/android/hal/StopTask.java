/*
 * Pool task that calls the transport's stop, which clears connected and closes the socket.
 */
package com.briroto.android.hal;

class StopTask implements Runnable {

    StopTask(SocketTransport owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stop();
    }

    final SocketTransport owner;
}
