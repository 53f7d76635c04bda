/*
 * Speaks navigation text through a Vocalizer engine and decides whether language data is installed
 * or can be installed from an APK. The constructor creates the engine and starts initialization.
 * The engine then calls onStateChanged: at the initialized state a voice matching the locale is
 * loaded, and at the ready state the listener is told initialization succeeded. Priority output
 * works through two flags. A priority speak arms nextOutputPriority. The start callback turns it
 * into isPriorityOutput, which makes speak refuse text until the completion callback clears it.
 */
package de.velravik.sound;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.ixnotec.android.vocalizer.VocalizerEngine;
import com.ixnotec.android.vocalizer.VocalizerEngineListener;
import com.ixnotec.android.vocalizer.VocalizerSpeechItem;
import com.ixnotec.android.vocalizer.VocalizerVoice;

import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.SystemManager;

import java.io.File;
import java.util.Locale;

public class NuanceTTS implements VocalizerEngineListener, TTSInterface {
	private static final String LANGUAGE_APP = "de.velravik.maptrip.languagepack";
	private static final String LANGUAGE_APP_DE = "de.velravik.maptrip.languagepack.de";
	private static final String LANGUAGE_APP_EN = "de.velravik.maptrip.languagepack.en";
	private static final String LANGUAGE_APP_FR = "de.velravik.maptrip.languagepack.fr";
	private static final String LANGUAGE_APP_ES = "de.velravik.maptrip.languagepack.es";

	private static final String TAG = "NuanceTTS";

	private VocalizerEngine ttsEngine = null;
	/**
	 * While true, speak returns false without calling the engine.
	 */
	private boolean isMute = false;
	/**
	 * Set while a priority item is playing; speak rejects all text while it is true.
	 */
	private boolean isPriorityOutput = false;
	/**
	 * Armed by a priority speak and consumed by the next start callback, which promotes it to
	 * isPriorityOutput.
	 */
	private boolean nextOutputPriority = false;
	private MaptripTTSListener ttsListener;
	private Context context;
	private Locale locale;

	public NuanceTTS(Context appContext, Locale locale, MaptripTTSListener listener) {
		this.context = appContext;
		this.ttsListener = listener;
		this.locale = locale;
		isPriorityOutput = false;
		nextOutputPriority = false;
		initializeSpeechEngine();
	}

	@Override
	public void unInit() {
		// Releases the engine only if it finished initializing, and always drops the reference.
		// After that, speak, setVolume and isSpeaking do nothing or return false.
		if (ttsEngine != null) {
			if (ttsEngine.isInitialized()) {
				ttsEngine.release();
			}
			ttsEngine = null;
		}
	}

	@Override
	public boolean speak(String text, boolean forced, boolean priority) {
		nextOutputPriority = priority;
		// A new priority request clears the blocking flag, so it can interrupt output that is
		// itself marked as priority.
		if (priority) {
			isPriorityOutput = false;
		}

		return speak(text, forced);
	}

	@Override
	public boolean speak(String text, boolean forced) {
		boolean result = false;

		// Returns false, with nothing queued, when the engine is muted, missing, uninitialized or
		// busy with priority output.
		if ((isMute == false) && ttsEngine != null && ttsEngine.isInitialized() == true && isPriorityOutput == false) {
			String pausedText;
			// Sentence breaks become an escape-prefixed 300 ms pause tag, and the period itself is
			// dropped. For example, "Turn left. Then right" becomes "Turn left" + ESC +
			// "\pause=300\Then right". If the text contains ".;", only those pairs are replaced
			// and ". " is left as it is.
			if (text.contains(".;")) {
				pausedText = text.replace(".;", Character.toString('\033') + "\\pause=300\\");
			} else {
				pausedText = text.replace(". ", Character.toString('\033') + "\\pause=300\\");
			}

			// The forced flag is passed to the engine inverted. Success means only that the engine
			// returned an item.
			VocalizerSpeechItem speechItem = ttsEngine.speak(pausedText, !forced, "text_id");

			if (speechItem != null) {
				result = true;
			}
		}

		return result;
	}

	public void setVolume(int volume) {
		if (ttsEngine != null && ttsEngine.isInitialized() == true) {
			ttsEngine.setSpeechVolume(volume);
		}
	}

	public void onSpeakElementStarted(String id) {
		Log.v(TAG, "Started text with id: " + id);

		// ttsActive(true) is sent only for items started after a priority request.
		if (nextOutputPriority == true) {
			isPriorityOutput = true;
			nextOutputPriority = false;

			if (ttsListener != null) {
				ttsListener.ttsActive(true);
			}
		}
	}

