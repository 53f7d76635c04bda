/*
 * Runnable that passes stored results to the engine's completed() method when it runs;
 * PlaceSearchEngine posts it to its handler to deliver cached results.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlaceSearchResults;

class SearchCompletionTask implements Runnable
{

    public SearchCompletionTask(GPlaceSearchEnginePrivate engine, GPlaceSearchResults results)
    {
        this.engine = engine;
        this.results = results;
    }

    /**
     * @docnotrequired
     */
    @Override
    public void run()
    {
        engine.completed(results);
    }

    private GPlaceSearchEnginePrivate engine;
    private GPlaceSearchResults results;

}
