package de.velravik.android.api.view;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer driven by the GLThread: the holder's Renderer callbacks plus notice that the surface
 * has gone.
 */
interface IRenderer extends IWGLViewHolder.Renderer {
	/**
	 * Called on the GL thread before the EGL window surface is destroyed.
	 */
	void onSurfaceDestroyed(GL10 gl);
}
