/*
 * Settings variant that shows the device id in the about dialog and enables the reality view
 * signpost. It blocks navigation data type changes, the intelligent wakelock and MTI.
 */
package de.velravik.settings;

import android.content.Context;

public class BlaupunktSettingsManager extends AppSettingsManager {

	protected BlaupunktSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean showDeviceIdInAboutDialog() {
		return true;
	}

	@Override
	public boolean changeNavigationDataTypeAllowed() {
		return false;
	}

	@Override
	public boolean isRealityViewSignpostEnabled() {
		return true;
	}
	
    @Override
	public boolean isIntelligentWakelockAllowed() { 
    	return false;
    }

	@Override
	public boolean isMTIEnabled() {
		return false;
	}
}
