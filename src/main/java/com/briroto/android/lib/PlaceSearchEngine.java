package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlaceSearchRequest;
import com.briroto.android.api.GPlaceSearchResults;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

import java.util.Enumeration;

/**
 * Place search with one pending request, a small LRU cache of recent results by search term, and a
 * single-worker job queue.
 */
class PlaceSearchEngine implements GPlaceSearchEnginePrivate
{
    public PlaceSearchEngine()
    {
    }

    /**
     * @docnotrequired
     */
    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    /**
     * @docnotrequired
     */
    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    /**
     * @docnotrequired
     */
    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    /**
     * @docnotrequired
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int type, int internalCode, Object info)
    {
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, type, internalCode, info);
    }

    /**
     * @docnotrequired
     */
    @Override
    public boolean hasContext(long uniqueId)
    {
        return sink.hasContext(uniqueId);
    }

    /**
     * @docnotrequired
     */
    @Override
    public void associateContext(long uniqueId, Object context)
    {
        sink.associateContext(uniqueId, context);
    }

    /**
     * @docnotrequired
     */
    @Override
    public Object getContext(long uniqueId)
    {
        return sink.getContext(uniqueId);
    }

    /**
     * @docnotrequired
     */
    @Override
    public void clearContext(long uniqueId)
    {
        sink.clearContext(uniqueId);
    }

    /**
     * @docnotrequired
     */
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    /**
     * @docnotrequired
     */
    @Override
    public void deriveContext(GEventSink parent)
    {
        sink.deriveContext(parent);
    }

    /**
     * @docnotrequired
     */
    @Override
    public GPlaceSearchRequest search(String searchTerm, GLatLng location, Object context)
    {
        GPlaceSearchRequest request = null;
        // Returns null when not started, not provisioned or given blank text, and also when the
        // request repeats the pending search term.
        if ((_briroto != null) && _briroto.isStarted())
        {
            // Ensure the phone is provisioned.
            if (!Helpers.isEmpty(_briroto.getServerPost().getAccessToken()))
            {
                // Tidy up the search term.
                String normalizedSearchTerm = normalizeSearchTerm(searchTerm);
                if (null != normalizedSearchTerm)
                {
                    // If we already have a pending request, cancel it.
                    if (null != pendingRequest)
                    {
                        if (normalizedSearchTerm.equals(pendingRequest.getSearchTerm()))
                        {
                            // New request is exactly the same as the old request. Ignore the new request.
                            return request;
                        }
                        // Superseded jobs are not aborted; their completion is ignored because it
                        // no longer matches pendingRequest.
                        pendingRequest = null;
                    }

                    // Set up the new request for sending back to the user.
                    pendingRequest = new PlaceSearchRequestImpl(normalizedSearchTerm, location, context);

                    // If our cache has results, just deliver those instead of hitting the server.
                    GPlaceSearchResults results = findCachedResults(normalizedSearchTerm, location);
                    if (results != null)
                    {
                        PlaceSearchResultsImpl privateResults = new PlaceSearchResultsImpl(results.getResults(), pendingRequest);
                        // Cached results are delivered through the handler, so completion is
                        // asynchronous just like a server result and the caller gets the request
                        // first.
                        _briroto.getHandler().post(new SearchCompletionTask(Helpers.wrapThis(this), privateResults));
                    }
                    else
                    {
                        // Fetch the places from the server.
                        PlaceSearchJob getPlacesJob = new PlaceSearchJob(_briroto,
                                Helpers.wrapThis(this),
                                pendingRequest,
                                Platform.getLanguage());

                        // Queue the request.
                        _jobQueue.addJob(getPlacesJob);
                    }

                    // Hand back the pending request.
                    request = pendingRequest;
                }
            }
        }
        return request;
    }

    /**
     * @docnotrequired
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Initialize fields.
        _briroto = briroto;

        // Set up cache.
        placeCache = new LruMemoryCache(10, 16);

        // Set up job queue.
        _jobQueue = new JobQueueImpl(_briroto.getHandler());
        // One worker keeps server searches sequential.
        _jobQueue.start(1);
    }

    /**
     * @docnotrequired
     */
    @Override
    public void stop()
    {
        // stop() must come after start(); it throws if the queue was never created.
        _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
        sink.removeAllListeners();
        pendingRequest = null;
        placeCache = null;
        _jobQueue = null;
        _briroto = null;
    }

    /**
     * @docnotrequired
     */
    @Override
    public void completed(GPlaceSearchResults results)
    {
        // Ensure results are for our most recent request and show them to the client.
        if (results.getRequest() == pendingRequest)
        {
            pendingRequest = null;
            if (null != _briroto)
            {
                cacheResults(results);
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLACE_SEARCH, BrirotoEvents.PLACE_SEARCH_COMPLETED, results);
            }
        }
    }

    /**
     * @docnotrequired
     */
    @Override
    public void failed(GPlaceSearchRequest request)
    {
        // If fetching the results failed, clear the pending request.
        if (request == pendingRequest)
        {
            pendingRequest = null;
            if (null != _briroto)
            {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLACE_SEARCH, BrirotoEvents.PLACE_SEARCH_FAILED, request);
            }
        }
    }

    private GPlaceSearchResults findCachedResults(String searchTerm, GLatLng location)
    {
        GPlaceSearchResults pooledResults = null;
        // Lookup assumes start() ran; placeCache is null after stop().
        GPlaceSearchResults cachedResults = (GPlaceSearchResults)placeCache.extract(searchTerm);
        if (null != cachedResults)
        {
            // Check if last results were generated from a location that is close to current location and
            // therefore valid.  Current search term must match that of last results.
            GLatLng oldLocation = cachedResults.getRequest().getLocation();
            double distance = Location.distance(location.getLatitude(), location.getLongitude(),
                oldLocation.getLatitude(), oldLocation.getLongitude());
            pooledResults = cachedResults;
            // Cached results are reused only within 240 of the original search location, in the
            // units Location.distance returns; further away they are discarded and a fresh search
            // runs.
            if (distance > 240.0)
            {
                pooledResults = null;
            }
        }
        return pooledResults;
    }

    private void cacheResults(GPlaceSearchResults results)
    {
        // Clear the context of the private request if necessary.
        GPlaceSearchResults privateResults = results;
        GPlaceSearchRequest request = results.getRequest();
        // The caller's context is removed before caching so a later request does not receive it.
        if (null != request.getContext())
        {
            GPlaceSearchRequest privateRequest = new PlaceSearchRequestImpl(
                    request.getSearchTerm(),
                    request.getLocation(),
                    null);

            privateResults = new PlaceSearchResultsImpl(results.getResults(), privateRequest);
        }

        placeCache.cache(request.getSearchTerm(), privateResults);
    }

    private String normalizeSearchTerm(String searchTerm)
    {
        // Whitespace-only terms become null and are rejected, so "  " never starts a search.
        return (!Helpers.isEmpty(searchTerm)) ? ((0 != searchTerm.trim().length()) ? searchTerm.trim() : null) : null;
    }

    private GBrirotoPrivate _briroto;
    private GJobQueue _jobQueue = null;
    private GMemoryCache placeCache;
    private CommonSink sink = new CommonSink(Helpers.staticString("SearchEngine"));
    private GPlaceSearchRequest pendingRequest;

}
