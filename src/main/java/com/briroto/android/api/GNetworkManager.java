/*
 * Declares a single network error flag on an event sink.
 */
package com.briroto.android.api;

/**
 * Public view of the network state.
 */
public interface GNetworkManager extends GEventSink {
    public boolean isNetworkError();
}
