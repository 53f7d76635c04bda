/*
 * Adapts an Android Handler to GHandler. Posts, delayed posts and cancels go straight to it, and
 * isMainThread() compares the current thread with the thread that built this object.
 */
package com.briroto.android.hal;

import android.os.Handler;

import com.briroto.android.core.GHandler;

/**
 * Implements a basic handler that maps posts and cancels to an Android Handler.  The thread
 * that creates this object is treated as its main thread.
 */
class MainHandler implements GHandler
{
    private Handler handler;
    private Thread ownerThread;

    public MainHandler() {
        // Binds to the looper of the creating thread, so that thread needs one.
        handler = new Handler();
        ownerThread = Thread.currentThread();
    }

    public MainHandler(Handler handler) {
        this.handler = handler;
        ownerThread = Thread.currentThread();
    }

    @Override
    public void post(Runnable r) {
        handler.post(r);
    }

    @Override
    public void postDelayed(Runnable r, long delay) {
        handler.postDelayed(r, delay);
    }

    @Override
    public void cancel(Runnable r) {
        // Removes every pending post of this same Runnable instance.
        handler.removeCallbacks(r);
    }

    @Override
    public boolean isMainThread() {
        return Thread.currentThread().equals(ownerThread);
    }
}
