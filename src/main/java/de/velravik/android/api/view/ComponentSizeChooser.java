/*
 * Picks an EGL frame-buffer config by asking eglChooseConfig for candidates and then filtering
 * them itself, because EGL treats the colour sizes in the request as minimums. chooseConfigOrNull
 * does the work, and chooseConfig turns its null result into an exception. Subclasses widen the
 * request by overriding getConfigSpec, which chooseConfigOrNull calls.
 */
package de.velravik.android.api.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the first EGL config with exactly the given colour sizes and at least the given depth
 * and stencil sizes.
 */
class ComponentSizeChooser implements EGLConfigChooser {
	private static final int EGL_OPENGL_ES2_BIT = 4;

	protected final int mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize;
	protected final int mEglContextClientVersion;
	/**
	 * A one-slot buffer reused by every attribute query, so queries on one chooser must not
	 * overlap.
	 */
	private final int[] mValue = new int[1];

	public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
			int stencilSize, int eglContextClientVersion) {
		mRedSize = redSize;
		mGreenSize = greenSize;
		mBlueSize = blueSize;
		mAlphaSize = alphaSize;
		mDepthSize = depthSize;
		mStencilSize = stencilSize;
		mEglContextClientVersion = eglContextClientVersion;
	}

	/**
	 * The attributes asked of eglChooseConfig; subclasses add their own in front of EGL_NONE.
	 */
	protected int[] getConfigSpec() {
		return new int[] { EGL10.EGL_RED_SIZE, mRedSize, EGL10.EGL_GREEN_SIZE, mGreenSize, EGL10.EGL_BLUE_SIZE,
				mBlueSize, EGL10.EGL_ALPHA_SIZE, mAlphaSize, EGL10.EGL_DEPTH_SIZE, mDepthSize,
				EGL10.EGL_STENCIL_SIZE, mStencilSize, EGL10.EGL_NONE };
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig config = chooseConfigOrNull(egl, display);
		if (config == null) {
			throw new IllegalArgumentException("No config chosen");
		}
		return config;
	}

	protected EGLConfig chooseConfigOrNull(EGL10 egl, EGLDisplay display) {
		int[] spec = getConfigSpec();
		// For client version 2 the EGL_NONE terminator is replaced by the renderable-type pair and
		// a new terminator, so the 13-entry base spec becomes 15 entries.
		if (mEglContextClientVersion == 2) {
			// ES 2 contexts need configs that can render ES 2.
			int[] es2Spec = new int[spec.length + 2];
			System.arraycopy(spec, 0, es2Spec, 0, spec.length - 1);
			es2Spec[spec.length - 1] = EGL10.EGL_RENDERABLE_TYPE;
			es2Spec[spec.length] = EGL_OPENGL_ES2_BIT;
			es2Spec[spec.length + 1] = EGL10.EGL_NONE;
			spec = es2Spec;
		}
		int[] numConfig = new int[1];
		// The first call passes no array and only fills numConfig with the count; the second call
		// fetches that many configs.
		if (!egl.eglChooseConfig(display, spec, null, 0, numConfig)) {
			throw new IllegalArgumentException("eglChooseConfig failed");
		}
		if (numConfig[0] <= 0) {
			return null;
		}
		EGLConfig[] configs = new EGLConfig[numConfig[0]];
		if (!egl.eglChooseConfig(display, spec, configs, numConfig[0], numConfig)) {
			throw new IllegalArgumentException("eglChooseConfig#2 failed");
		}
		for (EGLConfig config : configs) {
			if (findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= mDepthSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= mStencilSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
					&& findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize) {
				return config;
			}
		}
		return null;
	}

	private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		// A failed query reads as 0. It then passes the exact colour test only where 0 was
		// requested, such as alpha size 0, and the minimum test only for a requested depth or
		// stencil of 0.
		return egl.eglGetConfigAttrib(display, config, attribute, mValue) ? mValue[0] : 0;
	}
}
