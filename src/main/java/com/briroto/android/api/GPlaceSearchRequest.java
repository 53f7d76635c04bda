/*
 * Declares one search query. getContext returns an untyped Object that travels with the request
 * for its caller, next to the term and the search location.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * One place search: the term, the location near which to search and the caller's context.
 */
public interface GPlaceSearchRequest extends GCommon {
    public Object getContext();
    public GLatLng getLocation();
    public String getSearchTerm();
}
