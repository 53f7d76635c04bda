/*
 * Drives one view's GL rendering on its own thread. UI-side methods record requests in fields and
 * call notifyAll; guardedRun picks them up under the lock, decides what to create, tear down or
 * draw, and then does the EGL and renderer work outside the lock. Most UI-side calls then wait
 * until the render thread has acknowledged the change, so a surface is not destroyed or paused
 * while still in use. EGL context ownership goes through the manager: it is taken with
 * tryAcquireEglContextLocked and given back when requestReleaseEglContextLocked is called.
 */
package de.velravik.android.api.view;

import android.opengl.GLDebugHelper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render thread of a map view, after the platform GLSurfaceView's thread: owns the EGL context and
 * window surface, runs queued events and calls the view's renderer. All state is guarded by the
 * shared GLThreadManager's monitor, the only place the thread waits.
 */
class GLThread extends Thread {
	private static final String TAG = "GLThread";
	/** OpenGL ES 2 is what the engine renders with; the view turns it into the context version. */
	private static final int GL_VERSION = 2;
	/**
	 * Static, so every GLThread in the process synchronizes, waits and is notified on this one
	 * object.
	 */
	private static final GLThreadManager sGLThreadManager = new GLThreadManager();

	/**
	 * Held weakly so the thread does not keep the view alive; every lookup checks for null, and
	 * with the view gone no renderer is called.
	 */
	private final WeakReference<IGLMapView> mViewWeakRef;
	/**
	 * Events run first in, first out on the render thread, one per pass and ahead of any frame.
	 */
	private final ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
	private EglHelper mEglHelper;
	private GL10 mGl;

	private boolean mShouldExit;
	private boolean mExited;
	/**
	 * Set by onPause and onResume; mPaused is the render thread's acknowledgement of it, and the
	 * callers wait for that.
	 */
	private boolean mRequestPaused;
	private boolean mPaused;
	private boolean mHasSurface;
	private boolean mSurfaceIsBad;
	/**
	 * Set by the render thread once it has dropped the EGL surface after losing the native
	 * surface; surfaceDestroyed waits for it.
	 */
	private boolean mWaitingForSurface;
	private boolean mHaveEglContext;
	private boolean mHaveEglSurface;
	private boolean mFinishedCreatingEglSurface;
	private boolean mShouldReleaseEglContext;
	private boolean mRequestRender = true;
	private boolean mRenderComplete;
	private boolean mSizeChanged = true;
	private int mWidth;
	private int mHeight;
	private RenderMode mRenderMode = RenderMode.RENDERMODE_CONTINUOUSLY;

	GLThread(WeakReference<IGLMapView> viewWeakRef) {
		super();
		mViewWeakRef = viewWeakRef;
	}

	@Override
	public void run() {
		// Every way out of guardedRun reaches threadExiting, which lets callers blocked in their
		// wait loops see the exit.
		setName("GLThread " + getId());
		try {
			guardedRun();
		} catch (InterruptedException e) {
			// exit normally
		} finally {
			sGLThreadManager.threadExiting(this);
		}
	}

	private void stopEglSurfaceLocked() {
		if (mHaveEglSurface) {
			mHaveEglSurface = false;
			IRenderer renderer = getRenderer();
			if (renderer != null) {
				// The renderer hears of the loss while the surface still exists, before EglHelper
				// destroys it.
				renderer.onSurfaceDestroyed(mGl);
			}
			mEglHelper.destroySurface();
		}
	}

	private void stopEglContextLocked() {
		if (mHaveEglContext) {
			mEglHelper.finish();
			mHaveEglContext = false;
			// Giving the context back to the manager lets another waiting thread acquire one.
			sGLThreadManager.releaseEglContextLocked(this);
		}
	}

	private IRenderer getRenderer() {
		IGLMapView view = mViewWeakRef.get();
		return view == null ? null : view.getRenderer();
	}

