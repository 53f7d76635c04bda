/*
 * Variant without map mode selection, which makes the inherited isDownloadRequired always false;
 * calling-app data updates are also off.
 */
package de.velravik.settings;

import android.content.Context;

public class VNaviAccessSettingsManager extends VNaviSettingsManager {

	public VNaviAccessSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean isMapModeSelectable() {
		return false;
	}

	@Override
	public boolean isUpdateCallingAppDataEnabled()
	{
		return false;
	}
}
