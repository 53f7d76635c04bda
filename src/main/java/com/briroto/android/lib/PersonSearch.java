/*
 * Runs a person search as a background job and keeps its latest results for callers. search()
 * hands the candidate list, search text and contact-type mask to a new PersonSearchJob on the
 * shared job queue. When that job completes, it calls back into setPeopleFound() and then
 * eventsOccurred() on this object, which replaces the result vector and notifies listeners.
 * Listener registration, event delivery and per-id contexts are all delegated to a single
 * CommonSink.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class PersonSearch implements GPersonListPrivate
{
    public PersonSearch(GBrirotoPrivate briroto, GJobQueue jobQueue, String searchText, int type)
    {
        _briroto = briroto;
        _jobQueue = jobQueue;
        this.searchText = searchText;
        contactTypes = type;

        // A fresh vector rather than null, so getPeople() can be called before any search has
        // completed.
        peopleFound = new GVector<GPerson>();
        percentage = 0;
        // Every listener and context call below is forwarded to this sink, which is tagged
        // "PersonList".
        sink = new CommonSink(Helpers.staticString("PersonList"));
    }

    /**
     * @docnotrequired
     */
    @Override
    public GArray<GPerson> getPeople()
    {
        return peopleFound;
    }

    /**
     * @docnotrequired
     */
    @Override
    public int getPercentage()
    {
        return percentage;
    }

    /**
     * @docnotrequired
     */
    @Override
    public void search(GVector<GPerson> candidates)
    {
        // Only the newest job should report results, so any earlier job is aborted before it is
        // replaced; its loop checks the abort flag before each person.
        if (searchJob != null)
        {
            searchJob.abort();
        }

        sourcePeople = candidates;
        // The job is given the wrapped list, which is how its onComplete() reaches
        // setPeopleFound() and eventsOccurred() here.
        searchJob = new PersonSearchJob(_briroto, Helpers.wrapThis(this), sourcePeople, searchText, contactTypes);
        _jobQueue.addJob(searchJob);
    }

    /**
     * @docnotrequired
     */
    @Override
    public void abort()
    {
        if (searchJob != null)
        {
            searchJob.abort();
            // Clearing the reference makes a second abort() do nothing; a later search() then has
            // nothing to abort.
            searchJob = null;
        }
    }

    /**
     * @docnotrequired
     */
    @Override
    public void setPeopleFound(GVector<GPerson> people, int percent)
    {
        // The results are replaced, not merged. PersonSearchJob passes its own results vector and
        // MAX_RESULTS as the percent, so after one completed search getPercentage() returns 100.
        peopleFound = people;
        percentage = percent;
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
        // The wrapped self is passed as the event source, so listeners see this list rather than
        // the sink.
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

    private CommonSink              sink;
    private int                     percentage;
    private int                     contactTypes;
    private String                  searchText;
    private GVector<GPerson>        sourcePeople;
    private GVector<GPerson>        peopleFound;
    /**
     * Null until the first search() and again after abort(); after a job completes, it still
     * points at that job.
     */
    private GJob                    searchJob;
    private GJobQueue               _jobQueue;
    private GBrirotoPrivate         _briroto;
}