	private void guardedRun() throws InterruptedException {
		mEglHelper = new EglHelper(mViewWeakRef);
		mHaveEglContext = false;
		mHaveEglSurface = false;
		try {
			// These locals carry decisions made under the lock into the unlocked work below and
			// survive across passes; for example, a failed surface creation keeps createEglSurface
			// set for the next try.
			boolean createEglContext = false;
			boolean createEglSurface = false;
			boolean createGlInterface = false;
			boolean lostEglContext = false;
			boolean sizeChanged = false;
			boolean wantRenderNotification = false;
			boolean doRenderNotification = false;
			boolean askedToReleaseEglContext = false;
			int w = 0;
			int h = 0;
			Runnable event = null;

			while (true) {
				synchronized (sGLThreadManager) {
					while (true) {
						if (mShouldExit) {
							// Returning still runs the finally block, which tears down surface and
							// context under the lock; events still queued are not run.
							return;
						}
						if (!mEventQueue.isEmpty()) {
							event = mEventQueue.remove(0);
							break;
						}

						boolean pausing = false;
						if (mPaused != mRequestPaused) {
							pausing = mRequestPaused;
							mPaused = mRequestPaused;
							sGLThreadManager.notifyAll();
						}
						// Another thread needs the context.
						if (mShouldReleaseEglContext) {
							stopEglSurfaceLocked();
							stopEglContextLocked();
							mShouldReleaseEglContext = false;
							// Remembered so the acquire step below skips one round instead of
							// taking back the context just released.
							askedToReleaseEglContext = true;
						}
						// Set after a swap reports EGL_CONTEXT_LOST. Dropping both here makes the
						// next drawable pass build a new context and call onSurfaceCreated again.
						if (lostEglContext) {
							stopEglSurfaceLocked();
							stopEglContextLocked();
							lostEglContext = false;
						}
						if (pausing) {
							stopEglSurfaceLocked();
							IGLMapView view = mViewWeakRef.get();
							boolean preserve = view != null && view.getPreserveEGLContextOnPause();
							// The context survives a pause only when the view asks to preserve it
							// and the manager does not insist on release.
							if (mHaveEglContext && (!preserve || sGLThreadManager.shouldReleaseEGLContextWhenPausing())) {
								stopEglContextLocked();
							}
							if (sGLThreadManager.shouldTerminateEGLWhenPausing()) {
								mEglHelper.finish();
							}
						}
						// The view's surface has gone.
						if (!mHasSurface && !mWaitingForSurface) {
							stopEglSurfaceLocked();
							mWaitingForSurface = true;
							// Clearing the bad flag here is what lets a new surface try again
							// after a failed creation.
							mSurfaceIsBad = false;
							sGLThreadManager.notifyAll();
						}
						if (mHasSurface && mWaitingForSurface) {
							mWaitingForSurface = false;
							sGLThreadManager.notifyAll();
						}
						if (doRenderNotification) {
							wantRenderNotification = false;
							doRenderNotification = false;
							// Completion is reported one pass after the frame was swapped, so
							// callers waiting on mRenderComplete return only once that frame is
							// out.
							mRenderComplete = true;
							sGLThreadManager.notifyAll();
						}

						if (readyToDraw()) {
							if (!mHaveEglContext) {
								// Skipping leaves the context to the thread that asked for it; the
								// loop then waits and tries to acquire on a later pass.
								if (askedToReleaseEglContext) {
									askedToReleaseEglContext = false;
								} else if (sGLThreadManager.tryAcquireEglContextLocked(this)) {
									try {
										mEglHelper.start();
									} catch (RuntimeException e) {
										// Ownership is handed back before rethrowing, so a failed
										// start does not leave the manager counting this thread as
										// a holder.
										sGLThreadManager.releaseEglContextLocked(this);
										throw e;
									}
									mHaveEglContext = true;
									createEglContext = true;
									sGLThreadManager.notifyAll();
								}
							}
							if (mHaveEglContext && !mHaveEglSurface) {
								mHaveEglSurface = true;
								createEglSurface = true;
								createGlInterface = true;
								sizeChanged = true;
							}
							if (mHaveEglSurface) {
								if (mSizeChanged) {
									sizeChanged = true;
									w = mWidth;
									h = mHeight;
									wantRenderNotification = true;
									// A size change also recreates the EGL surface and asks for a
									// completion notice once the frame is drawn.
									createEglSurface = true;
									mSizeChanged = false;
								}
								// Clearing the request means that, outside continuous mode, the
								// next frame waits for another requestRender.
								mRequestRender = false;
								sGLThreadManager.notifyAll();
								break;
							}
						}
						// wait releases the monitor; any notifyAll from a setter restarts these
						// checks from the top.
						sGLThreadManager.wait();
					}
				}

				if (event != null) {
					event.run();
					event = null;
					continue;
				}

				if (createEglSurface) {
					boolean created = mEglHelper.createSurface();
					// The outcome is published under the lock so surfaceCreated can stop waiting.
					// A failure marks the surface bad, which keeps readyToDraw false until the
					// surface is lost and provided again.
					synchronized (sGLThreadManager) {
						mFinishedCreatingEglSurface = true;
						mSurfaceIsBad = !created;
						sGLThreadManager.notifyAll();
					}
					if (!created) {
						// createEglSurface stays true, so creation is tried again when drawing
						// next becomes possible.
						continue;
					}
					createEglSurface = false;
				}

				if (createGlInterface) {
					mGl = (GL10) mEglHelper.createGL();
					sGLThreadManager.checkGLDriver(mGl);
					createGlInterface = false;
				}

				IRenderer renderer = getRenderer();
				if (renderer != null) {
					// onSurfaceCreated follows only a newly started context, and onSurfaceChanged
					// gets the w and h captured under the lock, not the live fields.
					if (createEglContext) {
						renderer.onSurfaceCreated(mGl, mEglHelper.mEglConfig);
						createEglContext = false;
					}
					if (sizeChanged) {
						renderer.onSurfaceChanged(mGl, w, h);
						sizeChanged = false;
					}
					renderer.onDrawFrame(mGl);
				}

				int swapError = mEglHelper.swap();
				// A lost context is torn down on the next locked pass. Other errors mark the
				// surface bad, so drawing stops until the surface is replaced.
				if (swapError == EGL11.EGL_CONTEXT_LOST) {
					lostEglContext = true;
				} else if (swapError != EGL10.EGL_SUCCESS) {
					Log.w(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(swapError));
					synchronized (sGLThreadManager) {
						mSurfaceIsBad = true;
						sGLThreadManager.notifyAll();
					}
				}

				if (wantRenderNotification) {
					doRenderNotification = true;
				}
			}
		} finally {
			synchronized (sGLThreadManager) {
				// Runs on every exit, including exceptions from the renderer or EGL, so the
				// context is handed back to the manager.
				stopEglSurfaceLocked();
				stopEglContextLocked();
			}
		}
	}

