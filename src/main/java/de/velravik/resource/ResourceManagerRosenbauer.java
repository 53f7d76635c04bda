/*
 * Variant of ResourceManagerMaptrip with no splash-screen URI, no settings entries and a red
 * progress bar.
 */
package de.velravik.resource;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceScreen;

import de.velravik.maptripapplib.R;

public class ResourceManagerRosenbauer extends ResourceManagerMaptrip {

	public ResourceManagerRosenbauer(Context appContext) {
		super(appContext);
	}

	@Override
	public Uri getSplashScreenUri() {
		return null;
	}
	
	/**
	 * The empty body leaves ps as passed, so no imprint entry is added.
	 */
	@Override
	public void setPreference(PreferenceScreen ps, Activity activity, boolean settingsFragment) {}
	
	@Override
	public int getColorProgressBar() {
		return R.color.red;
	}

}
