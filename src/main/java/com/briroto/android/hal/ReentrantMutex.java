/*
 * Adapts ReentrantLock to GMutex: one thread may block repeatedly and must unblock as often, and
 * unblocking from another thread throws IllegalMonitorStateException.
 */
package com.briroto.android.hal;

import java.util.concurrent.locks.ReentrantLock;

class ReentrantMutex implements GMutex {

    public ReentrantMutex() {
    }

    @Override
    public void block() {
        lock.lock();
    }

    @Override
    public void unblock() {
        lock.unlock();
    }

    private ReentrantLock lock = new ReentrantLock();
}
