/*
 * Resource manager variant with no splash URI, no added preferences and a red progress bar.
 */
package de.velravik.resource;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceScreen;

import de.velravik.maptripapplib.R;

public class ResourceManagerTormaxx extends ResourceManagerMaptrip {

	public ResourceManagerTormaxx(Context context) {
		super(context);
	}

	@Override
	public Uri getSplashScreenUri() {
		// Callers of this URI must handle a null return.
		return null;
	}
	
	@Override
	public void setPreference(PreferenceScreen root, Activity activity, boolean insideSettingsFragment) {
	}
	
    @Override
	public int getColorProgressBar() {
		return R.color.red;
	}
}
