// Stand-in for the native engine's languages (libmaptripApi) in maptripapi.Language.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Language;

import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engine's languages come with the speech data of its resources; the stand-in's resources
 * hold none, so no language is available.
 */
@Implements(value = Language.class, isInAndroidSdk = false)
public class ShadowLanguage {

	@Implementation
	protected static Iterable<Language> getAvailableLanguages() {
		return new IteratorImpl<Language>(HandleTable.iterator(Collections.emptyList()), Language.class);
	}
}
