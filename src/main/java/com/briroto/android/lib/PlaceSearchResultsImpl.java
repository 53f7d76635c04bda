/*
 * Pairs the results of a finished place search with the request that produced them, so a receiver
 * can match results to its query and context. PlaceSearchJob builds one only on success, and its
 * array may be empty.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GArray;

class PlaceSearchResultsImpl implements GPlaceSearchResults
{
    public PlaceSearchResultsImpl(GArray<GPlaceSearchResult> results, GPlaceSearchRequest request)
    {
        _results = results;
        _request = request;
    }

    @Override
    public GArray<GPlaceSearchResult> getResults()
    {
        return _results;
    }

    @Override
    public GPlaceSearchRequest getRequest()
    {
        return _request;
    }

    private GArray<GPlaceSearchResult> _results;
    private GPlaceSearchRequest _request;
}
