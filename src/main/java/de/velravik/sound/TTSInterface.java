/*
 * Contract for speech engines: speaking, optionally with priority, plus muting, stopping, release,
 * speaking state and an install intent for language data.
 */
package de.velravik.sound;

import android.content.Intent;

public interface TTSInterface
{
	public Intent getInstallIntent();
	public boolean speak(String text, boolean forced);
	public boolean speak(String text, boolean forced, boolean immediately);
	public void setMute(boolean isMute);
	public void stop();
	public void unInit();
	public boolean isSpeaking();
}
