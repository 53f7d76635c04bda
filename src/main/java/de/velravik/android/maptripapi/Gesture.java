package de.velravik.android.maptripapi;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * The Class Gesture.
 */
public final class Gesture
{
	/**
	 * Single tap gesture.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	public static ApiError singleTapGesture(final Position pos)
	{
		// Gesture calls follow the same rule: run directly on the valid MapView thread, otherwise
		// marshal through ApiCallHelper and block until the native call returns.
		if (MapView.isValidThread())
		{
			return singleTapGestureNative(pos);
		}

		// pos is captured by the anonymous Callable, so it must be final; it is passed to native
		// code as given.
		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return singleTapGestureNative(pos);
			}

		});
		// execute() is already typed as ApiError through the helper's generic type, so no cast is
		// needed here, unlike in Geocoder.
		return apiCall.execute();
	}

	/**
	 * Double tap gesture.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	public static ApiError doubleTapGesture(final Position pos)
	{
		if (MapView.isValidThread())
		{
			return doubleTapGestureNative(pos);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return doubleTapGestureNative(pos);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Flick gesture.
	 *
	 * @param pos
	 *            Position
	 * @param vec
	 *            Position
	 * @return the api error
	 */
	public static ApiError flickGesture(final Position pos, final Position vec)
	{
		// pos and vec keep their order when passed to flickGestureNative, whose parameters are
		// named start and vec.
		if (MapView.isValidThread())
		{
			return flickGestureNative(pos, vec);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return flickGestureNative(pos, vec);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Single touch move gesture started.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	public static ApiError singleTouchMoveGestureStarted(final Position pos)
	{
		// The single touch move sequence is Started, then any number of singleTouchMoveGesture
		// calls, then Ended; each step is a separate synchronous native call.
		if (MapView.isValidThread())
		{
			return singleTouchMoveGestureStartedNative(pos);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return singleTouchMoveGestureStartedNative(pos);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Single touch move gesture.
	 *
	 * @param vec
	 *            Position
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	public static ApiError singleTouchMoveGesture(final Position vec, final Position pos)
	{
		// The argument order is vec then pos, the opposite of flickGesture; the native side
		// declares its parameters as move then pos.
		if (MapView.isValidThread())
		{
			return singleTouchMoveGestureNative(vec, pos);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return singleTouchMoveGestureNative(vec, pos);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Single touch move gesture ended.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	public static ApiError singleTouchMoveGestureEnded(final Position pos)
	{
		if (MapView.isValidThread())
		{
			return singleTouchMoveGestureEndedNative(pos);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return singleTouchMoveGestureEndedNative(pos);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Pinch gesture started.
	 *
	 * @param posMiddle
	 *            Position
	 * @param posStart
	 *            Position
	 * @return the api error
	 */
	public static ApiError pinchGestureStarted(final Position posMiddle, final Position posStart)
	{
		// Pinch gestures follow the same Started, update, Ended sequence, each call dispatched the
		// same way.
		if (MapView.isValidThread())
		{
			return pinchGestureStartedNative(posMiddle, posStart);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return pinchGestureStartedNative(posMiddle, posStart);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Pinch gesture.
	 *
	 * @param posMiddle
	 *            Position
	 * @param posStart
	 *            Position
	 * @param posMoved
	 *            Position
	 * @param scale
	 *            the scale
	 * @return the api error
	 */
	public static ApiError pinchGesture(final Position posMiddle, final Position posStart, final Position posMoved, final double scale)
	{
		// scale is a primitive double captured by value and passed to native code unchecked.
		if (MapView.isValidThread())
		{
			return pinchGestureNative(posMiddle, posStart, posMoved, scale);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return pinchGestureNative(posMiddle, posStart, posMoved, scale);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Pinch gesture ended.
	 *
	 * @param posMiddle
	 *            Position
	 * @param posStart
	 *            Position
	 * @return the api error
	 */
	public static ApiError pinchGestureEnded(final Position posMiddle, final Position posStart)
	{
		// Ending a pinch takes the same two positions as starting one, without posMoved or scale.
		if (MapView.isValidThread())
		{
			return pinchGestureEndedNative(posMiddle, posStart);
		}

		ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

			@Override
			public ApiError call() throws Exception {
				return pinchGestureEndedNative(posMiddle, posStart);
			}

		});
		return apiCall.execute();
	}

	/**
	 * Single tap gesture native.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	private static native ApiError singleTapGestureNative(Position pos);

	/**
	 * Double tap gesture native.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	private static native ApiError doubleTapGestureNative(Position pos);

	/**
	 * Flick gesture native.
	 *
	 * @param start
	 *            Position
	 * @param vec
	 *            Position
	 * @return the api error
	 */
	private static native ApiError flickGestureNative(Position start, Position vec);

	/**
	 * Single touch move gesture started native.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	private static native ApiError singleTouchMoveGestureStartedNative(Position pos);

	/**
	 * Single touch move gesture native.
	 *
	 * @param move
	 *            Position
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	private static native ApiError singleTouchMoveGestureNative(Position move, Position pos);

	/**
	 * Single touch move gesture ended native.
	 *
	 * @param pos
	 *            Position
	 * @return the api error
	 */
	private static native ApiError singleTouchMoveGestureEndedNative(Position pos);

	/**
	 * Pinch gesture started native.
	 *
	 * @param posMiddle
	 *            Position
	 * @param posStart
	 *            Position
	 * @return the api error
	 */
	private static native ApiError pinchGestureStartedNative(Position posMiddle, Position posStart);

	/**
	 * Pinch gesture native.
	 *
	 * @param posMiddle
	 *            Position
	 * @param posStart
	 *            Position
	 * @param posMoved
	 *            Position
	 * @param scale
	 *            scale
	 * @return the api error
	 */
	private static native ApiError pinchGestureNative(Position posMiddle, Position posStart, Position posMoved, double scale);

	/**
	 * Pinch gesture ended native.
	 *
	 * @param posMiddle
	 *            Position
	 * @param posStart
	 *            Position
	 * @return the api error
	 */
	private static native ApiError pinchGestureEndedNative(Position posMiddle, Position posStart);

	/**
	 * Loads the shared library libmaptripApi.so
	 */
	static
	{
		// Loads the same library as the other wrapper classes, so whichever class is used first
		// brings the native code in.
		System.loadLibrary("maptripApi");
	}

}
