package com.briroto.android.lib;

import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GApiStatusListener;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * One-shot check of API status. It runs a single job on its own single-thread queue and reports
 * once.
 */
class ApiStatusChecker implements GApiStatus
{
    ////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////

    public ApiStatusChecker(String baseUrl)
    {
        baseUrl = UrlParser.cleanupBaseUrl(baseUrl);
        this.baseUrl = baseUrl;
        _handler = HalFactory.createHandler();
    }

    @Override
    public boolean checkStatus(GApiStatusListener listener)
    {
        // check if we have a valid url to operate
        if (baseUrl != null && job == null && baseUrl != null) {
            // create a single threaded job queue
            _jobQueue = new JobQueueImpl(_handler);
            _jobQueue.start(1);
            _jobQueue.setActive(true);

            // create a new job and enqueue it
            job = new ApiStatusJob(Helpers.wrapThis(this), listener);
            _jobQueue.addJob(job);

            // we've started
            return true;
        }

        // previously started, or an invalid base url
        return false;
    }


    ////////////////////////////////////////////////////////////////////////
    // Internal Methods
    ////////////////////////////////////////////////////////////////////////

    final void onStatusResult(boolean succeeded, GApiStatusListener listener)
    {
        // A job reports once; a later report (its aborted retry) finds the job cleared.
        if (job == null) {
            return;
        }
        // Clearing the job allows the check to run again later.
        job = null;
        _jobQueue.stop(true);

        _jobQueue = null;

        if (listener != null) {
            listener.statusUpdated(succeeded);
        }
    }


    ////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////

    String baseUrl;

    private GHandler _handler;
    private GJobQueue _jobQueue;
    private GJob job;
}
