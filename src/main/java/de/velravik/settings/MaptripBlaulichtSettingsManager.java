/*
 * License settings variant that hides the disclaimer and selects the blaulicht map color profile.
 */
package de.velravik.settings;

import android.content.Context;

public class MaptripBlaulichtSettingsManager extends MaptripLicenseSettingsManager {

	protected MaptripBlaulichtSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean showDisclaimer() {
		return false;
	}
	
	@Override
	public String getMapColorProfile() {
		return "blaulicht";
	}
}
