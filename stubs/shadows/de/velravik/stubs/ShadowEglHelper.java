// Stand-in for the device's EGL under the map view's GL thread (api.view.GLThread.EglHelper):
// Robolectric has no EGL, and loads javax.microedition.khronos.egl outside its sandbox, where no
// shadow reaches Android's EGL implementation.
package de.velravik.stubs;

import com.google.android.gles_jni.GLImpl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An EGL display, context and window surface that are always there: the GL thread gets Android's
 * GL object (whose natives {@link ShadowGLImpl} stands in for) and swaps frames that show
 * nothing.
 */
@Implements(className = "de.velravik.android.api.view.GLThread$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

	@Implementation
	protected void start() {
	}

	@Implementation
	protected boolean createSurface() {
		return true;
	}

	@Implementation
	protected GL createGL() {
		return new GLImpl();
	}

	@Implementation
	protected int swap() {
		// A swap always reports EGL_SUCCESS and so never fails here, whereas real EGL can report
		// an error such as a lost context.
		return EGL10.EGL_SUCCESS;
	}

	@Implementation
	protected void destroySurface() {
	}

	@Implementation
	protected void finish() {
	}
}
