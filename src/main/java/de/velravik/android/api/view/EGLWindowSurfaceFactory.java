/*
 * Lets the view decide how the GL thread's window surface is made and released.
 */
package de.velravik.android.api.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates and destroys the EGL window surface on the view's native window (a SurfaceHolder or
 * SurfaceTexture).
 */
interface EGLWindowSurfaceFactory {
	/**
	 * @return the surface, or null when it could not be created.
	 */
	EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

	/**
	 * Called on the render thread, only after the surface has been made non-current.
	 */
	void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
