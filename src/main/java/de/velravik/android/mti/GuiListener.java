/*
 * Receives the result of Gui.showScreen as a requestId and an ApiError.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface GuiListener {
	
	public void showScreenResult(int requestId, ApiError error);
}
