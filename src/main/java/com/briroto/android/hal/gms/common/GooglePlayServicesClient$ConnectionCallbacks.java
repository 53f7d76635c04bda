package com.briroto.android.hal.gms.common;

import android.os.Bundle;

/**
 * Version-neutral callbacks that the gms proxies forward to.
 */
public interface GooglePlayServicesClient$ConnectionCallbacks
{
    public void onConnected(Bundle connectionHint);

    public void onDisconnected();

    public void onNetworkLost();
}
