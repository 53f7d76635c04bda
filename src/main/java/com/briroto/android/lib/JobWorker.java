/*
 * Runs as the body of each worker thread. It blocks in pop for a job, runs onProcess unless the
 * job is aborted, removes it from the running list, then runs JobCompletion inline or posts it to
 * the handler, depending on useHandler. Exceptions from a job are logged so the worker keeps
 * looping. Once the queue reports exiting, the loop ends and the queue reference is dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

class JobWorker implements Runnable
{
    //constructor
    public JobWorker(GJobQueue jobQueue, GHandler handler)
    {
        _jobQueue = jobQueue;
        _handler = handler;
    }

    //run
    public void run()
    {
        try
        {
            //worker thread loop
            while (!_jobQueue.isExiting())
            {
                //wait for a job
                GJob job = _jobQueue.pop();
                // pop returns null when stop wakes the thread; this check exits before anything
                // else is done.
                if (_jobQueue.isExiting())
                {
                    break;
                }

                // A null job without exiting means the permit found no queued job, so the loop
                // simply waits again.
                if (null != job)
                {
                    //process job in worker thread
                    try
                    {
                        if (!job.isAborted())
                        {
                            job.onProcess();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Logging here keeps one failing job from ending the worker thread;
                        // removal and completion still follow.
                        Debug.ex(ex, true);
                    }

                    //remove job
                    _jobQueue.removeJob(job);

                    //complete callback in main thread
                    if (!_jobQueue.isExiting())
                    {
                        Runnable completion = new JobCompletion(job);
                        // useHandler decides the thread: handler jobs complete on the handler's
                        // thread, others complete right here.
                        if (job.useHandler())
                        {
                            _handler.post(completion);
                        }
                        else
                        {
                            completion.run();
                        }
                    }
                    else
                    {
                        // A stop during onProcess means this job never gets onComplete, onAbort or
                        // onDetach.
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }

        //detach
        _jobQueue = null;
    }

    //private members
    private GJobQueue _jobQueue;
    private GHandler _handler;
}
