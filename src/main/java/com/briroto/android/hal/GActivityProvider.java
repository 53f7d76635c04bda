/*
 * Recognition source: isSupported tells whether updates are available, and a listener is
 * registered with an interval in milliseconds and later removed.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Source of activity recognition updates.
 */
public interface GActivityProvider extends GCommon
{
    public boolean isSupported();
    public void registerUpdates(GActivityListener listener, long intervalInMilliseconds);
    public void removeUpdates(GActivityListener listener);
}
