/*
 * Declares a job queue run by a given number of threads: jobs are added, optionally in the main
 * thread, popped or removed, and retried singly after a delay or all at once.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

/**
 * A queue of jobs run by worker threads, with delayed retries.
 */
public interface GJobQueue extends GCommon
{
    boolean start(int numThreads);
    void stop(boolean wait);
    void setActive(boolean onOff);
    boolean isRunning();
    boolean isExiting();
    GHandler getHandler();
    void addJob(GJob job);
    void addJob(GJob job, boolean inMainThread);
    boolean removeJob(GJob job);
    GJob pop();
    void retryDelayed(GJob job, long delay);
    void handleRetry(GCommon data);
    void retryAll(boolean reset);
}
