/*
 * Interface that lets the map code drive GL rendering without depending on whether it sits on a
 * SurfaceView or a TextureView. It covers the renderer and backing View, event queueing and render
 * requests, lifecycle and pause control, and screenshots. It also supplies the EGL pieces used to
 * build a context and window surface.
 */
package de.velravik.android.api.view;

import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public interface IGLMapView {
	// ***********************************************************************
	// to abstract surfaceview and textureview from mapview
	// ***********************************************************************
	MapEngineGLRenderer getRenderer();

	View getView();

	void setGLDrawListener(IGLDrawListener glDrawListener);

	/**
	 * Accepts work to be run by the rendering side; the GestureController style of deferring work
	 * applies here too.
	 */
	void queueEvent(Runnable r);

	void requestRender();

	void onResume();

	void onPause();

	// ***********************************************************************
	// GLSurfaceView
	// ***********************************************************************
	int getDebugFlags();

	void setScreenShotListener(IScreenTaken iScreenTaken);

	/**
	 * Pairs with setScreenShotListener; the result arrives as a Bitmap through
	 * IScreenTaken.newScreenshot.
	 */
	void setTakeScreenshot();

	// ***********************************************************************
	// EGL
	// ***********************************************************************
	void pauseRendering(boolean pause);

	/**
	 * Takes the receiving listener directly along with a multisample count.
	 */
	boolean getScreenshot(IScreenTaken screenShotListener, int msaa);

	boolean getPreserveEGLContextOnPause();

	int getEGlContextClientVersion();

	/**
	 * Uses the same EGL10, display and config trio that the config chooser and context factory
	 * work with.
	 */
	EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config);

	EGLContextFactory getEGLContextFactory();

	/**
	 * antiAlias and glVersion are passed through unchanged to the chooser selection.
	 */
	EGLConfigChooser getEGLConfigChooser(boolean antiAlias, int glVersion);

	/**
	 * Returns the window-surface factory that goes with the config chooser and context factory
	 * above.
	 */
	EGLWindowSurfaceFactory getEGLWindowSurfaceFactory();

	boolean isPauseRendering();

	// ***********************************************************************
	// GL
	// ***********************************************************************
	GLWrapper getGLWrapper();
}
