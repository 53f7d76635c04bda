/*
 * Common contract for region monitors: attach to a listener, start or stop monitoring regions,
 * then stop.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GRegion;

/**
 * Common interface for geo fences
 */
interface ProximityMonitor extends GCommon {
    void attach(GBrirotoPrivate briroto, GProximityListener listener);
    void startMonitoring(GRegion region);
    void stopMonitoring(GRegion region);
    void stop();
}
