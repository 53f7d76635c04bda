/*
 * Semaphore that starts with zero permits, so acquire waits until notify releases some; an
 * interrupted wait returns without taking a permit.
 */
package com.briroto.android.hal;

import java.util.concurrent.Semaphore;

class SemaphoreImpl implements GSemaphore {

    public SemaphoreImpl() {
    }

    @Override
    public void acquire() {
        try {
            semaphore.acquire();
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void notify(int permits) {
        semaphore.release(permits);
    }

    private Semaphore semaphore = new Semaphore(0);
}
