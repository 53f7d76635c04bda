package de.velravik.android.api.view;

/**
 * surface events of the view (surfaceview or textureview) on which we render
 */
interface IOnSurfaceChange {
	/**
	 * Receives surface size changes in pixels.
	 */
	void surfaceChanged(int width, int height);

	void surfaceCreated();

	boolean surfaceDestroyed();
}
