/*
 * Declares a unit of work that receives its GJobQueue and a GHandler when scheduled, then gets
 * process, complete, abort, retry and detach callbacks.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;

/**
 * A job run by the job queue, in a worker thread or on the handler.
 */
public interface GJob extends GCommon
{
    void onSchedule(GJobQueue jobQueue, GHandler handler);
    void onProcess();
    void onComplete();
    void onAbort();
    void onRetry();
    void onDetach();
    boolean useHandler();
    void reset();
    void abort();
    boolean isAborted();
}
