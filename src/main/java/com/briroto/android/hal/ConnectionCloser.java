/*
 * Runnable that calls close() on the given connection when run. HttpConnectionImpl submits it to a
 * worker pool so that the disconnect happens off the main thread.
 */
package com.briroto.android.hal;

// Closes an HttpConnectionImpl instance from a worker thread
// to prevent a network operation on the main thread
class ConnectionCloser implements Runnable
{

    // Private Data
    final HttpConnectionImpl connection;


    // Lifecycle
    ConnectionCloser(HttpConnectionImpl connection)
    {
        this.connection = connection;
    }


    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        connection.close();
    }
}
