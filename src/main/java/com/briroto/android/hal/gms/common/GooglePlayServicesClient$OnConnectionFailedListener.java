package com.briroto.android.hal.gms.common;

/**
 * Version-neutral failure listener that the gms proxies forward to.
 */
public interface GooglePlayServicesClient$OnConnectionFailedListener
{
    public void onConnectionFailed(ConnectionResult result);
}
