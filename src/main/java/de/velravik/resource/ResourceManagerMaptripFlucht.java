/*
 * Variant of ResourceManagerMaptrip that returns no splash-screen URI and pins the locale to
 * English.
 */
package de.velravik.resource;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

public class ResourceManagerMaptripFlucht extends ResourceManagerMaptrip {
	public ResourceManagerMaptripFlucht(Context appContext) {
		super(appContext);
	}

	@Override
	public Uri getSplashScreenUri() {
		return null;
	}	
	
	@Override
	public Locale getFixedLocale() {
		return Locale.ENGLISH; 
	}	
	
}
