/*
 * Declares a GEventSink that handles payload strings, either alone or as a message with an encoded
 * string, and runs sync or skipSync by int flags.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;

/**
 * Handles push notifications.
 */
public interface GNotificationCenter extends GEventSink
{
    void handle(String payload);
    void handle(String message, String encoded);
    void setActive(boolean active);
    void skipSync(int flags);
    void start(GBrirotoPrivate briroto);
    void stop();
    void sync(int flags);
}
