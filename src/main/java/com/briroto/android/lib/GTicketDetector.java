/*
 * Declares a GEventListener with start, stop and handoffCore on a GTicketPrivate.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;

/**
 * Detects the tickets to hand off.
 */
public interface GTicketDetector extends GEventListener
{
    void handoffCore(GTicketPrivate ticket);
    void start();
    void stop();
}
