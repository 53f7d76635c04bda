package de.velravik.android.api.view;

/**
 * window attach/detach events of the view (surfaceview or textureview) on which we render
 */
interface IOnWindowStateChanged {
	/**
	 * Forwarded View window attach and detach callbacks.
	 */
	void onAttachedToWindow();

	void onDetachedFromWindow();
}
