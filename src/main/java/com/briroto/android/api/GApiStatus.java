package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * GApiStatus provides an interface to the API status service to get current API status.
 */
public interface GApiStatus extends GCommon {

    /**
     * Checks the API status. The return value indicates whether status request could be initiated - this
     * means that the caller should wait for the result via the passed listener. The return value does not
     * indicate whether the API is enabled.
     * @param listener the listener to receive the status update
     * @return whether a request was started to process. If this method returns {@code false} then the specified
     * listener will never be called. 
     */
    public boolean checkStatus(GApiStatusListener listener);
} /* end interface GApiStatus */
