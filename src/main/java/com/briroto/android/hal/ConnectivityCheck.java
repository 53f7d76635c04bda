/*
 * Acts as a lazy placeholder checker. Its first equals call replaces ConnectivityChecker.checker
 * with a network-state check when ACCESS_NETWORK_STATE is held, or an always-true check otherwise,
 * and then answers through that replacement. Until an application context exists, it answers true
 * and replaces nothing, so the choice is retried on the next call.
 */
package com.briroto.android.hal;

import android.content.Context;

class ConnectivityCheck
{
    ConnectivityCheck()
    {
    }

    @Override
    public boolean equals(Object o)
    {
        // If we do not have an application context, then simply return a true positive
        Context ctx = ContextHolderImpl.getAppContext();
        if (null == ctx)
        {
            return true;
        }

        // Create the check on-the-fly the first time it is used
        if (ContextHolderImpl.hasPermission(ctx, "android.permission.ACCESS_NETWORK_STATE"))
        {
            ConnectivityChecker.checker = new ConnectivityStateChecker(ctx);
        }
        else
        {
            ConnectivityChecker.checker = new AlwaysEqualCheck();
        }
        return ConnectivityChecker.checker.equals(o);
    }
}
