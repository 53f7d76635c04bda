/*
 * Settings variant that differs from the base only in that it does not consume navigation intents.
 */
package de.velravik.settings;

import android.content.Context;

public class NavilockSettingsManager extends AppSettingsManager {

	protected NavilockSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean isConsumeGoogleNavigationIntent() {
		return false;
	}
}
