/*
 * Creates and destroys the EGL rendering context for the GL thread, passing the requested client
 * version as a context attribute.
 */
package de.velravik.android.api.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Context factory used when none was set: one unshared context of the requested client version.
 */
class DefaultContextFactory implements EGLContextFactory {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, final int version) {
		int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE };
		// A version of 0 passes no attribute list at all and leaves the client version to EGL's
		// default.
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, version != 0 ? attribList : null);
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		// A failed destroy is raised as an exception carrying the EGL error code in hex.
		if (!egl.eglDestroyContext(display, context)) {
			throw new RuntimeException("eglDestroyContext failed: 0x" + Integer.toHexString(egl.eglGetError()));
		}
	}
}
