package de.velravik.android.api.view;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

// based on GLSurfaceView
abstract class IWGLViewHolder implements IOnSurfaceChange, IGLMapView,
        IOnWindowStateChanged {

    /**
     * The renderer interface.
     */
    public interface Renderer {
        /**
         * Called when the surface is created or recreated.
         *
         * @param gl
         *            the GL interface.
         * @param config
         *            the EGLConfig of the created surface.
         */
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        /**
         * Called when the surface changed size.
         *
         * @param gl
         *            the GL interface.
         * @param width
         * @param height
         */
        void onSurfaceChanged(GL10 gl, int width, int height);

        /**
         * Called to draw the current frame.
         *
         * @param gl
         *            the GL interface.
         */
        void onDrawFrame(GL10 gl);
    }

    private GLThread mGLThread;
    private EGLContextFactory mEGLContextFactory;
    private EGLWindowSurfaceFactory mEGLWindowSurfaceFactory;
    private GLWrapper mGLWrapper;
    private int mDebugFlags;
    private int mEGLContextClientVersion;
    private boolean mPreserveEGLContextOnPause;
    private MapEngineGLRenderer mRenderer;
    View view;
    private int mSamples = 0;

    /**
     * createView runs from this constructor, so a subclass override sees none of its own fields
     * set yet. Its result must be both a View and an IWGLView, since init casts it to each.
     */
    public IWGLViewHolder(Context context) {
        this.view = (View)createView(context);
        init();
    }

    public void getLocationInWindow(int[] location) {
        view.getLocationInWindow(location);
    }

    public void setOnTouchListener(View.OnTouchListener l) {
        view.setOnTouchListener(l);
    }

    public abstract IWGLView createView(Context context);

    /**
     * Allows only one setRenderer per instance, because any existing GL thread makes this throw.
     */
    private void checkRenderThreadState() {
        if (mGLThread != null) {
            throw new IllegalStateException(
                    "setRenderer has already been called for this instance.");
        }
    }

    /**
     * Asks the GL thread to exit and waits for it. super.finalize still runs if that throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mGLThread != null) {
                mGLThread.requestExitAndWait();
            }
        } finally {
            super.finalize();
        }
    }

    private void init() {
        ((IWGLView)view).setOnSurfaceChangedListener(this);
        ((IWGLView)view).setOnWindowStateChangedListener(this);
    }

    /**
     * Install a custom GLWrapper instance that is called whenever GL is used
     * for this thread.
     */
    public void setGLWrapper(GLWrapper glWrapper) {
        mGLWrapper = glWrapper;
    }

    /**
     * Set the debug flags to a new value.
     *
     * @param debugFlags
     *            the new debug flags
     */
    public void setDebugFlags(int debugFlags) {
        mDebugFlags = debugFlags;
    }

    public int getDebugFlags() {
        return mDebugFlags;
    }

    public GLWrapper getGLWrapper() {
        return mGLWrapper;
    }

    public EGLWindowSurfaceFactory getEGLWindowSurfaceFactory() {
        return mEGLWindowSurfaceFactory;
    }

    public int getEGlContextClientVersion() {
        return mEGLContextClientVersion;
    }

    /**
     * Control whether the EGL context is preserved when the view is paused
     * and resumed.
     *
     * @param preserveOnPause
     *            preserve the EGL context when paused
     */
    public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        mPreserveEGLContextOnPause = preserveOnPause;
    }

    public boolean getPreserveEGLContextOnPause() {
        return mPreserveEGLContextOnPause;
    }

    public EGLSurface createWindowSurface(final EGL10 egl,
            final EGLDisplay display, final EGLConfig config) {
        // Needs setRenderer first, because the surface factory is only assigned there.
        return mEGLWindowSurfaceFactory.createWindowSurface(egl, display,
                config, ((IWGLView)view).getSurfaceHolder());
    }

    public EGLContextFactory getEGLContextFactory() {
        return mEGLContextFactory;
    }

    /**
     * Side effect: fixes the context client version used later. For example, glVersion 3 gives 2
     * and glVersion 0 gives 1. Multisampling is used only with antiAlias and a sample count above
     * 0, so setSamples must come before this call.
     */
    public EGLConfigChooser getEGLConfigChooser(final boolean antiAlias,
            final int glVersion) {
        Log.d("IWGLViewHolder", "getEGLConfigChooser antiAlias " + antiAlias
                + " glVersion " + glVersion);

        if (glVersion >= 2) {
            mEGLContextClientVersion = 2;
        } else {
            mEGLContextClientVersion = 1;
        }
        return antiAlias
                && mSamples > 0 ? new SimpleEGLMultiSampleConfigChooser(true,
                        mSamples, mEGLContextClientVersion)
                : new SimpleEGLConfigChooser(true, mEGLContextClientVersion);
    }

    /**
     * Default factories are filled in only where none was set, so earlier choices are kept. The GL
     * thread is started at once.
     */
    public void setRenderer(final MapEngineGLRenderer renderer) {
        checkRenderThreadState();
        if (mEGLContextFactory == null) {
            mEGLContextFactory = new DefaultContextFactory();
        }
        if (mEGLWindowSurfaceFactory == null) {
            mEGLWindowSurfaceFactory = new DefaultWindowSurfaceFactory();
        }
        mRenderer = renderer;
        mGLThread = new GLThread(mThisWeakRef);
        mGLThread.start();
    }

    private static final boolean LOG_ATTACH_DETACH = false;
    private static final String TAG = "GLSurfaceView";
    private static final GLThreadManager sGLThreadManager = new GLThreadManager();

    /**
     * The GL thread gets only a weak reference, so it does not keep this holder reachable and
     * finalize can still run.
     */
    private final WeakReference<IGLMapView> mThisWeakRef = new WeakReference<IGLMapView>(
            this);

    /**
     * Set the number of samples used for multisample anti-aliasing.
     */
    public void setSamples(final int samples) {
        mSamples = samples;
    }

    /**
     * Set the rendering mode of the GL thread.
     *
     * @param renderMode
     *            the new rendering mode
     */
    public void setRenderMode(final RenderMode renderMode) {
        // Must not be called before a renderer has been set.
        mGLThread.setRenderMode(renderMode);
    }

    /**
     * Get the current rendering mode. Must not be called before a renderer
     * has been set.
     *
     * @return the current rendering mode.
     */
    public RenderMode getRenderMode() {
        return mGLThread.getRenderMode();
    }

    /**
     * Request that the renderer render a frame. Must not be called before a
     * renderer has been set.
     */
    public void requestRender() {
        mGLThread.requestRender();
    }

    /**
     * beforeSurfaceCreated runs before the GL thread learns of the surface, and
     * afterSurfaceCreated runs after it.
     */
    public void surfaceCreated() {
        beforeSurfaceCreated();
        mGLThread.surfaceCreated();
        afterSurfaceCreated();
    }

    protected void beforeSurfaceCreated() {
    }

    protected void afterSurfaceCreated() {
    }

    /**
     * Must not be called before a renderer has been set.
     */
    public synchronized boolean isSurfaceCreated() {
        return mGLThread.hasSurface();
    }

    @Override
    public boolean surfaceDestroyed() {
        // The GL thread is told before the subclass hook runs, and the method always reports true.
        mGLThread.surfaceDestroyed();
        surfaceDestroyedImpl();
        return true;
    }

    protected void surfaceDestroyedImpl() {
    }

    public void surfaceChanged(int w, int h) {
        // The GL thread gets the new size before the subclass hook sees it.
        mGLThread.onWindowResize(w, h);
        surfaceChangedImpl(w, h);
    }

    protected void surfaceChangedImpl(int w, int h) {
    }

    public void onPause() {
        mGLThread.onPause();
    }

    public void onResume() {
        mGLThread.onResume();
    }

    /**
     * Queue a runnable to be run on the GL rendering thread. Must not be
     * called before a renderer has been set.
     *
     * @param r
     *            the runnable to be run on the GL rendering thread.
     */
    public void queueEvent(Runnable r) {
        mGLThread.queueEvent(r);
    }

    public View getView() {
        return view;
    }

    public MapEngineGLRenderer getRenderer() {
        return mRenderer;
    }

    /**
     * Recreates and starts the GL thread if needed, keeping its render mode.
     */
    @Override
    public void onAttachedToWindow() {
        // Does nothing until a renderer is set. An existing thread keeps its render mode; a new
        // thread is only created when none exists.
        if (mRenderer != null) {
            RenderMode renderMode = RenderMode.RENDERMODE_CONTINUOUSLY;
            if (mGLThread != null) {
                renderMode = mGLThread.getRenderMode();
            } else {
                mGLThread = new GLThread(mThisWeakRef);
            }
            if (renderMode != RenderMode.RENDERMODE_CONTINUOUSLY) {
                mGLThread.setRenderMode(renderMode);
            }
            try {
            	// Thread.start throws for a thread that was already started, and any exception
            	// here is printed and swallowed.
            	if(!mGLThread.isAlive()) {
            		mGLThread.start();
            	}
            } catch (final Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {

    }

    @Override
    public void setScreenShotListener(final IScreenTaken listener) {
        mRenderer.setScreenshotListener(listener);
    }

    @Override
    public void setTakeScreenshot() {
        // Arms a capture without changing the listener, then asks for a frame so the capture
        // happens on a draw.
        mRenderer.setTakeScreen();
        requestRender();
    }

    @Override
    public void setGLDrawListener(final IGLDrawListener listener) {
        mRenderer.setGLDrawListener(listener);
    }

    public boolean getScreenshot(final IScreenTaken listener) {
        // A count of -1 captures on the next drawn frame.
        return getScreenshot(listener, -1);
    }

    @Override
    public boolean getScreenshot(final IScreenTaken listener,
            int renderCnt) {
        // Without a surface no capture is armed and no frame is requested.
        if (!isSurfaceCreated()) {
            return false;
        }
        mRenderer.setTakeScreenCnt(renderCnt);
        mRenderer.setTakeScreen(listener);
        requestRender();
        return true;
    }

    public GLThread getGLThread() {
        return mGLThread;
    }

}