	private boolean readyToDraw() {
		// For example, a width or height of 0 blocks drawing even with a surface present;
		// otherwise a frame is due when requested or in continuous mode.
		return !mPaused && mHasSurface && !mSurfaceIsBad && mWidth > 0 && mHeight > 0
				&& (mRequestRender || mRenderMode == RenderMode.RENDERMODE_CONTINUOUSLY);
	}

	private boolean ableToDraw() {
		// Used by onWindowResize so that it does not wait when there is no context or surface to
		// draw the resized frame.
		return mHaveEglContext && mHaveEglSurface && readyToDraw();
	}

	/** Waits on the manager's monitor; the caller holds it. */
	private void waitLocked() {
		try {
			sGLThreadManager.wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void setRenderMode(RenderMode renderMode) {
		synchronized (sGLThreadManager) {
			mRenderMode = renderMode;
			sGLThreadManager.notifyAll();
		}
	}

	public RenderMode getRenderMode() {
		synchronized (sGLThreadManager) {
			return mRenderMode;
		}
	}

	public void requestRender() {
		synchronized (sGLThreadManager) {
			mRequestRender = true;
			sGLThreadManager.notifyAll();
		}
	}

	public void surfaceCreated() {
		synchronized (sGLThreadManager) {
			mHasSurface = true;
			mFinishedCreatingEglSurface = false;
			sGLThreadManager.notifyAll();
			// Waits only while the render thread is still in its no-surface state and has not
			// finished making the EGL surface, or until it exits.
			while (mWaitingForSurface && !mFinishedCreatingEglSurface && !mExited) {
				waitLocked();
			}
		}
	}

	/**
	 * Returns once the render thread has let go of the surface.
	 */
	public void surfaceDestroyed() {
		synchronized (sGLThreadManager) {
			mHasSurface = false;
			sGLThreadManager.notifyAll();
			// mWaitingForSurface is set only after the render thread has destroyed the EGL
			// surface, so the native window is no longer in use when this returns.
			while (!mWaitingForSurface && !mExited) {
				waitLocked();
			}
		}
	}

	public boolean hasSurface() {
		synchronized (sGLThreadManager) {
			return mHasSurface;
		}
	}

	public void onPause() {
		synchronized (sGLThreadManager) {
			mRequestPaused = true;
			sGLThreadManager.notifyAll();
			// Returns after the render thread has acknowledged the pause and released its surface,
			// or has exited.
			while (!mExited && !mPaused) {
				waitLocked();
			}
		}
	}

	public void onResume() {
		synchronized (sGLThreadManager) {
			mRequestPaused = false;
			mRequestRender = true;
			mRenderComplete = false;
			sGLThreadManager.notifyAll();
			// Returns once the render thread has left the paused state or has reported a finished
			// render.
			while (!mExited && mPaused && !mRenderComplete) {
				waitLocked();
			}
		}
	}

	/**
	 * Returns once a frame of the new size has been drawn, or at once while nothing can be drawn.
	 */
	public void onWindowResize(int w, int h) {
		synchronized (sGLThreadManager) {
			mWidth = w;
			mHeight = h;
			mSizeChanged = true;
			mRequestRender = true;
			mRenderComplete = false;
			sGLThreadManager.notifyAll();
			while (!mExited && !mPaused && !mRenderComplete && ableToDraw()) {
				waitLocked();
			}
		}
	}

	public void requestExitAndWait() {
		synchronized (sGLThreadManager) {
			mShouldExit = true;
			sGLThreadManager.notifyAll();
			while (!mExited) {
				waitLocked();
			}
		}
	}

	/** Called by the manager, which holds its monitor, when another thread waits for the context. */
	public void requestReleaseEglContextLocked() {
		mShouldReleaseEglContext = true;
		sGLThreadManager.notifyAll();
	}

	public void queueEvent(Runnable r) {
		if (r == null) {
			throw new IllegalArgumentException("r must not be null");
		}
		synchronized (sGLThreadManager) {
			// The queue is checked before any readiness test, so events run even while paused or
			// without a surface.
			mEventQueue.add(r);
			sGLThreadManager.notifyAll();
		}
	}

	/** Set by the manager when the thread leaves its loop. */
	public void setExited(boolean exited) {
		mExited = exited;
	}

	/**
	 * EGL display, config, context and window surface of one GLThread, all set up through the
	 * factories and the chooser of the view.
	 */
	private static class EglHelper {
		private final WeakReference<IGLMapView> mViewWeakRef;
		EGL10 mEgl;
		EGLDisplay mEglDisplay;
		EGLSurface mEglSurface;
		EGLConfig mEglConfig;
		EGLContext mEglContext;

		EglHelper(WeakReference<IGLMapView> viewWeakRef) {
			mViewWeakRef = viewWeakRef;
		}

		void start() {
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
				throw new RuntimeException("eglGetDisplay failed");
			}
			// The order is fixed: the display must be obtained and initialized before a config can
			// be chosen and a context created on it.
			if (!mEgl.eglInitialize(mEglDisplay, new int[2])) {
				throw new RuntimeException("eglInitialize failed");
			}
			IGLMapView view = mViewWeakRef.get();
			if (view == null) {
				mEglConfig = null;
				mEglContext = null;
			} else {
				mEglConfig = view.getEGLConfigChooser(true, GL_VERSION).chooseConfig(mEgl, mEglDisplay);
				mEglContext = view.getEGLContextFactory().createContext(mEgl, mEglDisplay, mEglConfig,
						view.getEGlContextClientVersion());
			}
			// A view that is gone leaves the context null, which raises the same exception as a
			// failed creation.
			if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
				mEglContext = null;
				throw new RuntimeException("createContext failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
			}
			mEglSurface = null;
		}

		/**
		 * @return false when the window surface could not be created or made current.
		 */
		boolean createSurface() {
			if (mEgl == null || mEglDisplay == null || mEglConfig == null) {
				throw new RuntimeException("EGL not started");
			}
			// Any previous surface is unbound and destroyed first, so a size change replaces it.
			destroySurface();
			IGLMapView view = mViewWeakRef.get();
			mEglSurface = view == null ? null : view.createWindowSurface(mEgl, mEglDisplay, mEglConfig);
			if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
				Log.w(TAG, "createWindowSurface failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
				return false;
			}
			if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
				Log.w(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(mEgl.eglGetError()));
				return false;
			}
			return true;
		}

		GL createGL() {
			GL gl = mEglContext.getGL();
			IGLMapView view = mViewWeakRef.get();
			if (view != null) {
				if (view.getGLWrapper() != null) {
					// The view's wrapper goes on first and the error-checking wrapper outside it,
					// so each GL call passes through the checker before the view's wrapper.
					gl = view.getGLWrapper().wrap(gl);
				}
				if ((view.getDebugFlags() & GLDebugHelper.CONFIG_CHECK_GL_ERROR) != 0) {
					gl = GLDebugHelper.wrap(gl, GLDebugHelper.CONFIG_CHECK_GL_ERROR, null);
				}
			}
			return gl;
		}

		int swap() {
			if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
				return mEgl.eglGetError();
			}
			return EGL10.EGL_SUCCESS;
		}

		void destroySurface() {
			if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				IGLMapView view = mViewWeakRef.get();
				if (view != null) {
					view.getEGLWindowSurfaceFactory().destroySurface(mEgl, mEglDisplay, mEglSurface);
				}
			}
			mEglSurface = null;
		}

		void finish() {
			if (mEglContext != null) {
				IGLMapView view = mViewWeakRef.get();
				if (view != null) {
					view.getEGLContextFactory().destroyContext(mEgl, mEglDisplay, mEglContext);
				}
				mEglContext = null;
			}
			// The display is terminated only after the context is destroyed; once both fields are
			// null, another call does nothing.
			if (mEglDisplay != null) {
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
		}
	}
}
