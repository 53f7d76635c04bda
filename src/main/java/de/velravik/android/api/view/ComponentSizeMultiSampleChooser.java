/*
 * Reuses the base chooser's two-pass search with a longer attribute list. Because
 * chooseConfigOrNull calls the overriding getConfigSpec, the sample attributes take part in that
 * search.
 */
package de.velravik.android.api.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Component size chooser that asks for a multisample buffer with the given sample count and falls
 * back to a config without multisampling when the display offers none.
 */
class ComponentSizeMultiSampleChooser extends ComponentSizeChooser {
	private final int mSamples;

	public ComponentSizeMultiSampleChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize,
			int stencilSize, int samples, int eglContextClientVersion) {
		super(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize, eglContextClientVersion);
		mSamples = samples;
	}

	@Override
	protected int[] getConfigSpec() {
		int[] spec = super.getConfigSpec();
		// Four slots replace the terminator with the sample-buffer and sample-count pairs plus a
		// new terminator: 13 entries become 17, and the ES 2 step in chooseConfigOrNull then makes
		// 19.
		int[] msSpec = new int[spec.length + 4];
		System.arraycopy(spec, 0, msSpec, 0, spec.length - 1);
		msSpec[spec.length - 1] = EGL10.EGL_SAMPLE_BUFFERS;
		msSpec[spec.length] = 1;
		msSpec[spec.length + 1] = EGL10.EGL_SAMPLES;
		msSpec[spec.length + 2] = mSamples;
		msSpec[spec.length + 3] = EGL10.EGL_NONE;
		return msSpec;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig config = chooseConfigOrNull(egl, display);
		if (config == null) {
			// The fallback chooser throws when it also finds nothing, so this method never returns
			// null.
			config = new ComponentSizeChooser(mRedSize, mGreenSize, mBlueSize, mAlphaSize, mDepthSize, mStencilSize,
					mEglContextClientVersion).chooseConfig(egl, display);
		}
		return config;
	}
}
