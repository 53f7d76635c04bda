// Stand-in for the hardware-accelerated window behind android.view.TextureView (Robolectric draws in software).
package de.velravik.stubs;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Gives a TextureView its SurfaceTexture once it is attached and laid out, as the window's
 * renderer does on the view's first frame, and tells the view's listener; resizes and the
 * release on detach are TextureView's own code.
 */
@Implements(TextureView.class)
public class ShadowTextureView extends ShadowView {

	@ForType(TextureView.class)
	interface TextureViewReflector {
		@Direct
		void onSizeChanged(int w, int h, int oldw, int oldh);

		@Direct
		void onAttachedToWindow();

		@Accessor("mSurface")
		void setSurface(SurfaceTexture surface);
	}

	@Implementation
	protected void onAttachedToWindow() {
		reflector(TextureViewReflector.class, realView).onAttachedToWindow();
		postFirstFrame();
	}

	@Implementation
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		reflector(TextureViewReflector.class, realView).onSizeChanged(w, h, oldw, oldh);
		postFirstFrame();
	}

	private void postFirstFrame() {
		realView.post(new Runnable() {
			@Override
			public void run() {
				TextureView view = (TextureView) realView;
				if (view.getSurfaceTexture() != null || !view.isAttachedToWindow() || view.getWidth() <= 0
						|| view.getHeight() <= 0)
					return;
				// Unlike TextureView, which on its first hardware-accelerated frame also sets the
				// new texture's default buffer size to the view's width and height and registers a
				// listener for the texture's frames, this stub does neither and only creates the
				// texture and hands it to the view's listener.
				SurfaceTexture surface = new SurfaceTexture(false);
				reflector(TextureViewReflector.class, view).setSurface(surface);
				if (view.getSurfaceTextureListener() != null)
					view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
			}
		});
	}
}
