package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * GApiStatusListener handles API status query results.
 */
public interface GApiStatusListener extends GCommon {
    /**
     * The statusUpdated() method is called when the status check is finished.
     * @param enabled indicates whether the check was successful and the API is enabled
     */
    public void statusUpdated(boolean enabled);
} /* end interface GApiStatusListener */
