package com.briroto.android.hal.gms.gms7.common;

/**
 * Receives the status code from a PendingResult callback.
 */
public interface GoogleApiClient$OnStatusCallbackListener {
    void onResult(int code);
}
