// Stand-in for the native engine's start-up and system attributes (libmaptripApi) in maptripapi.Api.
package de.velravik.stubs;

import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.SystemAttribute;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Initialises on the map data set of a data directory, reading its description
 * (mapset/mapset.properties), vehicle profiles and the routing options kept in the user directory;
 * answers the system attributes: those of the map data from the description, the paths from what the
 * app set.
 */
@Implements(value = Api.class, isInAndroidSdk = false)
public class ShadowApi {

	/** The data set's description, relative to the data directory. */
	static final String MAPSET_DESCRIPTION = "mapset/mapset.properties";

	private static String applicationPath, userDataPath, tempPath, resourcePath, dataPath;
	private static Properties mapset;
	private static boolean initialized;
	private static ApiError lastError = ApiError.OK;
	private static String lastErrorDescription = "";

	static synchronized void setSystemPaths(String application, String userData, String temp) {
		applicationPath = application;
		userDataPath = userData;
		tempPath = temp;
	}

	@Implementation
	protected static synchronized ApiError initialize(String dataPath, String resourcePath, String mapservicesXml,
			ComputationSite geocoding, ComputationSite navigation, ComputationSite map, ComputationSite poi,
			ComputationSite traffic) {
		if (initialized)
			return result(ApiError.OPERATION_INVALID, "already initialized");
		if (dataPath == null || !new File(dataPath).isDirectory())
			return result(ApiError.WRONG_PATH, "no map data directory " + dataPath);
		Properties description = new Properties();
		try (InputStream in = new FileInputStream(new File(dataPath, MAPSET_DESCRIPTION))) {
			description.load(in);
		} catch (IOException e) {
			return result(ApiError.FILE_SYSTEM, "cannot read " + MAPSET_DESCRIPTION + ": " + e.getMessage());
		}
		if (!ShadowVehicleProfile.load(dataPath))
			return result(ApiError.FILE_SYSTEM, "no vehicle profiles in " + ShadowVehicleProfile.TEMPLATE);
		ShadowNavigation.loadOptions();
		mapset = description;
		ShadowPoiSource.configure(mapservicesXml);
		ShadowApi.resourcePath = resourcePath;
		ShadowApi.dataPath = dataPath;
		initialized = true;
		return result(ApiError.OK, "");
	}

	@Implementation
	protected static synchronized ApiError uninitialize() {
		initialized = false;
		return ApiError.OK;
	}

	static synchronized ApiError result(ApiError error, String description) {
		lastError = error;
		lastErrorDescription = description;
		return error;
	}

	@Implementation
	protected static synchronized ApiError getLastError() {
		return lastError;
	}

	@Implementation
	protected static synchronized String getLastErrorDescription() {
		return lastErrorDescription;
	}

	/** Map data attributes the data set does not name are absent (null). */
	@Implementation
	protected static synchronized String getSystemAttributeNative(SystemAttribute attribute) {
		switch (attribute) {
		case API_APPLICATION_PATH:
			return applicationPath;
		case API_OS_USER_DATA_PATH:
			return userDataPath;
		case API_TEMP_PATH:
			return tempPath;
		case API_RESOURCE_PATH:
			return resourcePath;
		default:
			return mapset == null ? null : mapset.getProperty(attribute.name());
		}
	}

	static synchronized boolean isInitialized() {
		return initialized;
	}

	/** A file of the map data set the engine was initialised on (null before). */
	static synchronized File dataFile(String relativePath) {
		return dataPath == null ? null : new File(dataPath, relativePath);
	}

	@Resetter
	public static synchronized void reset() {
		applicationPath = userDataPath = tempPath = resourcePath = dataPath = null;
		mapset = null;
		initialized = false;
		lastError = ApiError.OK;
		lastErrorDescription = "";
	}
}
