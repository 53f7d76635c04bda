/*
 * Adds start, stop and a per-request success report, requestCompleted, to GNetworkManager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GNetworkManager;

/**
 * Library-side network manager.
 */
public interface GNetworkManagerPrivate extends GNetworkManager
{
    void requestCompleted(boolean success);
    void start(GBrirotoPrivate briroto);
    void stop();
}
