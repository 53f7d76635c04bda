package de.velravik.android.api.view;

/**
 * wrapper (delegator) for surfaceview or textureview
 * we use only functions which exist in both archtectures
 */
interface IWGLView {
	/**
	 * required for making a common constructor for textureview and surfaceview
	 * 
	 * @return surfaceholder or surfacetexture
	 */
	Object getSurfaceHolder();

	/**
	 * @see View
	 */
	void setOnWindowStateChangedListener(IOnWindowStateChanged listener);

	/**
	 * required to get "surface events" from that view
	 * 
	 * @param listener
	 */
	void setOnSurfaceChangedListener(IOnSurfaceChange listener);
}
