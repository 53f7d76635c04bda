package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * The Class History.
 */
public final class History
{
	/**
	 * Gets the history iterator.
	 *
	 * @return the history iterator
	 */
	public static Iterable<Waypoint> getHistoryIterator()
	{
		// History access uses the same dispatch: direct on the valid MapView thread, otherwise
		// marshalled through ApiCallHelper.
		if (MapView.isValidThread()) 
		{
			return getHistoryIteratorNative();
		}

		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return getHistoryIteratorNative();
			}

		});
		return apiCall.execute();
	}

	/**
	 * Removes the at.
	 *
	 * @param pos
	 *    the pos
	 * @return the api error
	 */
	public static ApiError removeAt(final int pos)
	{
		// pos is an int position passed to native code without a bounds check on the Java side.
		if (MapView.isValidThread()) 
		{
			return removeAtNative(pos);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return removeAtNative(pos);
			}

		});
		return  apiCall.execute();
	}

	/**
	 * Removes the all.
	 *
	 * @return the api error
	 */
	public static ApiError removeAll()
	{
		// Removes every history entry through a single native call.
		if (MapView.isValidThread()) 
		{
			return removeAllNative();
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return removeAllNative();
			}

		});
		return  apiCall.execute();
	}

	/**
	 * Adds the history entry.
	 *
	 * @param wpt
	 *    the wpt
	 * @return the api error
	 */
	public static ApiError addHistoryEntry(final Waypoint wpt)
	{
		// wpt is passed to native code as given, including null.
		if (MapView.isValidThread()) 
		{
			return addHistoryEntryNative(wpt);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return addHistoryEntryNative(wpt);
			}

		});
		return  apiCall.execute();
	}

	/**
	 * Gets the history iterator native.
	 *
	 * @return the history iterator native
	 */
	private static native Iterable<Waypoint> getHistoryIteratorNative();

	/**
	 * Removes the at native.
	 *
	 * @param pos
	 *    the pos
	 * @return the api error
	 */
	private static native ApiError removeAtNative(int pos);

	/**
	 * Removes the all native.
	 *
	 * @return the api error
	 */
	private static native ApiError removeAllNative();

	/**
	 * Adds the history entry native.
	 *
	 * @param wpt
	 *    the wpt
	 * @return the api error
	 */
	private static native ApiError addHistoryEntryNative(Waypoint wpt);

	/**
	 * Loads the shared library libmaptripApi.so
	 */
	static
	{
		System.loadLibrary("maptripApi");
	}

}
