/*
 * Variant of ResourceManagerMaptrip with a splash timeout of 1000 and a logo looked up by name.
 */
package de.velravik.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceManagerNavilock extends ResourceManagerMaptrip {
	private Drawable splashDrawable = null;

	public ResourceManagerNavilock(Context appContext) {
		super(appContext);
		splashScreenTimeout = 1000;
	}

	/**
	 * @see de.velravik.resource.ResourceManager#getLogoDrawable()
	 */
	@Override
	public Drawable getLogoDrawable() {
		// The id of the drawable named logo is looked up with this app's package name on each
		// call.
		return appContext.getResources().getDrawable(getResourceIdByName(appContext.getPackageName(), "drawable", "logo"));
	}
	
}
