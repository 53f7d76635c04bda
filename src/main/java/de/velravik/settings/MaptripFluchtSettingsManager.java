/*
 * License settings variant that hides the disclaimer, shows only the routing settings and turns
 * text-to-speech on.
 */
package de.velravik.settings;

import android.content.Context;

public class MaptripFluchtSettingsManager extends MaptripLicenseSettingsManager {

	protected MaptripFluchtSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean showDisclaimer() {
		return false;
	}
	
	@Override
	public boolean showRoutingSettingOnly() {
		return true;
	}

	@Override
	public boolean isTTSEnabled() {
		return true;
	}
}
