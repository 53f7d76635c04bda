/*
 * Lazily creates one process-wide holder of an executor; callers get it through instance() and
 * hand Runnables to submit(), which runs each on a thread of a cached pool.
 */
package com.briroto.android.hal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shared pool of background threads for blocking work such as sockets, connections and loading.
 */
class BrirotoThreadPool
{
    /**
     * Synchronized so that two threads calling first at the same moment cannot each create a pool.
     */
    public static synchronized BrirotoThreadPool instance()
    {
        if (_instance == null)
        {
            _instance = new BrirotoThreadPool();
        }
        return _instance;
    }

    public Future<?> submit(Runnable task)
    {
        return _executor.submit(task);
    }

    private static BrirotoThreadPool _instance;

    /**
     * A cached pool reuses idle threads and creates new ones without bound when all are busy, so
     * blocking tasks never wait for a free thread.
     */
    private final ExecutorService _executor = Executors.newCachedThreadPool();
}
