/*
 * Uses the same fixed sizes as SimpleEGLConfigChooser but also forwards the caller's sample count.
 */
package de.velravik.android.api.view;

class SimpleEGLMultiSampleConfigChooser extends ComponentSizeMultiSampleChooser {

    public SimpleEGLMultiSampleConfigChooser(boolean hasDepthBuffer, int samples, int eglContextClientVersion) {
        super(5, 6, 5, 0, hasDepthBuffer ? 16 : 0, 0, samples, eglContextClientVersion);
    }

}
