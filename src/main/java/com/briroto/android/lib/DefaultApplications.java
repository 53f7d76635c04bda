/*
 * Builds the built-in catalog of two messaging applications for the running platform. On iOS the
 * entries launch through URIs, are detected by URL scheme, and carry a store link for installing.
 * On Android they launch as activities with a SEND action, plain-text type and the new-task flag,
 * and are detected and installed by package name. Any other platform name gives an empty list.
 * Icons are cached images that use the passed library instance's image cache.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GApplication;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Platform;

class DefaultApplications implements GCommon {
	/**
	 * Same value as Android's Intent.FLAG_ACTIVITY_NEW_TASK; setLaunchFlags passes it to the
	 * intent unchanged.
	 */
	public static final int FLAG_ACTIVITY_NEW_TASK = 0x10000000;

	static public GVector<GApplication> createDefaultApplications(
			GBrirotoPrivate briroto) {
		GVector<GApplication> result = new GVector<GApplication>();
		String os = Platform.getOsName();
		if (os.equals("ios")) {
			addIosApplications(briroto, result);
		} else if (os.equals("android")) {
			addAndroidApplications(briroto, result);
		}
		return result;
	}

	static private void addIosApplications(GBrirotoPrivate briroto,
			GVector<GApplication> apps) {
		GApplicationPrivate chaton = new ApplicationImpl();
		chaton.setSubtype(staticString("chaton"));
		chaton.setName(staticString("ChatOn"));
		chaton.setIcon(createIcon(briroto, staticString("https://cdn.example/icons/chaton.png")));
		// The install scheme becomes the intent data in isInstalled, while the install URI is what
		// install opens.
		chaton.setInstallScheme(staticString("chaton:"));
		chaton.setInstallUri(staticString("http://itunes.com/apps/chaton"));
		chaton.setLaunchMode(staticString("uri"));
		// %TEXT% and %URL% are replaced with URL-encoded invite fields at send time. No direct URI
		// is set, so canAddressPerson is false.
		chaton.setLaunchUri(staticString("ChatON://sendTextMessage?text=%TEXT%&url=%URL%"));
		apps.addElement(chaton);

		GApplicationPrivate kik = new ApplicationImpl();
		kik.setSubtype(staticString("kik"));
		kik.setName(staticString("Kik Messenger"));
		kik.setIcon(createIcon(briroto, staticString("https://cdn.example/icons/kik.png")));
		kik.setInstallScheme(staticString("card:"));
		kik.setInstallUri(staticString("http://itunes.com/apps/kikmessenger"));
		kik.setLaunchMode(staticString("uri"));
		// %GLY_ARGS% expands to the ticket's return-URI arguments only when a ticket is given;
		// otherwise the token stays in the URI.
		kik.setLaunchUri(staticString("card://launch.example#%GLY_ARGS%"));
		apps.addElement(kik);
	}

	static private void addAndroidApplications(GBrirotoPrivate briroto,
			GVector<GApplication> apps) {
		GApplicationPrivate chaton = new ApplicationImpl();
		chaton.setSubtype(staticString("chaton"));
		chaton.setName(staticString("ChatOn"));
		chaton.setIcon(createIcon(briroto, staticString("https://cdn.example/icons/chaton.png")));
		// No install URI is set here, so canInstall depends on this package name alone.
		chaton.setInstallPackage(staticString("com.sec.chaton"));
		chaton.setLaunchMode(staticString("activity"));
		chaton.setLaunchPackage(staticString("com.sec.chaton"));
		chaton.setLaunchClassName(staticString("com.sec.chaton.BootstrapActivity"));
		chaton.setLaunchAction(staticString("android.intent.action.SEND"));
		chaton.setLaunchMimeType(staticString("text/plain"));
		chaton.setLaunchFlags(FLAG_ACTIVITY_NEW_TASK);
		// The same text goes out under two extra names. Both values are filled from the invite's
		// text when the intent is built.
		chaton.addLaunchArgument(GCP.METHOD_ARGUMENT_TYPE_STRING, staticString("android.intent.extra.TEXT"), staticString("%TEXT%"));
		chaton.addLaunchArgument(GCP.METHOD_ARGUMENT_TYPE_STRING, staticString("sms_body"), staticString("%TEXT%"));
		apps.addElement(chaton);

		GApplicationPrivate kik = new ApplicationImpl();
		kik.setSubtype(staticString("kik"));
		kik.setName(staticString("Kik Messenger"));
		kik.setIcon(createIcon(briroto, staticString("https://cdn.example/icons/kik.png")));
		kik.setInstallPackage(staticString("kik.android"));
		kik.setLaunchMode(staticString("activity"));
		kik.setLaunchPackage(staticString("kik.android"));
		kik.setLaunchClassName(staticString("kik.android.chat.activity.KikPlatformLanding"));
		kik.setLaunchAction(staticString("android.intent.action.SEND"));
		kik.setLaunchMimeType(staticString("text/plain"));
		kik.setLaunchFlags(FLAG_ACTIVITY_NEW_TASK);
		kik.addLaunchArgument(GCP.METHOD_ARGUMENT_TYPE_STRING, staticString("android.intent.extra.TEXT"), staticString("%TEXT%"));
		kik.addLaunchArgument(GCP.METHOD_ARGUMENT_TYPE_STRING, staticString("sms_body"), staticString("%TEXT%"));
		apps.addElement(kik);

	}

	/**
	 * briroto must be non-null, since its image cache is attached to every icon.
	 */
	static public GImage createIcon(GBrirotoPrivate briroto, String url) {
		GImagePrivate result = new CachedImage(url, null);
		result.attachCache(briroto.getImageCache());
		return result;
	}

	/**
	 * Returns its argument unchanged.
	 */
	static public String staticString(String s) {
		return s;
	}
}
