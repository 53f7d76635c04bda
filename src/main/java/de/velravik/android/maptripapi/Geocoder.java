package de.velravik.android.maptripapi;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;

import java.util.concurrent.Callable;

/**
 * The Class Geocoder.
 */
public final class Geocoder
{
	/** The task listener. */
	private static TaskListener taskListener;

	/**
	 * List available countries.
	 *
	 * @return the iterable
	 */
	public static Iterable<Waypoint> listAvailableCountries()
	{
		// Native calls run directly only when MapView reports the current thread as valid; every
		// other thread must go through ApiCallHelper so the native library is entered from the
		// valid thread.
		if (MapView.isValidThread())
		{
			return listAvailableCountriesNative();
		}

		// The callable is handed to ApiCallHelper and execute() blocks the caller until the result
		// comes back, so this method is synchronous on either path.
		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return listAvailableCountriesNative();
			}

		});
		// The cast restates the helper's type parameter; any exception thrown by the native call
		// surfaces however ApiCallHelper.execute reports it.
		return apiCall.execute();
	}

	/**
	 * List cities.
	 *
	 * @param city
	 *    the city
	 * @param country
	 *    the country
	 * @return the iterable
	 */
	public static Iterable<Waypoint> listCities(final String city, final String country)
	{
		// Same thread dispatch as listAvailableCountries: call directly on the valid thread,
		// otherwise marshal through ApiCallHelper.
		if (MapView.isValidThread())
		{
			return listCitiesNative(city, country);
		}

		// city and country are final so the anonymous Callable can capture them; they are passed
		// to native code unchanged, including null.
		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return listCitiesNative(city, country);
			}

		});
		return apiCall.execute();
	}

	/**
	 * List post codes.
	 *
	 * @param postCode
	 *    the post code
	 * @param country
	 *    the country
	 * @return the iterable
	 */
	public static Iterable<Waypoint> listPostCodes(final String postCode, final String country)
	{
		if (MapView.isValidThread())
		{
			return listPostCodesNative(postCode, country);
		}

		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return listPostCodesNative(postCode, country);
			}

		});
		return apiCall.execute();
	}

	/**
	 * List streets.
	 *
	 * @param index
	 *    the index
	 * @param street
	 *    the street
	 * @return the iterable
	 */
	public static Iterable<Waypoint> listStreets(final int index, final String street)
	{
		// The index argument is passed through unchecked; its meaning and valid range are defined
		// by the native side.
		if (MapView.isValidThread())
		{
			return listStreetsNative(index, street);
		}

		// index and street are captured by the Callable and passed to native code as given.
		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return listStreetsNative(index, street);
			}

		});
		return apiCall.execute();
	}

	/**
	 * List house numbers.
	 *
	 * @param index
	 *    the index
	 * @param housenumber
	 *    the housenumber
	 * @return the iterable
	 */
	public static Iterable<Waypoint> listHouseNumbers(final int index, final String housenumber)
	{
		// Same dispatch pattern; index and housenumber go to native code unchanged.
		if (MapView.isValidThread())
		{
			return listHouseNumbersNative(index, housenumber);
		}

		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return listHouseNumbersNative(index, housenumber);
			}

		});
		return apiCall.execute();
	}

	/**
	 * List cross roads.
	 *
	 * @param index
	 *    the index
	 * @param crossroad
	 *    the crossroad
	 * @return the iterable
	 */
	public static Iterable<Waypoint> listCrossRoads(final int index, final String crossroad)
	{
		// Same dispatch pattern; index and crossroad go to native code unchanged.
		if (MapView.isValidThread())
		{
			return listCrossRoadsNative(index, crossroad);
		}

		ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {

			@Override
			public Iterable<Waypoint> call() throws Exception {
				return listCrossRoadsNative(index, crossroad);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Gets the next possible chars.
	 *
	 * @return the next possible chars
	 */
	public static String getNextPossibleChars()
	{
		// Takes no arguments, so the result depends only on state held by the native side.
		if (MapView.isValidThread())
		{
			return getNextPossibleCharsNative();
		}

		ApiCallHelper<String> apiCall = new ApiCallHelper<String>(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return getNextPossibleCharsNative();
			}

		});
		return apiCall.execute();
	}

	/**
	 * List address.
	 *
	 * @param wpt
	 *    Way point
	 * @return the task
	 */
	public static Task<Iterable<Waypoint>> listAddress(final Waypoint wpt)
	{
		// This and the other Task-returning methods return the Task as soon as the native call
		// hands it over; results come later through the listener set by registerTaskListener.
		if (MapView.isValidThread())
		{
			return listAddressNative(wpt);
		}

		// Only the creation of the Task is marshalled to the valid thread; the work the Task
		// stands for is not waited on here.
		ApiCallHelper<Task<Iterable<Waypoint>>> apiCall = new ApiCallHelper<Task<Iterable<Waypoint>>>(new Callable<Task<Iterable<Waypoint>>>() {

			@Override
			public Task<Iterable<Waypoint>> call() throws Exception {
				return listAddressNative(wpt);
			}

		});
		return apiCall.execute();
	}

	/**
	 * List address expression.
	 *
	 * @param expression
	 *    the expression
	 * @param country
	 *    Country
	 * @return the task
	 */
	public static Task<Iterable<Waypoint>> listAddressExpression(final String expression, final String country)
	{
		// expression and country go to native code unchanged; the returned Task is reported
		// through the registered TaskListener.
		if (MapView.isValidThread())
		{
			return listAddressExpressionNative(expression, country);
		}

		ApiCallHelper<Task<Iterable<Waypoint>>> apiCall = new ApiCallHelper<Task<Iterable<Waypoint>>>(new Callable<Task<Iterable<Waypoint>>>() {

			@Override
			public Task<Iterable<Waypoint>> call() throws Exception {
				return listAddressExpressionNative(expression, country);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Geocode city center.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	public static Waypoint geocodeCityCenter(final int index)
	{
		// The index argument is passed to native code unchecked; no range check happens on the
		// Java side.
		if (MapView.isValidThread())
		{
			return geocodeCityCenterNative(index);
		}

		ApiCallHelper<Waypoint> apiCall = new ApiCallHelper<Waypoint>(new Callable<Waypoint>() {

			@Override
			public Waypoint call() throws Exception {
				return geocodeCityCenterNative(index);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Geocode street center.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	public static Waypoint geocodeStreetCenter(final int index)
	{
		// Same dispatch pattern as geocodeCityCenter, with the index passed unchecked.
		if (MapView.isValidThread())
		{
			return geocodeStreetCenterNative(index);
		}

		ApiCallHelper<Waypoint> apiCall = new ApiCallHelper<Waypoint>(new Callable<Waypoint>() {

			@Override
			public Waypoint call() throws Exception {
				return geocodeStreetCenterNative(index);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Geocode house number.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	public static Waypoint geocodeHouseNumber(final int index)
	{
		// Same dispatch pattern as geocodeCityCenter, with the index passed unchecked.
		if (MapView.isValidThread())
		{
			return geocodeHouseNumberNative(index);
		}

		ApiCallHelper<Waypoint> apiCall = new ApiCallHelper<Waypoint>(new Callable<Waypoint>() {

			@Override
			public Waypoint call() throws Exception {
				return geocodeHouseNumberNative(index);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Geocode cross road.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	public static Waypoint geocodeCrossRoad(final int index)
	{
		// Same dispatch pattern as geocodeCityCenter, with the index passed unchecked.
		if (MapView.isValidThread())
		{
			return geocodeCrossRoadNative(index);
		}

		ApiCallHelper<Waypoint> apiCall = new ApiCallHelper<Waypoint>(new Callable<Waypoint>() {

			@Override
			public Waypoint call() throws Exception {
				return geocodeCrossRoadNative(index);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Gets the nearest address by radius.
	 *
	 * @param pos
	 *    Position
	 * @param radius
	 *    the radius
	 * @return the nearest address by radius
	 */
	public static Task<Iterable<Waypoint>> getNearestAddressByRadius(final Position pos, final int radius)
	{
		// pos and radius are passed through unchanged; no range check on radius happens here.
		if (MapView.isValidThread())
		{
			return getNearestAddressByRadiusNative(pos, radius);
		}

		ApiCallHelper<Task<Iterable<Waypoint>>> apiCall = new ApiCallHelper<Task<Iterable<Waypoint>>>(new Callable<Task<Iterable<Waypoint>>>() {

			@Override
			public Task<Iterable<Waypoint>> call() throws Exception {
				return getNearestAddressByRadiusNative(pos, radius);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Gets the nearest address by count.
	 *
	 * @param pos
	 *    Position
	 * @param count
	 *    the count
	 * @return the nearest address by count
	 */
	public static Task<Iterable<Waypoint>> getNearestAddressByCount(final Position pos, final int count)
	{
		// pos and count are passed through unchanged; no range check on count happens here.
		if (MapView.isValidThread())
		{
			return getNearestAddressByCountNative(pos, count);
		}

		ApiCallHelper<Task<Iterable<Waypoint>>> apiCall = new ApiCallHelper<Task<Iterable<Waypoint>>>(new Callable<Task<Iterable<Waypoint>>>() {

			@Override
			public Task<Iterable<Waypoint>> call() throws Exception {
				return getNearestAddressByCountNative(pos, count);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Sets the task listener for all asynchron task-type methods of geocoder class.
	 *
	 * @param listener
	 *           the new task listener
	 */
	public static void registerTaskListener(TaskListener listener)
	{
		// The listener must be stored before initTaskCallbacks runs, so a callback fired during
		// initialisation does not find a stale field. Passing null simply stores null.
		taskListener = listener;
		// This native call runs on the calling thread, not through ApiCallHelper; a later
		// registration replaces the earlier listener.
		initTaskCallbacks();
	}

	/**
	 * List available countries native.
	 *
	 * @return the iterable
	 */
	private static native Iterable<Waypoint> listAvailableCountriesNative();

	/**
	 * Gets the next possible chars native.
	 *
	 * @return the next possible chars native
	 */
	private static native String getNextPossibleCharsNative();

	/**
	 * Inits the task callbacks.
	 */
	private static native void initTaskCallbacks();

	/**
	 * List address native.
	 *
	 * @param wpt
	 *    Way point
	 * @return the task
	 */
	private static native Task<Iterable<Waypoint>> listAddressNative(Waypoint wpt);

	/**
	 * List address expression native.
	 *
	 * @param expression
	 *    the expression
	 * @param country
	 *    the country
	 * @return the task
	 */
	private static native Task<Iterable<Waypoint>> listAddressExpressionNative(String expression, String country);

	/**
	 * Geocode city center native.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	private static native Waypoint geocodeCityCenterNative(int index);

	/**
	 * Geocode street center native.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	private static native Waypoint geocodeStreetCenterNative(int index);

	/**
	 * Geocode house number native.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	private static native Waypoint geocodeHouseNumberNative(int index);

	/**
	 * Geocode cross road native.
	 *
	 * @param index
	 *    Index
	 * @return the waypoint
	 */
	private static native Waypoint geocodeCrossRoadNative(int index);

	/**
	 * Gets the nearest address by radius native.
	 *
	 * @param pos
	 *    Position
	 * @param radius
	 *    the radius
	 * @return the nearest address by radius native
	 */
	private static native Task<Iterable<Waypoint>> getNearestAddressByRadiusNative(Position pos, int radius);

	/**
	 * Gets the nearest address by count native.
	 *
	 * @param pos
	 *    Position
	 * @param count
	 *    the count
	 * @return the nearest address by count native
	 */
	private static native Task<Iterable<Waypoint>> getNearestAddressByCountNative(Position pos, int count);

 	/**
 	 * List cities native.
 	 *
 	 * @param city
 	 *    the city
 	 * @param country
 	 *    the country
 	 * @return the iterable
 	 */
 	private static native Iterable<Waypoint> listCitiesNative(String city, String country);

	/**
 	 * List post codes native.
 	 *
 	 * @param postCode
 	 *    the post code
 	 * @param country
 	 *    the country
 	 * @return the iterable
 	 */
 	private static native Iterable<Waypoint> listPostCodesNative(String postCode, String country);

	/**
 	 * List streets native.
 	 *
 	 * @param index
 	 *    the index
 	 * @param street
 	 *    the street
 	 * @return the iterable
 	 */
 	private static native Iterable<Waypoint> listStreetsNative(int index, String street);

	/**
 	 * List house numbers native.
 	 *
 	 * @param index
 	 *    the index
 	 * @param housenumber
 	 *    the housenumber
 	 * @return the iterable
 	 */
 	private static native Iterable<Waypoint> listHouseNumbersNative(int index, String housenumber);

	/**
 	 * List cross roads native.
 	 *
 	 * @param index
 	 *    the index
 	 * @param crossroad
 	 *    the crossroad
 	 * @return the iterable
 	 */
 	private static native Iterable<Waypoint> listCrossRoadsNative(int index, String crossroad);

	/**
	 * Loads the shared library libmaptripApi.so
	 */
	static
	{
		// Each class that declares native methods loads the library in its own static block, so it
		// works no matter which class is touched first; the runtime loads the library once however
		// often this is called.
		System.loadLibrary("maptripApi");
	}

}
