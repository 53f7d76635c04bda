// Stand-in for the native engine's languages (libmaptripApi) in maptripapi.Language.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Language;
import de.velravik.android.maptripapi.enums.ApiError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The languages the map data set names (LANGUAGES in mapset/mapset.properties: ISO 639-2 codes,
 * comma separated), each answering its ISO 639-1 code; the first is active until another is set
 * active. The spoken texts do not depend on it.
 */
@Implements(value = Language.class, isInAndroidSdk = false)
public class ShadowLanguage {

	/** The active language's ISO 639-2 code, null for the data set's first. */
	private static String active;

	@RealObject
	private Language realLanguage;

	/** The data set's languages (ISO 639-2 codes), none before the engine is initialised. */
	private static List<String> languages() {
		List<String> languages = new ArrayList<String>();
		File file = ShadowApi.dataFile(ShadowApi.MAPSET_DESCRIPTION);
		Properties mapset = new Properties();
		if (file == null)
			return languages;
		try (InputStream in = new FileInputStream(file)) {
			mapset.load(in);
		} catch (IOException e) {
			return languages;
		}
		for (String code : mapset.getProperty("LANGUAGES", "").split(","))
			if (!code.trim().isEmpty())
				languages.add(code.trim());
		return languages;
	}

	@Implementation
	protected static Iterable<Language> getAvailableLanguages() {
		return new IteratorImpl<Language>(HandleTable.iterator(languages()), Language.class);
	}

	@Implementation
	protected static synchronized Language getActiveLanguage() {
		List<String> languages = languages();
		String code = active != null ? active : languages.isEmpty() ? null : languages.get(0);
		return code == null ? null
				: ReflectionHelpers.callConstructor(Language.class, ClassParameter.from(int.class, HandleTable.add(code)));
	}

	/** The ISO 639-1 code of the language (e.g. "en" for "eng"); its ISO 639-2 code when it has none. */
	@Implementation
	protected String getLanguageCode() {
		String code = HandleTable.of(realLanguage, String.class);
		for (String iso : Locale.getISOLanguages())
			if (new Locale(iso).getISO3Language().equals(code))
				return iso;
		return code;
	}

	@Implementation
	protected ApiError setAsActiveLanguageNative() {
		String code = HandleTable.of(realLanguage, String.class);
		if (code == null || !languages().contains(code))
			return ApiError.OBJ_NOT_FOUND;
		synchronized (ShadowLanguage.class) {
			active = code;
		}
		return ApiError.OK;
	}

	@Resetter
	public static synchronized void reset() {
		active = null;
	}
}
