/*
 * Resource manager variant that sets the splash screen timeout to 1000 and looks up its splash
 * image by the name splash in the app's own drawable resources.
 */
package de.velravik.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceManagerSplash extends ResourceManagerMaptrip {

	public ResourceManagerSplash(Context context) {
		super(context);
		splashScreenTimeout = 1000;
	}
	
	public Drawable getSplashScreenDrawable() {
		return appContext.getResources().getDrawable(getResourceIdByName(appContext.getPackageName(), "drawable", "splash"));
	}	
}
