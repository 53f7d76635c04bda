/*
 * Passes fixed sizes 5, 6, 5, 0, 0 to ComponentSizeChooser, plus 16 or 0 by hasDepthBuffer.
 */
package de.velravik.android.api.view;

class SimpleEGLConfigChooser extends ComponentSizeChooser {

	public SimpleEGLConfigChooser(boolean hasDepthBuffer, int eglContextClientVersion) {
		super(5, 6, 5, 0, hasDepthBuffer ? 16 : 0, 0, eglContextClientVersion);
	}

}
