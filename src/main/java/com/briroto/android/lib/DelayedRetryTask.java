package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * When its delay expires it hands itself back to the queue, which drops it from retryQueue and
 * requeues its job.
 */
class DelayedRetryTask extends RetryTicket
{
    //constructor
    public DelayedRetryTask(GJobQueue jobQueue, GJob job)
    {
        _jobQueue = jobQueue;
        this.job = job;
    }

    @Override
    public GJob getJob()
    {
        return job;
    }

    //run
    public void run()
    {
        //attempt to send ticket back to JobQueue
        _jobQueue.handleRetry(Helpers.wrapThis(this));
    }

    //private members
    private GJobQueue _jobQueue;
    private GJob job;
}
