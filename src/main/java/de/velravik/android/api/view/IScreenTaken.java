package de.velravik.android.api.view;

import android.graphics.Bitmap;

/**
 * Receives a captured map bitmap.
 */
public interface IScreenTaken {
	/**
	 * new screenshot has been taken
	 * 
	 * @param bm
	 */
	void newScreenshot(Bitmap bm);
}
