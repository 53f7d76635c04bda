/*
 * Single no-argument draw callback, registered through setGLDrawListener.
 */
package de.velravik.android.api.view;

public interface IGLDrawListener {
	void onGLDraw();
}
