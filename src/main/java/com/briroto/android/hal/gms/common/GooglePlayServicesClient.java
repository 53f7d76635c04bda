/*
 * Declares the callback interfaces that app code implements for connection events and failures;
 * gms6 proxies forward library callbacks to them.
 */
package com.briroto.android.hal.gms.common;

import android.os.Bundle;

public class GooglePlayServicesClient
{
    public interface ConnectionCallbacks
    {
        public void onConnected(Bundle connectionHint);

        public void onDisconnected();

        public void onNetworkLost();
    }

    public interface OnConnectionFailedListener
    {
        public void onConnectionFailed(ConnectionResult result);
    }
}
