/*
 * Wraps eglCreateWindowSurface and eglDestroySurface for the GL thread and turns a rejected native
 * window into a null result.
 */
package de.velravik.android.api.view;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Window surface factory used when none was set: a plain EGL window surface without attributes.
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		EGLSurface result = null;
		try {
			result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
		} catch (IllegalArgumentException e) {
			// The native window may already be gone while the view is being torn down.
			Log.e("DefaultWindowSurfaceFactory", "eglCreateWindowSurface", e);
		}
		// EglHelper.createSurface treats null as failure and marks the surface bad, so no
		// exception reaches the render loop.
		return result;
	}

	@Override
	public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
		// EglHelper makes the surface non-current with eglMakeCurrent before it calls this.
		egl.eglDestroySurface(display, surface);
	}
}