	public void onSpeakElementCompleted(String id) {
		Log.v(TAG, "Completed text with id: " + id);

		// Runs on every completed item, priority or not, so the listener gets ttsActive(false)
		// even when no ttsActive(true) came before it.
		isPriorityOutput = false;

		if (ttsListener != null) {
			ttsListener.ttsActive(false);
		}
	}

	@Override
	public void onVoiceListChanged() {
	}

	private void initializeSpeechEngine() {
		ttsEngine = new VocalizerEngine(context);
		ttsEngine.setListener(this);
		ttsEngine.initialize();
	}

	@Override
	public void onStateChanged(int state) {
		// With no listener, every state is ignored, including the voice loading at the initialized
		// state.
		if (ttsListener != null) {
			switch (state) {
			case 1:
				Log.i(TAG, "onStateChanged STATE_UNINITIALIZED");
				break;

			case 2:
				Log.i(TAG, "onStateChanged STATE_INITIALIZED");
				loadVoice();
				break;

			case 3:
				Log.i(TAG, "onStateChanged STATE_SPEAKING");
				break;

			case 4:
				Log.i(TAG, "onStateChanged STATE_READY");
				// Volume is reset to 100 each time the ready state arrives, before success is
				// reported.
				ttsEngine.setSpeechVolume(100);

				ttsListener.ttsInitSuccessful();
				break;

			case 5:
				Log.i(TAG, "onStateChanged STATE_PAUSED");
				break;

			case 6:
				Log.i(TAG, "onStateChanged STATE_INIT_ERROR");
				ttsListener.ttsInitError(true, true);
				isPriorityOutput = false;
				break;
			}
		}
	}

	/**
	 * Reports an init error when the engine lists no voices or when none matches. For a locale
	 * with no mapped code, neither a voice is loaded nor an error reported.
	 */
	private void loadVoice() {
		VocalizerVoice[] availableVoices = ttsEngine.getVoiceList();
		if (availableVoices == null) {
			ttsListener.ttsInitError(true, false);
		} else {

			if (availableVoices.length == 0) {
				ttsListener.ttsInitError(true, false);
			} else {
				String code = getNuanceLanguageCode(locale);
				String alternativeCode = getNuanceAlternativeLanguageCode(locale);

				if (code != null || alternativeCode != null) {
					for (VocalizerVoice av : availableVoices) {

						Log.i(TAG, "availableVoices " + av.getLanguage() + " " + av.getLanguageTLW());

						// The first voice in list order that matches either code is loaded. For
						// English, "ENG" or "ENU" matches. A null alternative code never matches,
						// because equalsIgnoreCase(null) is false.
						if (av.getLanguageTLW().equalsIgnoreCase(code) == true || av.getLanguageTLW().equalsIgnoreCase(alternativeCode) == true) {
							ttsEngine.loadVoice(av);
							return;
						}
					}
					ttsListener.ttsInitError(true, false);
				}
			}
		}
	}

	@Override
	public void stop() {
		ttsEngine.stop();
	}

	@Override
	public void setMute(boolean mute) {
		this.isMute = mute;
	}

	/**
	 * Maps only the language part of the locale to an engine code, so "de_AT" also yields "GED".
	 * Any language other than de, en, fr or es yields null.
	 */
	private static String getNuanceLanguageCode(Locale loc) {
		String code = null;
		String local = loc.getLanguage().toLowerCase();

		if (local.equals("de")) {
			code = "GED";
		} else if (local.equals("en")) {
			code = "ENG";
		} else if (local.equals("fr")) {
			code = "FRF";
		} else if (local.equals("es")) {
			code = "SPM";
		}

		return code;
	}

	/**
	 * Only English has a second accepted code.
	 */
	private static String getNuanceAlternativeLanguageCode(Locale loc) {
		String code = null;
		String local = loc.getLanguage().toLowerCase();

		if (local.equals("en")) {
			code = "ENU";
		}

		return code;
	}

