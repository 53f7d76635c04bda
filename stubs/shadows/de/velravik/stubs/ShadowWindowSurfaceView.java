// Stand-in for the window's surface behind android.view.SurfaceView (Robolectric's SurfaceView
// never gets one).
package de.velravik.stubs;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's SurfaceView, whose surface is created once the view is attached and laid out, as
 * the window manager does, sized with the view and destroyed on detach: its holder has the surface
 * meanwhile, and the holder's callbacks are told.
 */
@Implements(SurfaceView.class)
public class ShadowWindowSurfaceView extends ShadowSurfaceView {

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	/** The view's holder, whose surface exists while the window gives the view one. */
	static final class WindowSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private Surface surface;

		@Override
		public Surface getSurface() {
			return surface;
		}
	}

	private final WindowSurfaceHolder holder = new WindowSurfaceHolder();
	private boolean created;
	private int width, height;
	private final View.OnLayoutChangeListener resize = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			postSurface();
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		realView.removeOnLayoutChangeListener(resize);
		realView.addOnLayoutChangeListener(resize);
		postSurface();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (created) {
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				callback.surfaceDestroyed(holder);
			holder.surface.release();
			holder.surface = null;
		}
		created = false;
		reflector(SurfaceViewReflector.class, realView).onDetachedFromWindow();
	}

	private void postSurface() {
		realView.post(new Runnable() {
			@Override
			public void run() {
				if (!realView.isAttachedToWindow() || realView.getWidth() <= 0 || realView.getHeight() <= 0
						|| (created && width == realView.getWidth() && height == realView.getHeight()))
					return;
				if (!created)
					holder.surface = new Surface(new SurfaceTexture(false));
				// a copy: a callback may add or remove callbacks
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
					if (!created)
						callback.surfaceCreated(holder);
					// The format passed is always RGBX_8888, whatever format was asked of the
					// holder, unlike Android, which reports the holder's requested format.
					callback.surfaceChanged(holder, PixelFormat.RGBX_8888, realView.getWidth(), realView.getHeight());
				}
				created = true;
				width = realView.getWidth();
				height = realView.getHeight();
			}
		});
	}
}
