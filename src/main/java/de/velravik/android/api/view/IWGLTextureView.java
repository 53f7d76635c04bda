/*
 * TextureView that listens to its own SurfaceTexture and maps those events onto the same
 * IOnSurfaceChange and IOnWindowStateChanged listeners used by the surface-view variant. The
 * texture's availability becomes a creation followed by a size change. Size changes and
 * destruction are forwarded as they come, and attach and detach go to the window listener. Either
 * listener may be null, in which case its events are dropped.
 */
package de.velravik.android.api.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * wrapper (delegator) for textureview
 */
class IWGLTextureView extends TextureView implements TextureView.SurfaceTextureListener, IWGLView {
	// callbacks
	IOnWindowStateChanged listener;
	IOnSurfaceChange surfaceListener;

	public IWGLTextureView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Registers itself so availability, resize and destruction of the texture reach this
		// object.
		setSurfaceTextureListener(this);
	}

	public IWGLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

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
		super.onAttachedToWindow();

		// The superclass attaches first, so the listener sees an attached view.
		if (listener != null) {
			listener.onAttachedToWindow();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (listener != null) {
			// The listener runs before the superclass detaches.
			listener.onDetachedFromWindow();
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (surfaceListener != null) {
			// TextureView has no separate creation callback, so availability produces both
			// creation and the initial size, e.g. surfaceCreated then surfaceChanged(1080, 1920).
			surfaceListener.surfaceCreated();
			surfaceListener.surfaceChanged(width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (surfaceListener != null) {
			surfaceListener.surfaceChanged(width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (surfaceListener != null) {
			// Per the TextureView contract, true lets the view release the SurfaceTexture after
			// this returns, while false leaves releasing it to the listener.
			return surfaceListener.surfaceDestroyed();
		}
		// With no listener, false is returned, so the view does not release the texture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public Object getSurfaceHolder() {
		// Returns the SurfaceTexture, which is null until the texture becomes available.
		return getSurfaceTexture();
	}
}
