/*
 * Starts the Facebook SDK at most once per singleton, and only when app settings enable Facebook;
 * Instance() returns null until initialize() runs, and reset() lets the next initialize() start
 * again.
 */
package de.velravik.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;

import de.velravik.settings.AppSettingsManager;

public class FacebookHelper {

	private static FacebookHelper instance = null;

	public static FacebookHelper Instance() {
		return instance;
	}

	public static void reset() {
		instance = null;
	}
	
	private FacebookHelper(Context context) {
		if (AppSettingsManager.Instance().useFacebook()) {
			FacebookSdk.sdkInitialize(context);
		}
	}

	public static FacebookHelper initialize(Context context) {
		if (instance == null) {
			instance = new FacebookHelper(context);
		}
		return instance;
	}
}
