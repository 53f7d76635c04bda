/*
 * Variant of ResourceManagerMaptrip that sets splashScreenTimeout to 500, the same value its
 * superclass constructor assigns.
 */
package de.velravik.resource;

import android.content.Context;

public class ResourceManagerMaptripIdrive extends ResourceManagerMaptrip {

	public ResourceManagerMaptripIdrive(Context appContext) {
		super(appContext);
		splashScreenTimeout = 500;
	}
}
