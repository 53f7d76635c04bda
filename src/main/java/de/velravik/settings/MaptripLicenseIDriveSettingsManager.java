/*
 * License settings variant for key-driven rather than touch-driven use. Key events, a simple menu
 * with the settings inside it, and media box audio switching are on. Touch, the disclaimer, nice
 * animations and the more menu are off.
 */
package de.velravik.settings;

import android.content.Context;

public class MaptripLicenseIDriveSettingsManager extends MaptripLicenseSettingsManager {

	protected MaptripLicenseIDriveSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean useKeyEvents()
	{
		return true;
	}
	
	@Override
	public boolean useSimpleMenu() { return true; }
	
	@Override
	public boolean doSwitchAudioDeviceMediaBox() { return true; }

	@Override
	public boolean showDisclaimer() {
		return false;
	}

	@Override
	public boolean isSettingsInsideMainMenu() {
		return true;
	}
	
	@Override
	public boolean isUseNiceAnimations() {

		return false;
	}

	@Override
	public boolean isShowMoreMenu() {
		return false;
	}
	
	@Override
	public boolean isTouchAvailable() {
		return false;
	}
}
