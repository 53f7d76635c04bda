// Stand-in for the native engine's touch gestures on the map (libmaptripApi) in maptripapi.Gesture.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Gesture;
import de.velravik.android.maptripapi.enums.ApiError;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A drag moves the map with the finger, a flick glides it on for a quarter of a second at the
 * finger's speed, a pinch zooms by the ratio of the finger spans; the start and end of a drag are
 * the map's motion start and stop. A tap leaves the camera as it is.
 */
@Implements(value = Gesture.class, isInAndroidSdk = false)
public class ShadowGesture {

	@Implementation
	protected static ApiError singleTouchMoveGestureStartedNative(Position pos) {
		ShadowMapviewer.motion(true);
		return ApiError.OK;
	}

	@Implementation
	protected static ApiError singleTouchMoveGestureNative(Position move, Position pos) {
		ShadowMapviewer.move(move.getXCoord(), move.getYCoord());
		return ApiError.OK;
	}

	@Implementation
	protected static ApiError singleTouchMoveGestureEndedNative(Position pos) {
		ShadowMapviewer.motion(false);
		return ApiError.OK;
	}

	@Implementation
	protected static ApiError singleTapGestureNative(Position pos) {
		return ApiError.OK;
	}

	/** vec: the finger's speed (pixels a second). */
	@Implementation
	protected static ApiError flickGestureNative(Position start, Position vec) {
		ShadowMapviewer.move(vec.getXCoord() / 4, vec.getYCoord() / 4);
		return ApiError.OK;
	}

	@Implementation
	protected static ApiError pinchGestureNative(Position posMiddle, Position posStart, Position posMoved, double scale) {
		if (scale <= 0)
			return ApiError.WRONG_PARAM;
		ShadowMapviewer.zoom(scale);
		return ApiError.OK;
	}
}
