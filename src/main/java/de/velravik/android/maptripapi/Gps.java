package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.GpsFileType;

import java.util.concurrent.Callable;

/**
 * The Class Gps.
 */
public final class Gps
{
	/** The gps listener. */
	private static GpsListener gpsListener;

	/**
	 * Start logging.
	 *
	 * @param fileName
	 *    the file name
	 * @param type
	 *    the file type
	 * @return the int
	 */
	public static int startLogging(final String fileName, final GpsFileType type)
	{
		// Logging calls use the same thread dispatch as the rest of the API.
		if (MapView.isValidThread()) 
		{
			return startLoggingNative(fileName, type);
		}

		ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return startLoggingNative(fileName, type);
			}

		});
		// The helper returns a boxed Integer, so unboxing a null result would throw
		// NullPointerException; the returned int is the id later passed to stopLogging.
		return  apiCall.execute().intValue();
	}

	/**
	 * Stop logging.
	 *
	 * @param loggerid
	 *    the logger id
	 * @return the api error
	 */
	public static ApiError stopLogging(final int loggerid)
	{	
		// loggerid should be a value returned by startLogging; any other number is passed to
		// native code unchecked.
		if (MapView.isValidThread()) 
		{
			return stopLoggingNative(loggerid);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return stopLoggingNative(loggerid);
			}

		});
		return  apiCall.execute();
	}
	
	/**
	 * Add event to log.
	 *
	 * @param eventType
	 *    the event type
	 * @param eventString
	 *    the event string
	 * @return the api error
	 */
	public static ApiError addEventToLog(final int eventType, final String eventString)
	{
		if (MapView.isValidThread()) 
		{
			return addEventToLogNative(eventType, eventString);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return addEventToLogNative(eventType, eventString);
			}

		});
		return  apiCall.execute();
	}
	
	/**
	 * Add action to log.
	 *
	 * @param eventType
	 *    the event type
	 * @param eventString
	 *    the event string
	 * @return the api error
	 */
	public static ApiError addActionToLog(final FmrActionType eventType, final String eventString)
	{
		// FmrActionType is an enum that is passed straight to native code, which resolves it
		// there.
		if (MapView.isValidThread()) 
		{
			return addActionToLogNative(eventType, eventString);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return addActionToLogNative(eventType, eventString);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Set the process location updates
	 * @param mode the location processing mode
	 * @return ApiError
	 */
	public static ApiError setLocationProcessingMode(final int mode)
	{
		// mode is a plain int with no check on the Java side; getLocationProcessingMode reads back
		// the current value.
		if (MapView.isValidThread()) 
		{
			return setLocationProcessingModeNative(mode);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return setLocationProcessingModeNative(mode);
			}

		});
		return apiCall.execute();
	}
	
	/**
	 * Gets the current process location update mode
	 * @return the current process location update mode
	 */
	public static int getLocationProcessingMode()
	{
		if (MapView.isValidThread()) 
		{
			return getLocationProcessingModeNative();
		}

		ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				return getLocationProcessingModeNative();
			}

		});
		// The result is unboxed the same way as in startLogging, so a null result would throw here
		// too.
		return apiCall.execute().intValue();
	}
	
	/**
	 * Setup simulation for GPS
	 * @param simulationSpeed speed to use for simulation
	 * @return ApiError
	 */
	public static ApiError setGPSSimulationSpeed(final double simulationSpeed)
	{
		if (MapView.isValidThread()) 
		{
			return setGPSSimulationSpeedNative(simulationSpeed);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return setGPSSimulationSpeedNative(simulationSpeed);
			}

		});
		return apiCall.execute();
	}
	
	/**
	 * Replay existing Log file
	 * @param filename path of the log file to replay
	 * @return ApiError
	 */
	public static ApiError useLogForSimulation(final String filename)
	{
		// filename is handed to native code unchanged; isUsingLogForSimulation reports whether
		// replay from a log is active.
		if (MapView.isValidThread()) 
		{
			return useLogForSimulationNative(filename);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return useLogForSimulationNative(filename);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Checks whether a log file is used for simulation.
	 * @return true if a log file is used for simulation
	 */
	public static native boolean isUsingLogForSimulation();	
	
	/**
	 * Start logging native.
	 *
	 * @param fileName
	 *    the file name
	 * @param fType
	 *    the file type
	 * @return the int
	 */
	private static native int startLoggingNative(String fileName, GpsFileType fType);

	/**
	 * Stop logging native.
	 *
	 * @param loggerid
	 *    the logger id
	 * @return the api error
	 */
	private static native ApiError stopLoggingNative(int loggerid);
	
	/**
	 * Add event to log native.
	 *
	 * @param eventType
	 *    the event type
	 * @param eventString
	 *    the event string
	 * @return the api error
	 */
	private static native ApiError addEventToLogNative(int eventType, String eventString);
	
	/**
	 * Add action to log native.
	 *
	 * @param eventType
	 *    the event type
	 * @param eventString
	 *    the event string
	 * @return the api error
	 */
	private static native ApiError addActionToLogNative(FmrActionType eventType, String eventString);

	/**
	 * Set the process location updates
	 * @param mode the location processing mode
	 * @return ApiError
	 */ 
	private static native ApiError setLocationProcessingModeNative(int mode);
	
	/**
	 * Gets the current process location update mode
	 * @return the current process location update mode
	 */
	private static native int getLocationProcessingModeNative();
	
	/**
	 * Setup simulation for GPS
	 * @param simulationSpeed speed to use for simulation
	 * @return ApiError
	 */
	private static native ApiError setGPSSimulationSpeedNative(double simulationSpeed);

	/**
	 * Replay existing Log file
	 * @param filename path of the log file to replay
	 * @return ApiError
	 */
	private static native ApiError useLogForSimulationNative(String filename);
	
	/**
	 * Registers the gps listener for the gps position and state updates.
	 *
	 * @param listener
	 *              the new gps listener
	 */
	public static void registerGpsListener(GpsListener listener)
	{
		// The listener is stored before the native callbacks are set up, so any callback fired
		// during setup sees the new listener.
		gpsListener = listener;
		// This runs on the calling thread, not through ApiCallHelper, unlike the other public
		// methods.
		initGpsCallbacks();
	}

	/**
	 * Inits the gps callbacks.
	 */
	private static native void initGpsCallbacks();

	/**
	 * Loads the shared library libmaptripApi.so
	 */
	static
	{
		// Loads the native library when the class is first used, before any native method can be
		// called.
		System.loadLibrary("maptripApi");
	}
}
