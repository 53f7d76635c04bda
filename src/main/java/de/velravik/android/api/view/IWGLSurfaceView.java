/*
 * SurfaceView that registers itself as its own SurfaceHolder.Callback and forwards surface and
 * window events to two optional listeners. Surface creation, size changes and destruction go to
 * the IOnSurfaceChange listener; attach and detach go to the IOnWindowStateChanged listener. A
 * null listener silently drops events, so listeners should be set before the view is attached.
 * getSurfaceHolder exposes the holder so code shared with the texture-view variant can take it as
 * a plain Object.
 */
package de.velravik.android.api.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * just a surface renderer
 */
class IWGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback, IWGLView {
	// callbacks
	IOnWindowStateChanged listener;
	IOnSurfaceChange surfaceListener;
	/**
	 * Only stored here; it is set through setGLDrawListener.
	 */
	IGLDrawListener onDrawListener;

	/**
	 * @see View#View(Context)
	 */
	public IWGLSurfaceView(Context context) {
		super(context);
		// Both constructors run init so the callback is registered however the view is inflated.
		init();
	}

	/**
	 * @see View#View(Context, AttributeSet)
	 */
	public IWGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Standard View initialization
	 */
	private void init() {
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed
		SurfaceHolder holder = getHolder();
		// Without this registration none of the surface callbacks below would fire.
		holder.addCallback(this);
	}

	/* IWGLView */
	@Override
	public void setOnWindowStateChangedListener(IOnWindowStateChanged listener) {
		this.listener = listener;
	}

	@Override
	public void setOnSurfaceChangedListener(IOnSurfaceChange listener) {
		this.surfaceListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		// The superclass attaches first, so the listener sees a fully attached view.
		super.onAttachedToWindow();

		if (listener != null) {
			listener.onAttachedToWindow();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The listener runs before the superclass detaches, while the view is still attached.
		if (listener != null) {
			listener.onDetachedFromWindow();
		}

		super.onDetachedFromWindow();
	}

	public void setGLDrawListener(IGLDrawListener glDrawListener) {
		this.onDrawListener = glDrawListener;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (surfaceListener != null) {
			surfaceListener.surfaceCreated();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (surfaceListener != null) {
			// The pixel format is dropped; only the new size is forwarded.
			surfaceListener.surfaceChanged(width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (surfaceListener != null) {
			// The listener's boolean result is discarded because this callback returns void.
			surfaceListener.surfaceDestroyed();
		}
	}

	@Override
	public Object getSurfaceHolder() {
		// Returns a SurfaceHolder; the texture-view variant returns a SurfaceTexture instead.
		return getHolder();
	}
}
