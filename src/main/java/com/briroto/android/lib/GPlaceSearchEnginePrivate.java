/*
 * Declares the library-side place search engine, a GEventSink: search takes a term, a GLatLng and
 * a caller context object and returns the request, which is later answered by completed with the
 * results or by failed with that request.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GPlaceSearchEngine;
import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GLatLng;

/**
 * Library-side place search engine.
 */
public interface GPlaceSearchEnginePrivate extends GPlaceSearchEngine, GEventSink
{
    void completed(GPlaceSearchResults results);
    void failed(GPlaceSearchRequest request);
    GPlaceSearchRequest search(String searchTerm, GLatLng location, Object context);
    void start(GBrirotoPrivate briroto);
    void stop();
}
