/*
 * Detects a stalled main thread. The watchdog thread posts a counter increment to the main looper,
 * sleeps for the timeout, and reports an ANR if the counter has not changed. The report is an
 * ANRError carrying the main thread's stack, and it goes to the ANR listener. An interruption
 * during the sleep goes to the interruption listener instead. Either event ends the thread, and so
 * does abort().
 */
package de.velravik.util;

import android.os.Handler;
import android.os.Looper;

public class ANRWatchDog extends Thread {

    public interface InterruptionListener {
        public void onInterrupted(InterruptedException exception);
    }

    public interface ANRListener {
        public void onAppNotResponding(ANRError error);
    }

    public class ANRError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public ANRError() {
			super("Application Not Responding");
			// Replaces this thread's trace with the main thread's, so the error shows where the
			// main thread is stuck.
			setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
		}
	}
	
	private static final int DEFAULT_ANR_TIMEOUT = 10000;

    /**
     * Throwing from the listener ends the watchdog thread with an uncaught exception.
     */
    private static final ANRListener DEFAULT_ANR_LISTENER = new ANRListener() {
        @Override
        public void onAppNotResponding(ANRError error) {
            throw error;
        }
    };

    private static final InterruptionListener DEFAULT_INTERRUPTION_LISTENER = new InterruptionListener() {
        @Override
        public void onInterrupted(InterruptedException exception) {
           android.util.Log.d("ANRWatchdog", "Interrupted: " + exception.getMessage());
        }
    };
	
	private ANRListener mANRListener = DEFAULT_ANR_LISTENER;
	private InterruptionListener mInterruptionListener = DEFAULT_INTERRUPTION_LISTENER;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the main thread and read on the watchdog thread, hence volatile. It stays in
	 * 0..9, and one increment always changes the value, so wrap-around cannot hide a handled tick.
	 */
	private volatile int mTick = 0;
	private boolean abort = false;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			mTick = (mTick + 1) % 10;
		}
	};

	private final int mTimeoutInterval;

	/**
	 * The timeout is in milliseconds and goes straight to Thread.sleep; the default 10000 is ten
	 * seconds.
	 */
	public ANRWatchDog(int timeoutInterval) {
		mTimeoutInterval = timeoutInterval;
	}

	public ANRWatchDog() {
		this(DEFAULT_ANR_TIMEOUT);
	}

    /**
     * Null restores the default listener; returns this so calls can be chained.
     */
    public ANRWatchDog setANRListener(ANRListener listener) {
        if (listener == null) {
            mANRListener = DEFAULT_ANR_LISTENER;
        } else {
            mANRListener = listener;
        }
        return this;
    }

    public ANRWatchDog setInterruptionListener(InterruptionListener listener) {
        if (listener == null) {
            mInterruptionListener = DEFAULT_INTERRUPTION_LISTENER;
        } else {
            mInterruptionListener = listener;
        }
        return this;
    }

	public void abort() {
		abort = true;
	}

    @Override
    public void run() {
        setName("AnrWatchDog");
        while (!isInterrupted() && !abort) {
            // Read before posting, so a tick handled during the sleep always makes mTick differ
            // from lastTick.
            int lastTick = mTick;
            mHandler.post(mTicker);
            try {
                Thread.sleep(mTimeoutInterval);
            } catch (InterruptedException e) {
                mInterruptionListener.onInterrupted(e);
                return;
            }

            // Checked after the sleep, so an abort during the sleep does not produce a report.
            if (abort) {
                break;
            }

            // If the main thread has not handled mTicker, it is blocked.
            // ANR.
            if (mTick == lastTick) {
                ANRError error = new ANRError();
                mANRListener.onAppNotResponding(error);
                break;
            }
        }
    }
}
