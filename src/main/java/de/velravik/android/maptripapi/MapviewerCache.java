package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * Contains cache-related operations.
 */
public final class MapviewerCache {
	/**
	 * Each private native here has a public wrapper that makes sure it runs on the MapView thread.
	 */
	private static native ApiError localCacheClearNative();

	/**
	 * Clears the local cache.
	 * 
	 * @return {@link ApiError#SUCCESS} if the 2nd level cache has been cleared,
	 *         else an error
	 */
	public static ApiError localCacheClear() {
		// Runs directly on the MapView thread. From any other thread ApiCallHelper runs the clear
		// there and returns its status.
		final ApiError status;
		if (MapView.isValidThread())
			status = localCacheClearNative();
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return localCacheClearNative();
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	private static native ApiError localCacheSetMaxNumTilesNative(int maxNumTiles);

	/**
	 * Sets the maximum number of tiles to be kept in the 2nd level cache.
	 * 
	 * @param maxNumTiles
	 *            Maximum number of tiles
	 *
	 * @return {@link ApiError#SUCCESS} if the maximum number of tiles was set,
	 *         else an error
	 */
	public static ApiError localCacheSetMaxNumTiles(final int maxNumTiles) {
		// The same dispatch as localCacheClear. maxNumTiles is final so the Callable can capture
		// it.
		final ApiError status;
		if (MapView.isValidThread())
			status = localCacheSetMaxNumTilesNative(maxNumTiles);
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return localCacheSetMaxNumTilesNative(maxNumTiles);
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	private static native ApiError enableLocalCacheNative();

	/**
	 * Enables the local cache.
	 *
	 * @return {@link ApiError#SUCCESS} if the local cache has been enabled,
	 *         else an error
	 */
	public static ApiError enableLocalCache() {
		// Uses the same thread dispatch, so enabling the cache always runs on the MapView thread.
		final ApiError status;
		if (MapView.isValidThread())
			status = enableLocalCacheNative();
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return enableLocalCacheNative();
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	private static native ApiError disableLocalCacheNative();

	/**
	 * Disables the local cache.
	 *
	 * @return {@link ApiError#SUCCESS} if the 2nd level cache has been
	 *         disabled, else an error
	 */
	public static ApiError disableLocalCache() {
		// Uses the same thread dispatch, so disabling the cache always runs on the MapView thread.
		final ApiError status;
		if (MapView.isValidThread())
			status = disableLocalCacheNative();
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return disableLocalCacheNative();
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	/**
	 * The two Waypoints form the corners of the rectangle. Ranges for the int parameters are
	 * checked only on the native side.
	 */
	private static native ApiError loadRegionIntoLocalCacheNative(
			Waypoint bottomLeftWGS84, Waypoint topRightWGS84,
			int tileType, int zoomLevel, int maxTiles,
			int maxSize);

	/**
	 * Loads a geographic region (a rectangle surrounded by two wgs84 positions)
	 * into the local cache with the specified tile type.
	 * 
	 * @param bottomLeftWGS84
	 *            the wgs84 position describing the bottom left position of the region.
	 * @param topRightWGS84
	 *            the wgs84 position describing the top right position of the region.
	 * @param tileType
	 *            the type of the tiles to load.
	 * @param zoomLevel
	 *            the level of zoom to load.
	 * @param maxTiles
	 *            the maximum number of tiles that should be cached.
	 * @param maxSize
	 *            the maximum size that should be cached.
	 *
	 * @return {@link ApiError#SUCCESS} if the region has been loaded into the
	 *         2nd level cache, else an error
	 */
	public static ApiError loadRegionIntoLocalCache(final Waypoint bottomLeftWGS84, final Waypoint topRightWGS84, final int tileType, final int zoomLevel, final int maxTiles,
			final int maxSize) {
		// All six arguments are final so the Callable can capture them, and both paths pass them
		// to the native call in the same order.
		final ApiError status;
		if (MapView.isValidThread())
			status = loadRegionIntoLocalCacheNative(bottomLeftWGS84, topRightWGS84, tileType, zoomLevel, maxTiles, maxSize);
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return loadRegionIntoLocalCacheNative(bottomLeftWGS84, topRightWGS84, tileType, zoomLevel, maxTiles, maxSize);
						}
					});
			status = apiCall.execute();
		}
		return status;
	}


	private static native ApiError clear_1st_level_cacheNative();

	/**
	 * Clears the 1st level cache.
	 *
	 * @return {@link ApiError#SUCCESS} if the 1st level cache has been cleared,
	 *         else an error
	 */
	public static ApiError clear_1st_level_cache() {
		// Uses the same thread dispatch, so the 1st level cache is always cleared on the MapView
		// thread.
		final ApiError status;
		if (MapView.isValidThread())
			status = clear_1st_level_cacheNative();
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return clear_1st_level_cacheNative();
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	static {
		// Loads the library that every static native method in this class needs.
		System.loadLibrary("maptripApi");
	}
}
