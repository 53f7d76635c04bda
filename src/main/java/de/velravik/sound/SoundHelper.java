/*
 * Static helpers for audio routing and testing. AudioManager calls route sound to Bluetooth SCO,
 * the earpiece or the speaker, and a single shared timer repeats a test announcement. A switch
 * value is also written to a device file, and dev-only toasts are shown.
 */
package de.velravik.sound;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.io.File;
import java.io.FileOutputStream;

public class SoundHelper {

	/**
	 * Non-null exactly while the test output runs; it is the only running-state check.
	 */
	private static TimeoutHandler mTestSoundOutputTimer = null;

	public static boolean isBluetoothAudioConnected(Context context) {
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		return mAudioManager.isBluetoothA2dpOn();
	}

	public static void showDebugToast(String txt) {
		// Toasts appear only with developer options on and always use the application context.
		if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
			Context context = MaptripApplication.Instance()
					.getApplicationContext();
			Toast.makeText(context, txt, Toast.LENGTH_LONG).show();
		}
	}

	public static void outputSoundToBluetooth(Context context) {
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Communication mode comes first, then the SCO link is started and SCO routing enabled.
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.startBluetoothSco();
		mAudioManager.setBluetoothScoOn(true);
	}
	
	public static void outputSoundToEarpiece(Context context) {
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.stopBluetoothSco();
		mAudioManager.setBluetoothScoOn(false);
		// With SCO and speakerphone both off in communication mode, output goes to the earpiece.
		mAudioManager.setSpeakerphoneOn(false);
	}

	public static void outputSoundToSpeaker(Context context) {
		AudioManager mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.setSpeakerphoneOn(true);

	}

	public static boolean isTestSoundOutputRunning() {
		return mTestSoundOutputTimer != null;
	}

	
	public static void runTestSoundOutput(boolean isChecked) {
		// Any running timer is stopped first, so repeated calls never stack timers, and false
		// simply stops the test.
		if (mTestSoundOutputTimer != null) {
			mTestSoundOutputTimer.stop();
			mTestSoundOutputTimer = null;
		}

		if (isChecked) {
			mTestSoundOutputTimer = new TimeoutHandler(new TimeoutHandlerListener() {
				@Override
				public void timeout() {
					// Uses speech when TTS is enabled, otherwise the prerecorded clip.
					if (AppSettingsManager.Instance().isTTSEnabled()) {
						MaptripTTSManager.Instance().speak("Folgen Sie dem Strassenverlauf", false);						
					}
					else {
						MaptripMediaQueue.Instance().play("FollowTheCourse");
					}					
					// starte Timer wieder neu
					mTestSoundOutputTimer.start(9000);

				}
			});
			// The first output comes after 2000 ms; each timeout then rearms for 9000 ms until
			// stopped.
			mTestSoundOutputTimer.start(2000);
		}
	}

	public static void switchAudioDeviceMediabox(boolean audioActive) {
		
		Log.d("SoundHelper", "switchAudioDeviceMediabox " + audioActive);
		
		try {
			File pathFile = new File("/uci/audio/switch_mode");
			FileOutputStream fileOutputStream = new FileOutputStream(pathFile);
			
			try
			{
				// Writes "1" when audio is active and "0" otherwise. The stream is closed in
				// finally even if the write throws.
				byte[] content = audioActive?"1".getBytes():"0".getBytes();
				fileOutputStream.write(content);
			}
			finally
			{
				fileOutputStream.close();
			}
		} catch (Exception e) {
			// Fehler beim Schreiben werden ignoriert
		} 		
	}
}
