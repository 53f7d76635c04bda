/*
 * A job queue served by worker threads. start launches JobWorker threads that share this queue.
 * addJob appends under the mutex and signals the semaphore once per job. pop waits on that
 * semaphore, moves the head job to runningJobs and calls onSchedule. retryDelayed parks a job in
 * retryQueue inside a DelayedRetryTask posted to the handler; when it fires, handleRetry takes it
 * out and requeues it. stop sets exiting, aborts and clears every list, and wakes the workers.
 * setActive pauses and resumes delayed retries only in background mode 1.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSemaphore;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class JobQueueImpl implements GJobQueue
{
    //constructor
    public JobQueueImpl(GHandler handler)
    {
        _handler = handler;
        // active starts false only in background mode 1; in every other mode it is true and
        // setActive leaves it alone.
        active = 1 != Concurrent.getBackgroundMode();
        retryQueue = new GVector<RetryTicket>();
    }

    //GJobQueue
    public boolean start(int numThreads)
    {
        boolean wasStarted = false;
        // Threads start only when none exist. A second call returns false and keeps the current
        // workers, so stop must clear threads before a restart.
        if (threads.isEmpty())
        {
            exiting = false;
            for (int ii = 0; ii < numThreads; ++ii)
            {
                JobWorker thread = new JobWorker(Helpers.wrapThis(this), _handler);
                Thread newThread = HalFactory.createThread(thread);
                newThread.start();
                threads.addElement(newThread);
            }
            wasStarted = true;
        }
        return wasStarted;
    }

    public void stop(boolean wait)
    {
        // Set before the lists are cleared, so any worker woken later sees it in pop or in its
        // loop and exits.
        exiting = true;

        //cancel all jobs
        try
        {
            mutex.block();
            {
                Enumeration<GJob> jobEnum = jobs.elements();
                while (jobEnum.hasMoreElements())
                {
                    GJob currentJob = jobEnum.nextElement();
                    // Queued jobs are only flagged and dropped; no onAbort is called for them
                    // here.
                    currentJob.abort();
                }
                jobs.removeAllElements();
            }
            {
                Enumeration<GJob> runningJobEnum = runningJobs.elements();
                while (runningJobEnum.hasMoreElements())
                {
                    GJob currentJob = runningJobEnum.nextElement();
                    // A running job keeps executing onProcess unless it polls isAborted. Because
                    // exiting is already set, JobWorker skips its completion.
                    currentJob.abort();
                }
                runningJobs.removeAllElements();
            }
            {
                Enumeration<RetryTicket> retryEnum = retryQueue.elements();
                while (retryEnum.hasMoreElements())
                {
                    RetryTicket ticket = retryEnum.nextElement();
                    // The timer is cancelled so the ticket never reaches handleRetry. onAbort is
                    // called directly because the job will not be requeued.
                    _handler.cancel(ticket);
                    ticket.getJob().onAbort();
                }
                retryQueue.removeAllElements();
            }
            mutex.unblock();
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }

        // If workers exist, one semaphore permit is issued per thread so every worker blocked in
        // pop wakes, sees exiting and leaves its loop.
        int numJobs = threads.size();
        if (0 == numJobs)
        {
            return;
        }

        //wake up all worker threads
        semaphore.notify(numJobs);

        //wait for threads to exit
        if (wait)
        {
            // Threads are joined in the order they were started. With wait false this step is
            // skipped, but threads is still cleared, so isRunning turns false at once.
            Enumeration<Thread> threadEnum = threads.elements();
            while (threadEnum.hasMoreElements())
            {
                Thread thread = threadEnum.nextElement();
                try
                {
                    thread.join();
                }
                catch (Exception ex)
                {
                    Debug.ex(ex, true);
                }
            }
        }

        threads.removeAllElements();
    }

    public void setActive(boolean onOff)
    {
        if (1 == Concurrent.getBackgroundMode())
        {
            //are we changing state?
            boolean change = (onOff != active);
            if (!change)
            {
                return;
            }

            //reactivating?
            active = onOff;
            if (active)
            {
                //copy all the delayed retries to the front of the line
                Enumeration<RetryTicket> retryEnum = retryQueue.elements();
                while (retryEnum.hasMoreElements())
                {
                    RetryTicket ticket = retryEnum.nextElement();
                    GJob job = ticket.getJob();
                    if (!job.isAborted())
                    {
                        // Resuming puts non-aborted jobs straight into jobs through addJob,
                        // without onRetry. Aborted jobs get onAbort. Their timers were already
                        // cancelled when the queue went inactive.
                        addJob(job);
                    }
                    else
                    {
                        job.onAbort();
                    }
                }
                retryQueue.removeAllElements();
            }
            else
            {
                //cancel all the delayed retries
                Enumeration<RetryTicket> retryEnum = retryQueue.elements();
                while (retryEnum.hasMoreElements())
                {
                    RetryTicket ticket = retryEnum.nextElement();
                    // Pausing cancels only the timers and keeps the tickets in retryQueue, so a
                    // later setActive(true) can requeue them.
                    _handler.cancel(ticket);
                }
            }
        }
    }

    public boolean isRunning()
    {
        return (threads.size() > 0);
    }

    public boolean isExiting()
    {
        return exiting;
    }

    public GHandler getHandler()
    {
        return _handler;
    }

    public void addJob(GJob job)
    {
        try
        {
            mutex.block();
            {
                // Jobs are appended at the tail and pop takes from the head, so order is FIFO. The
                // permit is released after unblock, so a woken worker can take the mutex.
                jobs.addElement(job);
            }
            mutex.unblock();
            semaphore.notify(1);
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }
    }

    public void addJob(GJob job, boolean inMainThread)
    {
        if (inMainThread)
        {
            // The add happens later, when the handler runs DeferredAddJob.
            _handler.post(new DeferredAddJob(Helpers.wrapThis(this), job));
        }
        else
        {
            addJob(job);
        }
    }

    public boolean removeJob(GJob job)
    {
        boolean removed = false;
        try
        {
            mutex.block();
            {
                // JobWorker calls this after onProcess, so stop no longer aborts the job.
                runningJobs.removeElement(job);
            }
            mutex.unblock();
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }
        return removed;
    }

    public GJob pop()
    {
        //acquire job
        GJob job = null;
        // A permit can arrive without a job, either from stop's wakeup or after stop emptied jobs.
        // In that case pop returns null.
        semaphore.acquire();
        if (!isExiting())
        {
            try
            {
                mutex.block();
                {
                    //pop first job in queue
                    if (0 != jobs.size())
                    {
                        job = jobs.elementAt(0);
                        jobs.removeElementAt(0);
                        // The job moves to runningJobs and onSchedule runs under the same lock, so
                        // stop always finds it in one of the two lists.
                        runningJobs.addElement(job);
                        job.onSchedule(Helpers.wrapThis(this), _handler);
                    }
                }
                mutex.unblock();
            }
            catch (Exception ex)
            {
                Debug.ex(ex, true);
            }
        }

        if (job == null) {
            job = null;
        }

        return job;
    }

    public void retryDelayed(GJob job, long delay)
    {
        //delay job completion
        RetryTicket ticket = new DelayedRetryTask(Helpers.wrapThis(this), job);
        // The ticket is kept even while inactive, but its timer is started only when active. For
        // example, retryDelayed(job, 5000) runs DelayedRetryTask.run through the handler after
        // 5000 ms, which calls handleRetry.
        retryQueue.addElement(ticket);
        if (active)
        {
            _handler.postDelayed(ticket, delay);
        }
    }

    public void handleRetry(GCommon data)
    {
        // Delivery is ignored while stopped, exiting or inactive, and the ticket stays in
        // retryQueue.
        if (!isRunning() || isExiting() || !active)
        {
            return;
        }

        //remove ticket from queue
        RetryTicket ticket = (RetryTicket)data;
        try
        {
            mutex.block();
            {
                retryQueue.removeElement(ticket);
            }
            mutex.unblock();
        }
        catch (Exception ex)
        {
            Debug.ex(ex, true);
        }

        //send ticket back into job queue
        GJob job = ticket.getJob();
        // Goes through requeue so that abort checks and onRetry apply.
        requeue(job);
    }

    public int getRetryQueueLength()
    {
        return retryQueue.size();
    }

    public void retryAll(boolean reset)
    {
        Enumeration<RetryTicket> retryEnum = retryQueue.elements();
        while (retryEnum.hasMoreElements())
        {
            //stop any timers
            RetryTicket ticket = retryEnum.nextElement();
            // Every pending timer is cancelled first so the same job cannot also come back through
            // handleRetry.
            _handler.cancel(ticket);

            //send this to the job queue
            GJob job = ticket.getJob();
            if (reset)
            {
                job.reset();
            }
            requeue(job);
        }
        retryQueue.removeAllElements();
    }

    //private implementation
    private void requeue(GJob job)
    {
        //job was canceled
        if (job.isAborted())
        {
            // Checked before and again after onRetry, because onRetry itself may abort the job;
            // either way the job gets onAbort instead of being queued.
            job.onAbort();
            return;
        }

        //run last minute queue
        job.onRetry();

        //job has been canceled
        if (job.isAborted())
        {
            job.onAbort();
            return;
        }

        //send job to the job queue
        addJob(job);
    }

    //private members
    //thread management
    private GVector<Thread> threads = new GVector<Thread>();
    /**
     * The permit count follows the number of queued jobs, plus the wakeups issued by stop.
     */
    private GSemaphore semaphore = HalFactory.createSemaphore();
    /**
     * Guards jobs, runningJobs, and retryQueue during stop and handleRetry.
     */
    private GMutex mutex = HalFactory.createMutex();
    private boolean exiting = false;
    //job management
    private GVector<GJob> jobs = new GVector<GJob>();
    private GVector<GJob> runningJobs = new GVector<GJob>();
    //delayed job management
    private GVector<RetryTicket> retryQueue;
    private GHandler _handler;
    private boolean active;
}
