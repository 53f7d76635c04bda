/*
 * Turns Android touch input into map-engine gesture calls and listener callbacks. onTouch is the
 * single entry point: it sends up and cancel events to onUp, then feeds the same event to the
 * tap/scroll detector and the pinch detector, and finally to the optional MapviewGestureListener.
 * Each detector callback copies the values it needs and queues a Runnable through ApiHelper. The
 * Gesture call runs later inside that Runnable, and any exception it throws is swallowed. Engine
 * positions take view coordinates with the status bar height removed from y.
 */
package de.velravik.android.api.view;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiTask;
import de.velravik.android.api.extension.MapviewGestureListener;
import de.velravik.android.maptripapi.Gesture;

public class GestureController implements
		GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener {

	private final String TAG = "GestureController";
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Subtracted from every view-relative y before it reaches the engine; for example, a touch at
	 * y 400 with a bar of 24 is sent as 376.
	 */
	private int statusBarHeight = 0;
	/**
	 * Together with locationInWindowLeft, subtracted from raw screen coordinates to get tap
	 * positions for the listener.
	 */
	private int locationInWindowTop = 0;
	private int locationInWindowLeft = 0;
	private MapviewGestureListener gestureListener = null;

	public GestureController(final Context context, final int statusBarHeight, final int locationInWindowTop, final int locationInWindowLeft) {
		this.statusBarHeight = statusBarHeight;
		this.locationInWindowLeft = locationInWindowLeft;
		this.locationInWindowTop = locationInWindowTop;
		this.gestureDetector = new GestureDetector(context, this);
		this.scaleDetector = new ScaleGestureDetector(context, this);
	}

	/**
	 * Call when the view moves in the window, otherwise single-tap listener positions are offset
	 * by the old location.
	 */
	public void setWindowLocation(final int newLeft, final int newTop) {
		this.locationInWindowLeft = newLeft;
		this.locationInWindowTop = newTop;
	}

	public void setMapviewGestureListener(final MapviewGestureListener listener) {
		this.gestureListener = listener;
	}

	public void onTouch(final MotionEvent e) {
		Log.d(TAG, "onTouch");

		// Detectors do not report a finger lift after scrolling, so the end of a move is signalled
		// here before the detectors see the event.
		if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			onUp(e);
		}

		// Both detectors receive every event, so a two-finger gesture can also trigger scroll
		// callbacks.
		gestureDetector.onTouchEvent(e);
		scaleDetector.onTouchEvent(e);

		if (gestureListener != null) {
			gestureListener.onMapTouchEvent(e);
		}
	}

	/**
	 * Queues the end of a single-touch move at the lift point; it is not a detector callback and
	 * is called only from onTouch.
	 */
	public boolean onUp(final MotionEvent e) {
		Log.d(TAG, "onDown");
		final float x = e.getX();
		final float y = e.getY() - statusBarHeight;
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					// The coordinates were read from the MotionEvent before queueing, as the
					// event object may hold other values by the time this runs.
					Gesture.singleTouchMoveGestureEnded(new Position(x, y));
				}
				catch (Exception e) {
				}
			}
		}));
		return false;
	}

	/**
	 * Starts a single-touch move in the engine at the first contact point.
	 */
	public boolean onDown(final MotionEvent e) {
		Log.d(TAG, "onDown");
		final float x = e.getX();
		final float y = e.getY() - statusBarHeight;
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.singleTouchMoveGestureStarted(new Position(x, y));
				}
				catch (Exception e) {
				}
			}
		}));
		return false;

	}

	public void onShowPress(final MotionEvent e) {
	}

	/**
	 * Sends the tap to the engine in view coordinates and to the listener in window-relative
	 * coordinates derived from raw screen values.
	 */
	public boolean onSingleTapUp(final MotionEvent e) {
		Log.d(TAG, "onSingleTapUp");
		final float x = e.getX();
		final float y = e.getY() - statusBarHeight;
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.singleTapGesture(new Position(x, y));
				}
				catch (Exception e) {
				}

			}
		}));
		try {
			if (gestureListener != null) {
				gestureListener.onMapSingleTapEvent(e.getRawX() - locationInWindowLeft, e.getRawY() - locationInWindowTop);
			}
		}
		catch (Exception e1) {
		}
		return false;
	}

	/**
	 * GestureDetector reports distance as previous minus current position, so it is negated into a
	 * movement delta: a finger moving 10 px right gives distanceX -10, sent as +10.
	 */
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		Log.d(TAG, "onScroll " + e2.toString());
		final float x = e2.getX();
		final float y = e2.getY() - statusBarHeight;
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.singleTouchMoveGesture(new Position(-distanceX, -distanceY), new Position(x, y));
				}
				catch (Exception e) {
				}
			}
		}));
		return false;
	}

	/**
	 * Goes only to the listener, not the engine, using view coordinates with the status bar height
	 * removed.
	 */
	public void onLongPress(final MotionEvent e) {
		Log.d(TAG, "onLongPress");
		try {
			if (gestureListener != null) {
				gestureListener.onMapLongPressEvent(e.getX(), e.getY() - statusBarHeight);
			}
		}
		catch (Exception e1) {
		}
	}

	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		Log.d(TAG, "onFling");
		// The detector may pass a null start event; nothing is queued in that case.
		if (e1 == null) return false;
		final float x = e1.getX();
		final float y = e1.getY();
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.singleTouchMoveGestureStarted(new Position(x, y));
					// The flick position uses the start event, and its y offset reads
					// statusBarHeight when the task runs rather than when it is queued.
					Gesture.flickGesture(new Position(x, y - statusBarHeight), new Position(velocityX, velocityY));
				}
				catch (Exception e) {
				}
			}
		}));
		return false;
	}

	/**
	 * The scale factor is the current span over the previous span: fingers spreading from 200 px
	 * to 300 px give 1.5. Double division means a zero previous span yields Infinity or NaN rather
	 * than an exception.
	 */
	public boolean onScale(final ScaleGestureDetector detector) {
		Log.d(TAG, "onScale");
		final double focusX = detector.getFocusX();
		final double focusY = detector.getFocusY();
		final double previousSpan = detector.getPreviousSpan();
		final double currentSpan = detector.getCurrentSpan();
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.pinchGesture(new Position(0.0, 0.0), new Position(focusX, focusY), new Position(0.0, 0.0), (currentSpan / previousSpan));
				}
				catch (Exception e) {
				}
			}
		}));
		return false;
	}

	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		Log.d(TAG, "onScaleBegin");
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.pinchGestureStarted(new Position(0.0, 0.0), new Position(0.0, 0.0));
				}
				catch (Exception e) {
				}
			}
		}));

		// Returning true tells ScaleGestureDetector to keep delivering onScale for this gesture;
		// false would make it ignore the rest.
		return true;
	}

	/**
	 * Closes the pinch in the engine; the zero positions match those sent at the start.
	 */
	public void onScaleEnd(final ScaleGestureDetector detector) {
		Log.d(TAG, "onScaleEnd");
		ApiHelper.Instance();
		ApiHelper.queueApiCall(new ApiTask(new Runnable() {
			public void run() {
				try {
					Gesture.pinchGestureEnded(new Position(0.0, 0.0), new Position(0.0, 0.0));
				}
				catch (Exception e) {
				}
			}
		}));
	}
}
