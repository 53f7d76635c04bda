/*
 * Application entry point. It keeps a static instance, reads the build's product from the
 * app_version string, and maps that product to its start screen. Crash reporting is set up in
 * onCreate only when server_crashreport is non-blank, and isACRAEnabled tells other code whether
 * that happened.
 */
package de.velravik.maptrip;

import android.app.Application;

import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptripapplib.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

/**
 * The Application: names the product the build starts (string resource app_version, an AppVersion
 * name) with its start and map screens, and sets up crash reporting when an address for the
 * reports is configured (string resource server_crashreport).
 */
public class MaptripApplication extends Application {

	/**
	 * Set in onCreate; the static getters check it before reading resources.
	 */
	private static MaptripApplication instance = null;
	private static AppVersion appVersion = null;
	private static boolean acraEnabled = false;

	public static MaptripApplication Instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initCrashReports();
	}

	private void initCrashReports() {
		String reportUri = getString(R.string.server_crashreport).trim();
		// A blank report address leaves ACRA uninitialised and acraEnabled false.
		if (reportUri.length() == 0)
			return;
		ConfigurationBuilder config = new ConfigurationBuilder(this)
				.setFormUri(reportUri)
				// as JSON: the form sender fails on any report field not collected, and
				// USER_COMMENT is filled only by the crash dialog
				.setReportType(HttpSender.Type.JSON)
				.setReportingInteractionMode(ReportingInteractionMode.SILENT);
		// SILENT sends crash reports without asking the user.
		ACRA.init(this, config);
		acraEnabled = true;
	}

	/**
	 * The product of this build; NONE before the application is created.
	 */
	public static AppVersion getAppVersion() {
		// Cached after the first successful read. Enum valueOf throws IllegalArgumentException if
		// the resource string names no AppVersion constant.
		if (appVersion == null) {
			if (instance == null)
				return AppVersion.NONE;
			appVersion = AppVersion.valueOf(instance.getString(R.string.app_version).trim());
		}
		return appVersion;
	}

	/**
	 * The product's start screen.
	 */
	public static Class<?> getStartActivity() {
		// VNAVI and VNAVI_AMAZON share one start screen; every product not listed, NONE included,
		// gets StartActivity.
		switch (getAppVersion()) {
		case MAPTRIP_IDRIVE:
			return StartActivityIDrive.class;
		case MAPTRIP_STORE:
			return StartActivityMapTripStore.class;
		case MAPTRIP_EHORIZON:
			return StartActivityMapTripEHorizon.class;
		case VNAVI:
		case VNAVI_AMAZON:
			return StartActivityVNavi.class;
		case VNAVI_ACCESS:
			return StartActivityVNaviAccess.class;
		default:
			return StartActivity.class;
		}
	}

	/**
	 * The map screen.
	 */
	public static Class<?> getMapActivity() {
		return CompanionActivity.class;
	}

	/**
	 * True when crash reports are collected (ACRA is set up).
	 */
	public static boolean isACRAEnabled() {
		return acraEnabled;
	}
}
