/*
 * Closes a connection when a handler runs it after a delay, unless abort() ran first. The loader
 * argument is not kept.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GHttpConnection;

class ConnectionTimeoutTask implements Runnable
{
    public ConnectionTimeoutTask(HttpResourceLoader loader, GHttpConnection connection)
    {
        _httpConnection = connection;
        _aborted = false;
    }

    public void abort() {
        _aborted = true;
    }

    @Override
    public void run()
    {
        if (!_aborted) {
            _httpConnection.close();
        }
    }

    private GHttpConnection _httpConnection;
    private boolean _aborted;
}
