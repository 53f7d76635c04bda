/*
 * Declares a GEventSink with a start that takes the library object, and a stop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Dispatches messages of the server to the library.
 */
public interface GMessageCenter extends GEventSink
{
    void start(GBrirotoPrivate briroto);
    void stop();
}
