/*
 * Contract for creating and destroying an EGL context on a display; createContext also takes the
 * chosen config and a version number.
 */
package de.velravik.android.api.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EGLContextFactory {
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, final int version);

	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
