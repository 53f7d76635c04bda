package de.velravik.android.api.view;

import javax.microedition.khronos.opengles.GL;

/**
 * Hook for wrapping GL calls, for example for tracing or checks.
 */
interface GLWrapper {
	/**
	 * Wraps a gl interface in another gl interface.
	 * 
	 * @param gl
	 *            a GL interface that is to be wrapped.
	 * @return either the input argument or another GL object that wraps the
	 *         input argument.
	 */
	GL wrap(GL gl);
}
