package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * Represents an available LIVE SERVICE.
 */
public final class LiveService extends Handle {
	/**
	 * There is no public constructor; services are obtained from getServices().
	 */
	private LiveService(final int nativeHandle) {
		super(nativeHandle);
	}

	private LiveService(final Integer index) {
		super(index);
	}

	private LiveService(final Parcel parcel) {
		super(parcel);
	}

	/**
	 * Must run on the MapView thread. The public initialize() wrapper makes sure it does.
	 */
	private static native ApiError initializeNative(String licenseServerHost);

	/**
	 * Initializes the available LIVE SERVICES with a license server.
	 * 
	 * @param licenseServerHost
	 *            the URL to the license server in a format of host:port
	 * 
	 * @return if the initialization was successful
	 * 
	 * @see #registerLiveServiceListener(LiveServiceListener)
	 */
	public static ApiError initialize(final String licenseServerHost) {
		// Runs directly when already on the MapView thread. From any other thread, ApiCallHelper
		// runs the call on that thread and returns its result.
		final ApiError status;
		if (MapView.isValidThread())
			status = initializeNative(licenseServerHost);
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							// licenseServerHost is final so the anonymous Callable can capture it.
							return initializeNative(licenseServerHost);
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	/**
	 * Retrieves information about the current initialization status.
	 * 
	 * @return <code>true</code> if {@link #initialize(String)} was called and
	 *         successful, otherwise <code>false</code>
	 * 
	 * @see #registerLiveServiceListener(LiveServiceListener)
	 */
	public static native boolean isInitialized();

	/**
	 * Wires native callbacks to the static listener field liveserviceListener.
	 */
	private static native void initLiveServiceCallbacks();

	private static native ApiError uninitializeNative();

	/**
	 * Holds a single listener, replaced on each registration. Only the native side reads it.
	 */
	private static LiveServiceListener liveserviceListener;

	/**
	 * Uninitializes the Api.
	 * 
	 * @return the success of the uninitialization
	 */
	public static ApiError uninitialize() {
		// The same thread dispatch as initialize(), so teardown also always runs on the MapView
		// thread.
		final ApiError status;
		if (MapView.isValidThread())
			status = uninitializeNative();
		else {
			final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
					new Callable<ApiError>() {
						@Override
						public ApiError call() throws Exception {
							return uninitializeNative();
						}
					});
			status = apiCall.execute();
		}
		return status;
	}

	/**
	 * Registers a listener for possible initialization changes of the
	 * LIVESERVICES.
	 * 
	 * @param listener
	 *            the {@link LiveServiceListener}
	 */
	public static void registerLiveServiceListener(
			final LiveServiceListener listener) {
		// Assigned before the callbacks are wired, so an early liveServicesReady call already has
		// a listener to reach.
		liveserviceListener = listener;
		initLiveServiceCallbacks();
	}

	/**
	 * Searches along the current route.
	 * <p>
	 * To register for error and status messages,
	 * {@link #registerLiveServiceListener(LiveServiceListener)} has to be
	 * called.
	 * 
	 * @return the results matching the search criteria
	 */
	public native Iterable<Waypoint> searchAlongRoute();

	/**
	 * Searches for text entries.
	 * <p>
	 * To register for error and status messages,
	 * {@link #registerLiveServiceListener(LiveServiceListener)} has to be
	 * called.
	 * 
	 * @param fulltext
	 *            the criteria to search for
	 * @return the results matching the search criteria
	 */
	public native Iterable<Waypoint> searchFullText(String fulltext);

	/**
	 * Searches for text entries at a position.
	 * <p>
	 * To register for error and status messages,
	 * {@link #registerLiveServiceListener(LiveServiceListener)} has to be
	 * called.
	 * 
	 * @param text
	 *            the criteria to search for
	 * @param pos
	 *            the position to search around
	 * @return the results matching the search criteria
	 */
	public native Iterable<Waypoint> searchFullTextWithPosition(String text,
			Position pos);

	/**
	 * Searches for entries at a position.
	 * <p>
	 * To register for error and status messages,
	 * {@link #registerLiveServiceListener(LiveServiceListener)} has to be
	 * called.
	 * 
	 * @param pos
	 *            the position to search around
	 * @param maxNumResults
	 *            the maximum number of results to return
	 * @return the results matching the search criteria
	 */
	public native Iterable<Waypoint> searchAroundPositionByCount(Position pos,
			int maxNumResults);

	/**
	 * Searches for entries in a radius around a position.
	 * <p>
	 * To register for error and status messages,
	 * {@link #registerLiveServiceListener(LiveServiceListener)} has to be
	 * called.
	 * 
	 * @param pos
	 *            the position to search around
	 * @param maxDistance
	 *            the maximum radius in meters to search within
	 * @return the results matching the search criteria
	 */
	public native Iterable<Waypoint> searchAroundPositionByRadius(Position pos,
			double maxDistance);

	/**
	 * Gets an Iterator for all available LIVE SERVICES.
	 * 
	 * @return the Iterator
	 */
	public native static Iterable<LiveService> getServices();

	/**
	 * Gets the name of this LIVE SERVICE.
	 * 
	 * @return the name of the service
	 */
	public native String getServiceName();

	/**
	 * Gets a value that indicates the type of this LIVE SERVICE.
	 *
	 * @return the type of this service
	 */
	public native int getServiceType();

	/**
	 * Determines whether this service supports an Along Route Search.
	 * 
	 * @return <code>true</code>, if an Along Route Search is supported
	 */
	public native boolean isSearchAlongRouteSupported();

	/**
	 * Determines whether this service supports a Full Text Search.
	 * 
	 * @return <code>true</code>, if a Full Text Search is supported
	 */
	public native boolean isFulltextSearchSupported();

	/**
	 * Determines whether this service supports a Full Text Search around a
	 * position.
	 * 
	 * @return <code>true</code>, if a Full Text Search around a position is
	 *         supported
	 */
	public native boolean isFulltextWithPositionSearchSupported();

	/**
	 * Determines whether this service supports an Around Position Search.
	 * 
	 * @return <code>true</code>, if an Around Position Search is supported
	 */
	public native boolean isSearchAroundPositionSupported();

	/**
	 * Retrieves an Iterator over all available {@link LiveServicesCriteria}.
	 * 
	 * @return the Iterator over all criterias
	 */
	public native Iterable<LiveServicesCriteria> getCriterias();

	/**
	 * Clears all selected options.
	 * 
	 * @return {@link ApiError#SUCCESS} if all have been cleared, else an error
	 */
	public native ApiError clearSelectedCriteria();

	/**
	 * Android requires this public static field, named CREATOR, in order to unparcel a
	 * LiveService.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public LiveService createFromParcel(final Parcel in) {
			return new LiveService(in);
		}

		@Override
		public LiveService[] newArray(final int size) {
			return new LiveService[size];
		}
	};

	static {
		// Loads the library needed by every native method above, both static and instance methods.
		System.loadLibrary("maptripApi");
	}
}
