/*
 * Pairs a search request with its result list, so a caller with several searches running can tell
 * which query a list answers.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The places found for a place search request.
 */
public interface GPlaceSearchResults extends GCommon {
    public GPlaceSearchRequest getRequest();
    public GArray<GPlaceSearchResult> getResults();
}
