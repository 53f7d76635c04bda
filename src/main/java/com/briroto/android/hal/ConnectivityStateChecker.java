/*
 * Reports connectivity through equals, ignoring the argument: true when an active network is
 * connected or connecting, false when none exists. The manager sits in a static field, so every
 * instance uses the one stored by the latest construction.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityStateChecker
{
    private static ConnectivityManager m_connectivityMgr = null;

    public ConnectivityStateChecker(Context ctx)
    {
        m_connectivityMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean equals(Object o)
    {
        NetworkInfo activeNetwork = m_connectivityMgr.getActiveNetworkInfo();
        boolean isConnected = (null != activeNetwork && activeNetwork.isConnectedOrConnecting());
        return isConnected;
    }
}
