// Stand-in for the device's OpenGL ES (com.google.android.gles_jni.GLImpl), which has no GPU under Robolectric.
package de.velravik.stubs;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Names itself when asked; the app draws nothing itself (the engine renders).
 */
@Implements(className = "com.google.android.gles_jni.GLImpl")
public class ShadowGLImpl {

	@Implementation
	protected static void _nativeClassInit() {
	}

	/**
	 * Gives fixed strings, where a device returns those of its own GPU driver.
	 */
	@Implementation
	protected String _glGetString(int name) {
		switch (name) {
		case GL10.GL_VENDOR:
		case GL10.GL_RENDERER:
			return "Robolectric stand-in (draws nothing)";
		case GL10.GL_VERSION:
			return "OpenGL ES 2.0";
		default:
			return "";
		}
	}
}
