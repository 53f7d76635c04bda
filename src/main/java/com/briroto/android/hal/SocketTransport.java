/*
 * Asynchronous socket client. open runs once, checks connectivity and the port, then queues a
 * ConnectTask on the shared thread pool, which builds a plain or TLS socket and starts reading.
 * write and close only queue a WriteTask or StopTask on that pool while connected, so callers do
 * not wait on socket I/O. Failure and disconnection both notify the listener and lead to a
 * StopTask that closes the socket. A volatile disconnectNotified flag guards the disconnect
 * callback against repeats.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

class SocketTransport implements GSocket {

    /**
     * These are package-visible because the pool tasks read and set them directly.
     */
    BrirotoThreadPool threadPool;
    Socket socket;
    boolean connected;

    /**
     * Size of the buffer that ReadTask fills, which bounds each chunk passed to messageReceived.
     */
    static public final int BUFFER_SIZE = 65535;

    public SocketTransport() {
        this.opened = false;
        this.connected = false;
    }

    @Override
    public void open(String host, String port, boolean secure, GSocketListener listener) {
        if (!opened) {
            // Set before any check, so any second open is ignored even after a failure; each
            // instance connects at most once.
            opened = true;
            // A null listener starts nothing, and opened still stays true.
            if (listener != null)
            {
                this.listener = listener;
                this.host = host;
                this.secure = secure;
                // Fail right away when there is no connectivity.
                if (!ConnectivityChecker.isConnected()) {
                    Debug.log(Debug.INFO, "[BrirotoSocket.open] Not connected");
                    onFailed();
                } else {
                    try {
                        // For example, "443" becomes 443, while "abc" throws, which reports
                        // failure and stops before any connect.
                        this.port = Integer.valueOf(port);
                    } catch (Throwable ignored) {
                        onFailed();
                        return;
                    }
                    start();
                }
            }
        }
    }

    @Override
    public void close() {
        try
        {
            if (connected) {
                // Before the connection completes, close does nothing; the socket is closed on the
                // pool by StopTask.
                scheduleStop();
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    @Override
    public void write(byte[] data) {
        try
        {
            if (connected) {
                threadPool.submit(new WriteTask(this, data));
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    private void start() {
        try
        {
            this.threadPool = BrirotoThreadPool.instance();
            threadPool.submit(new ConnectTask(this));
        }
        catch (Throwable ignored)
        {
            onFailed();
        }
    }

    private void scheduleStop() {
        try
        {
            // threadPool is null until start runs, so a failure reported before then schedules no
            // stop.
            if (null != threadPool)
            {
                threadPool.submit(new StopTask(this));
            }
        }
        catch (Throwable ignored)
        {
        }
    }

    final void stop() {
        // connected is cleared first, so write and close calls made during teardown stop queueing
        // tasks.
        connected = false;
        try
        {
            if (null != socket) {
                socket.close();
            }
        }
        catch (Throwable ignored)
        {
        }
        socket = null;
    }

    final Socket createSocket() {
        Socket socket = null;

        // A factory left null by a failed static setup gives a null socket, which ConnectTask
        // reports as a failure.
        SocketFactory factory = secure ? sslSocketFactory : defaultSocketFactory;
        if (null != factory)
        {
            try {
                Socket created = factory.createSocket(host, port);
                // For TLS, the handshake is forced and the host checked before the socket is
                // handed out; a socket that fails the check is closed and null is returned.
                if (secure && !verifyHost((SSLSocket) created)) {
                    created.close();
                } else {
                    socket = created;
                }
            } catch (Throwable ignored) {
            }
        }

        return socket;
    }

    private boolean verifyHost(SSLSocket sslSocket) {
        try {
            sslSocket.startHandshake();
            // Matches the host given to open against the certificate in the negotiated session;
            // any exception counts as a mismatch.
            return new BrowserCompatHostnameVerifier().verify(host, sslSocket.getSession());
        } catch (Throwable ignored) {
            return false;
        }
    }

    final void onFailed() {
        try
        {
            listener.failed(this);
        }
        catch (Throwable ignored)
        {
        }
        scheduleStop();
    }

    final void onDisconnected() {
        // The flag is set before the callback, so the close call that follows cannot cause a
        // second notification.
        if (false == disconnectNotified) {
            disconnectNotified = true;
            try {
                listener.disconnected(this);
            } catch (Throwable ignored) {
            }
            close();
        }
    }

    private boolean opened;
    private volatile boolean disconnectNotified;
    private String host;
    private int port;
    private boolean secure;
    GSocketListener listener;

    private static SocketFactory defaultSocketFactory;
    private static SocketFactory sslSocketFactory;

    static {
        try {
            // Passing null to init uses the platform's default key managers, trust managers and
            // random source.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);
            sslSocketFactory = ctx.getSocketFactory();
        } catch (Throwable ignored) {
        }

        try
        {
            defaultSocketFactory = SocketFactory.getDefault();
        }
        catch (Throwable ignored)
        {
        }
    }
}
