/*
 * Supplies a base GJob whose lifecycle hooks do nothing, so subclasses override only the steps
 * they need. JobQueueImpl.pop calls onSchedule, which stores the queue and handler and clears the
 * abort flag. JobCompletion ends the cycle with onDetach, which drops both references.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

class CacheJob implements GJob
{
    //constructor
    public CacheJob()
    {
        _jobQueue = null;
        _aborted = false;
    }

    //GJob
    public void onSchedule(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _handler = handler;
        // Clearing the flag here means each pop starts the job unaborted, including a requeued
        // one.
        _aborted = false;
    }

    public void onRetry()
    {
    }

    public void onProcess()
    {
    }

    public void onAbort()
    {
    }

    public void onComplete()
    {
    }

    public void onDetach()
    {
        // Runs last, after onComplete or onAbort, so the job holds no queue or handler between
        // runs.
        _jobQueue = null;
        _handler = null;
    }

    public boolean useHandler()
    {
        // With false, JobWorker runs JobCompletion inline on the worker thread instead of posting
        // it to the handler.
        return false;
    }

    public void reset()
    {
    }

    public boolean isAborted()
    {
        return _aborted;
    }

    public void abort()
    {
        // Sets only the flag. JobWorker then skips onProcess, and JobCompletion and requeue pick
        // onAbort instead of onComplete or addJob.
        _aborted = true;
    }

    //protected members
    protected GJobQueue _jobQueue;
    protected GHandler _handler;
    protected boolean _aborted;
}
