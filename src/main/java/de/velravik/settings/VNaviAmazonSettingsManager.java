/*
 * Variant of the base settings with both in-app billing flags turned off and everything else
 * inherited.
 */
package de.velravik.settings;

import android.content.Context;

public class VNaviAmazonSettingsManager extends VNaviSettingsManager {

	public VNaviAmazonSettingsManager(Context context) {
		super(context);
	}

	@Override
	public boolean isInAppBilling() {
		return false;
	}
	
	@Override
	public boolean isInAppBillingAmazon() {
		return false;
	}
}
