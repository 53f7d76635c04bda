package de.velravik.maptrip.apihelper;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Language;
import de.velravik.resource.ResourceManager;
import de.velravik.sound.MaptripMediaQueue;
import de.velravik.util.Log;

import java.util.Locale;

/**
 * Helper routines related to language support
 *
 */
public class LanguageHelper {
	/**
	 * Set the active language of the API to the language 
	 * of current OS locale or the "fixed" locale if set
	 */
	public static void setActiveLanguage() {
		// The OS locale is read and normalized first, but a fixed locale set in the
		// ResourceManager overrides it below.
		String curLanguage = Locale.getDefault().getLanguage().toLowerCase();
		// nb = nn = no(rway)
		if (curLanguage.equals("nb") || curLanguage.equals("nn"))
			curLanguage = "no";
		if (curLanguage.equals("da"))
			curLanguage = "dk"; // dánskt

		// The fixed locale's code is used exactly as it comes, so the "nb"/"nn" and "da" remapping
		// above does not apply to it.
		if (ResourceManager.Instance().getFixedLocale() != null)
			curLanguage = ResourceManager.Instance().getFixedLocale().getLanguage().toLowerCase();

		setActiveLanguage(curLanguage);

		// The sound path is refreshed after the language switch, since it can depend on the active
		// language.
		MaptripMediaQueue.Instance().setSoundPath(ApiHelper.Instance().getSoundPath());
	}

	/**
	 * Set the active language of the API to the given language code.
	 * If no available language has that code, the active language is left unchanged.
	 * @param lang ISO 639 language code
	 */
	public static void setActiveLanguage(String lang) {
		Log.i("LanguageHelper", "setActiveLanguage " + lang);
		String curLanguage = lang.toLowerCase();

		// The first available language whose code matches, ignoring case, wins. If none match,
		// nothing changes.
		for (Language lng : Language.getAvailableLanguages()) {
			String code = lng.getLanguageCode().toLowerCase();
			Log.v("LanguageHelper", "setActiveLanguage code " + code);
			if (code.equals(curLanguage)) {
				lng.setAsActiveLanguage();
				break;
			}
		}
	}
}
