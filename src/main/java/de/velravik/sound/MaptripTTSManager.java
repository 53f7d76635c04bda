/*
 * Keeps one speech engine for the process, creates it only when enableTTS is called, and passes
 * speak, mute and stop calls to it, doing nothing while there is no engine. The engine uses the
 * fixed locale from ResourceManager when one is set, else the device default. It reports back
 * through the listener methods here, which set isInitialized. The mute flag is stored apart from
 * the engine, so a newly built engine starts with the last mute state.
 */
package de.velravik.sound;

import android.content.Context;

import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

import java.util.Locale;

/**
 * Speech output of the app: creates the speech engine (NuanceTTS) in the app's language on demand
 * and passes texts, mute and stop on to it.
 */
public class MaptripTTSManager implements MaptripTTSListener {

	private static final String TAG = "MaptripTTSManager";

	/**
	 * Created on the first call of Instance() and kept from then on.
	 */
	private static MaptripTTSManager instance = null;

	private TTSInterface tts = null;
	private boolean isInitialized = false;
	/**
	 * Kept even while no engine exists, so that enableTTS can apply it to the next engine.
	 */
	private boolean isMute = false;

	public static MaptripTTSManager Instance() {
		if (instance == null) {
			instance = new MaptripTTSManager();
		}
		return instance;
	}

	/**
	 * Creates the speech engine if there is none yet.
	 */
	public void enableTTS(Context context) {
		if (tts == null) {
			Locale locale = Locale.getDefault();
			if (ResourceManager.Instance() != null && ResourceManager.Instance().getFixedLocale() != null) {
				locale = ResourceManager.Instance().getFixedLocale();
			}
			tts = new NuanceTTS(context.getApplicationContext(), locale, this);
			tts.setMute(isMute);
		}
	}

	/**
	 * Drops the speech engine and creates it again, e.g. after the audio output changed.
	 */
	public void reinitTTS(Context context) {
		if (tts != null) {
			tts.unInit();
			tts = null;
		}
		// Cleared before the new engine is built, so it reads false until the new engine calls
		// ttsInitSuccessful.
		isInitialized = false;
		enableTTS(context);
	}

	public boolean isInitialized() {
		return isInitialized;
	}

	public void speak(String text, boolean forced) {
		if (tts != null) {
			tts.speak(text, forced);
		}
	}

	public void speak(String text, boolean forced, boolean immediately) {
		if (tts != null) {
			tts.speak(text, forced, immediately);
		}
	}

	public void setMute(boolean mute) {
		isMute = mute;
		if (tts != null) {
			tts.setMute(mute);
		}
	}

	public void stop() {
		if (tts != null) {
			tts.stop();
		}
	}

	@Override
	public void ttsInitSuccessful() {
		Log.i(TAG, "ttsInitSuccessful");
		isInitialized = true;
	}

	@Override
	public void ttsInitError(boolean isOnUI, boolean isDisabled) {
		Log.e(TAG, "ttsInitError disabled " + isDisabled);
		isInitialized = false;
	}

	/**
	 * Switches the media box's audio device on while speaking, as the media queue does for sounds.
	 */
	@Override
	public void ttsActive(boolean isActive) {
		// Only when the setting asks for it; otherwise the speaking state is ignored.
		if (AppSettingsManager.Instance().doSwitchAudioDeviceMediaBox()) {
			SoundHelper.switchAudioDeviceMediabox(isActive);
		}
	}
}
