/*
 * Finishes a job's lifecycle: it calls onAbort if the job was aborted and onComplete otherwise,
 * then always calls onDetach. JobWorker runs it either inline or through the handler.
 */
package com.briroto.android.lib;

class JobCompletion implements Runnable
{
    //constructor
    public JobCompletion(GJob job)
    {
        this.job = job;
    }

    //Runnable
    public void run()
    {
        if (job.isAborted())
        {
            job.onAbort();
        }
        else
        {
            job.onComplete();
        }
        job.onDetach();
    }

    //private members
    private GJob job;
}
