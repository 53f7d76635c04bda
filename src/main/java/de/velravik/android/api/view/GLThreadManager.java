/*
 * Coordinates which GLThread owns the EGL context and whether the GL driver permits several
 * contexts at once. Threads call tryAcquireEglContextLocked and releaseEglContextLocked while
 * already holding this object's monitor. They block on that monitor and are woken through
 * notifyAll whenever ownership or driver facts change. checkGLDriver inspects the renderer string
 * once and fixes the flags that the pause-policy queries return from then on.
 */
package de.velravik.android.api.view;

import javax.microedition.khronos.opengles.GL10;

class GLThreadManager {
	private static String TAG = "GLThreadManager";
	private static final boolean LOG_THREADS = false;
	private static final boolean LOG_SURFACE = false;

	/**
	 * Marks the thread exited and drops its ownership, then wakes every waiter so others can retry
	 * acquiring the context.
	 */
	public synchronized void threadExiting(GLThread thread) {
		thread.setExited(true);
		if (mEglOwner == thread) {
			mEglOwner = null;
		}
		notifyAll();
	}

	/*
	 * Releases the EGL context. Requires that we are already in the
	 * sGLThreadManager monitor when this is called.
	 */
	public void releaseEglContextLocked(GLThread thread) {
		// Only the current owner clears ownership; a call from another thread changes nothing but
		// still wakes waiters. notifyAll throws IllegalMonitorStateException unless the caller
		// holds this monitor.
		if (mEglOwner == thread) {
			mEglOwner = null;
		}
		notifyAll();
	}

	public synchronized boolean shouldReleaseEGLContextWhenPausing() {
		return mLimitedGLESContexts;
	}

	/**
	 * Until checkGLDriver clears mMultipleGLESContextsAllowed, checkGLESVersion leaves it true, so
	 * this returns false.
	 */
	public synchronized boolean shouldTerminateEGLWhenPausing() {
		checkGLESVersion();
		return !mMultipleGLESContextsAllowed;
	}

	/**
	 * Runs its body once; later calls return at once because mGLESDriverCheckComplete stays true.
	 */
	public synchronized void checkGLDriver(GL10 gl) {
		if (!mGLESDriverCheckComplete) {
			checkGLESVersion();
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			if (mGLESVersion < kGLES_20) {
				// Below 0x20000, several contexts stay allowed only when the renderer string lacks
				// the prefix.
				mMultipleGLESContextsAllowed = !renderer.startsWith(kMSM7K_RENDERER_PREFIX);
				notifyAll();
			}
			// Limited contexts is the inverse of the multiple-contexts flag, so
			// shouldReleaseEGLContextWhenPausing returns true exactly when sharing is disallowed.
			mLimitedGLESContexts = !mMultipleGLESContextsAllowed;
			mGLESDriverCheckComplete = true;
		}
	}

	/**
	 * First call sets the multiple-contexts flag to true; later calls leave whatever checkGLDriver
	 * wrote.
	 */
	private void checkGLESVersion() {
		if (!mGLESVersionCheckComplete) {
			mMultipleGLESContextsAllowed = true;
			mGLESVersionCheckComplete = true;
		}
	}

	private static final String kMSM7K_RENDERER_PREFIX = "Q3Dimension MSM7500 ";
	private GLThread mEglOwner;

	private boolean mGLESVersionCheckComplete;
	private int mGLESVersion;
	private boolean mGLESDriverCheckComplete;
	private boolean mMultipleGLESContextsAllowed;
	private boolean mLimitedGLESContexts;
	private static final int kGLES_20 = 0x20000;

	/**
	 * Returns true when the caller now owns the context, or when sharing is allowed; in that case
	 * ownership stays with the other thread. Otherwise it asks the owner to release and returns
	 * false, so the caller waits and retries.
	 */
	public boolean tryAcquireEglContextLocked(GLThread thread) {
		if (mEglOwner == thread || mEglOwner == null) {
			mEglOwner = thread;
			notifyAll();
			return true;
		}
		checkGLESVersion();
		if (mMultipleGLESContextsAllowed) {
			return true;
		}
		// Notify the owning thread that it should release the context.
		if (mEglOwner != null) {
			mEglOwner.requestReleaseEglContextLocked();
		}
		return false;
	}
}
