/*
 * Turns file logging for the map API on and off and sets log levels per category.
 * enableFileLogging builds a timestamped file name under the user data path, creates the logs
 * folder and keeps the name in a static field. configureLogCategories maps each entry's flag to a
 * level.
 */
package de.velravik.maptrip.apihelper;

import android.text.format.DateFormat;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Logging;

import java.io.File;
import java.util.Date;

public class LoggingHelper {
	private static String currentFileName = null;

	public static void enableFileLogging() {
		String timeString = DateFormat.format("yyyy_MM_dd_kk_mm_ss", new Date()).toString();
		currentFileName = ApiHelper.getUserDataPath() + "/logs/log_" + timeString + "_.log";
		// Creates the logs folder, and any missing parent folders, before the API is told to write
		// a file inside it.
		new File(ApiHelper.getUserDataPath() + "/logs/").mkdirs();
		Logging.enableFileLogging(currentFileName, 104857600, 3, false);
	}

	public static void disableFileLogging() {
		Logging.disableFileLogging();
	}


	/**
	 * Configures a set of logging categories with predefined values.
	 * 
	 * @param cats an array containing all log categories to configure
	 */
	public static void configureLogCategories(LoggingHelper.LogCategory[] cats) {
		if (cats != null) {
			int level;
			for (LoggingHelper.LogCategory cat: cats) {
				// An enabled category gets level 100 and a disabled one gets level 0; a null array
				// is skipped.
				level = cat.enabled ? 100 : 0;
				Logging.configureLogCategory(cat.category, level);
			}
		}
	}

	/**
	 * Struct for configureLogCategories
	 */	
	public static class LogCategory {
		public String category;
		public boolean enabled;

		public LogCategory() { }

		public LogCategory(String cat, boolean enabled) {
			this.category = cat;
			this.enabled = enabled;
		}
	}	
	
}
