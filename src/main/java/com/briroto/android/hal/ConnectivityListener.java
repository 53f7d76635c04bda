/*
 * start must run before broadcasts have any effect: it stores the context and the instance, takes
 * the current state as the baseline and registers for connectivity broadcasts; stop unregisters
 * and drops both references.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Watches network connectivity; when the device gets connected again, pending jobs are retried
 * and the server post runs at once.
 */
class ConnectivityListener extends BroadcastReceiver
{
    public void start(Context context, GBrirotoPrivate briroto)
    {
        _context = context;
        _briroto = briroto;
        // The baseline is read before registering, so the first broadcast acts only if the device
        // was offline at start.
        _connected = ConnectivityChecker.isConnected();
        _context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop()
    {
        // Guarded because unregisterReceiver throws for a receiver that is not registered, so
        // calling stop before start, or twice, does nothing.
        if (_context != null)
        {
            _context.unregisterReceiver(this);
            _context = null;
        }
        _briroto = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean connected = ConnectivityChecker.isConnected();
        // Only an offline-to-online transition acts; repeated connected broadcasts, and broadcasts
        // after stop or while the instance is not started, do nothing.
        if (connected && !_connected && (_briroto != null) && _briroto.isStarted())
        {
            _briroto.getJobQueue().retryAll(false);
            _briroto.getServerPost().doPost();
        }
        // Updated even when nothing ran, so a reconnect seen while the instance was not started is
        // not acted on later.
        _connected = connected;
    }

    private Context _context;
    private GBrirotoPrivate _briroto;
    private boolean _connected;
}