	@Override
	public Intent getInstallIntent() {
		Intent result = null;
		// Returns null when data is already installed or when no matching APK exists under the
		// root directory.
		if (!isLanguageDataInstalled(context)) {

			String rootDir = SystemManager.searchMaptripRootDir();
			String apkPath = rootDir;
			apkPath += "/maptrip/MaptripLanguagePack.apk";
			File file = new File(apkPath);

			// The generic pack is tried first; the language-specific pack is only a fallback.
			if (file.exists()) {
				result = returnInstallIntent(apkPath);
			} else {
				// The fixed locale, when set, decides this, otherwise the default locale; not the locale the engine was built with.
				Locale loc = ResourceManager.Instance().getFixedLocale() != null ? ResourceManager.Instance().getFixedLocale() : Locale.getDefault();
				String localeStr = loc.getLanguage().toLowerCase();

				if (localeStr.equalsIgnoreCase("de") == true) {
					apkPath = rootDir;
					apkPath += "/maptrip/MaptripLanguagePack_DE.apk";
					file = new File(apkPath);

					if (file.exists()) {
						result = returnInstallIntent(apkPath);
						return result;
					}
				}

				if (localeStr.equalsIgnoreCase("en") == true) {
					apkPath = rootDir;
					apkPath += "/maptrip/MaptripLanguagePack_EN.apk";
					file = new File(apkPath);

					if (file.exists()) {
						result = returnInstallIntent(apkPath);
						return result;
					}
				}

				if (localeStr.equalsIgnoreCase("fr") == true) {
					apkPath = rootDir;
					apkPath += "/maptrip/MaptripLanguagePack_FR.apk";
					file = new File(apkPath);

					if (file.exists()) {
						result = returnInstallIntent(apkPath);
						return result;
					}
				}

				if (localeStr.equalsIgnoreCase("es") == true) {
					apkPath = rootDir;
					apkPath += "/maptrip/MaptripLanguagePack_ES.apk";
					file = new File(apkPath);

					if (file.exists()) {
						result = returnInstallIntent(apkPath);
						return result;
					}
				}
			}
		}
		return result;
	}

	private Intent returnInstallIntent(String fileName) {
		Intent result = null;
		if (fileName == null) {
			return null;
		} else {
			result = new Intent();
		}
		result.setAction(android.content.Intent.ACTION_VIEW);
		String nameString = "file://" + fileName;
		result.setDataAndType(Uri.parse(nameString), "application/vnd.android.package-archive");
		// NEW_TASK lets the intent be started from a non-Activity context, such as the application
		// context.
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}

	/**
	 * Uses the fixed locale if one is set, otherwise the default locale. A language with no engine
	 * code always counts as not installed.
	 */
	public static boolean isLanguageDataInstalled(Context context) {
		boolean ist = false;
		
		Locale loc = Locale.getDefault();
		if (ResourceManager.Instance().getFixedLocale() != null) {
			loc = ResourceManager.Instance().getFixedLocale();
		}

		String code = getNuanceLanguageCode(loc);
		String alternativeCode = getNuanceAlternativeLanguageCode(loc);

		if (code != null || alternativeCode != null) {

			String localeStr = loc.getLanguage().toLowerCase();
			PackageManager pm = context.getPackageManager();
			{

				AppVersion currentAppVersion = MaptripApplication.getAppVersion();

				// Some app versions count as installed without any package check: MAPTRIP and
				// MAPTRIP_BLAULICHT for German, MAPTRIP_FLUCHT for every mapped language.
				if (currentAppVersion == AppVersion.MAPTRIP && localeStr.equalsIgnoreCase("de") == true) {
					ist = true;
				} else {
					if (currentAppVersion == AppVersion.MAPTRIP_FLUCHT) {
						ist = true;
					} else {
						if (currentAppVersion == AppVersion.MAPTRIP_BLAULICHT && localeStr.equalsIgnoreCase("de") == true) {
							ist = true;
						} else {
							// Each package is checked on its own, so a missing generic package
							// does not prevent the language-specific packages from being checked.
							if (isPackageInstalled(pm, LANGUAGE_APP)) {
								ist = true;
							} else {
								if (isPackageInstalled(pm, LANGUAGE_APP_DE) && localeStr.equalsIgnoreCase("de") == true) {
									ist = true;
								} else {
									if (isPackageInstalled(pm, LANGUAGE_APP_EN) && localeStr.equalsIgnoreCase("en") == true) {
										ist = true;
									} else {
										if (isPackageInstalled(pm, LANGUAGE_APP_ES) && localeStr.equalsIgnoreCase("es") == true) {
											ist = true;
										} else {
											if (isPackageInstalled(pm, LANGUAGE_APP_FR) && localeStr.equalsIgnoreCase("fr") == true) {
												ist = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return ist;
	}

	private static boolean isPackageInstalled(PackageManager pm, String packageName) {
		try {
			// A missing package surfaces as NameNotFoundException, which is turned into false.
			return pm.getApplicationInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	@Override
	public boolean isSpeaking() {
		// False after unInit, instead of a NullPointerException.
		if (ttsEngine == null) {
			return false;
		}
		
		return ttsEngine.isSpeaking();
	}
}
