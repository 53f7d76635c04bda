/*
 * Variant of ResourceManagerMaptrip with no splash-screen URI, police car icon names, a white
 * progress bar and a 1.5 cm vehicle icon.
 */
package de.velravik.resource;

import android.content.Context;
import android.net.Uri;

import de.velravik.maptripapplib.R;

public class ResourceManagerMaptripBlaulicht extends ResourceManagerMaptrip {

	public ResourceManagerMaptripBlaulicht(Context appContext) {
		super(appContext);
	}

	@Override
	public Uri getSplashScreenUri() {
		// null here replaces the splash drawable URI that the superclass builds.
		return null;
	}

	@Override
	public String getCarIconName() {
		return "police";
	}
	@Override
	public int getColorProgressBar() {
		return R.color.white;
	}
	@Override
	public String getAlternativeCarIconName() {
		return "policeblue";
	}	
	
	@Override
	public double getVehicleIconSizeCm() {
		return 1.5;
	}
	
}
