/*
 * Base license settings that shows the device id and allows live destination search but not the
 * general live service. It also enables MTI and license change info and consumes navigation
 * intents.
 */
package de.velravik.settings;

import android.content.Context;

public class MaptripLicenseSettingsManager extends AppSettingsManager {

	protected MaptripLicenseSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean showDeviceIdInAboutDialog() {
		return true;
	}

	@Override
	public boolean isLiveServiceAllowed() {
		return false;
	}

	@Override
	public boolean isSearchDestinationLiveServiceAllowed() {

		return true;
	}

	@Override
	public boolean isMTIEnabled() {
		return true;
	}

	@Override
	public boolean isConsumeGoogleNavigationIntent() {
		return true;
	}

	@Override
	public boolean showLicenseChangedInfo() { return true; }
}
