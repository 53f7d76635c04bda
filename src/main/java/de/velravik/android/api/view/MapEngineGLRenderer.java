/*
 * Connects the GL thread's callbacks to the native map engine through Api and Mapviewer.
 * onSurfaceCreated initializes the API when the static flag says it is not yet initialized, then
 * starts the viewer and sets its frame. onSurfaceChanged resizes the frame, or stores the size
 * while rendering is paused. onDrawFrame renders while holding a lock, posts a one-time
 * map-created callback and can capture a screenshot. Other threads can call waitForRender or
 * waitForMapViewCreated to block until a render or created callback that is in progress has
 * finished.
 */
package de.velravik.android.api.view;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.os.Build;

import de.velravik.android.api.extension.ComputationSiteParameters;
import de.velravik.android.api.internal.Log;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.MapviewerCache;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.config.BuildConfigAPI;

import java.nio.IntBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapEngineGLRenderer implements IRenderer {

	/**
	 * Static, so it is shared by every renderer instance; the constructor, uninit and
	 * onSurfaceCreated all write it.
	 */
	private static boolean isApiInitialized = false;

	private String dataPath, resourcePath, mapservicesxml;
	private boolean takeScreen = false;
	/**
	 * Number of extra frames to let pass before a screenshot; with 2, frames count it down
	 * 2→1→0→-1 and the fourth frame is captured, while -1 captures on the next rendered frame.
	 */
	private int takeScreenCnt = -1;
	private IScreenTaken screenShotListener = null;
	private IGLDrawListener glDrawListener = null;
	/**
	 * Guards the onMapviewCreated post so it happens once per surface; onSurfaceDestroyed clears
	 * it again.
	 */
	private boolean firstFrame = false;
	private boolean surfaceCreated = false;
	private boolean isPause = false;

	private IGLMapView mapView;
	private ApiInitListener mainApiListener;
	/**
	 * A size that arrived while paused, waiting for the first unpaused frame; -1 means none is
	 * pending.
	 */
	private int pausedWidth = -1;
	private int pausedHeight = -1;

	private ComputationSiteParameters computationSiteParameters;

	public MapEngineGLRenderer(final IGLMapView mapView,
			final ApiInitListener listener, final String dataPath,
			final String resourcePath, final String mapservicesxml,
			final ComputationSiteParameters computationSiteParameters, final boolean reinit) {
		Log.i("GLRenderer", "constructor reinit " + reinit);

		this.dataPath = dataPath;
		this.resourcePath = resourcePath;
		this.mapservicesxml = mapservicesxml;
		this.mapView = mapView;

		// With reinit false the API is treated as already initialized, so onSurfaceCreated skips
		// Api.initialize and only sets the frame.
		isApiInitialized = reinit ? false : true;
		surfaceCreated = false;
		this.computationSiteParameters = computationSiteParameters;
		mainApiListener = listener;
		mutex = new ReentrantLock();
		mutexMapViewCreated = new ReentrantLock();
	}

	public void uninit() {
		Log.i("GLRenderer", "uninit");
		// The flag is cleared before Api.uninitialize, so a second uninit call does nothing.
		if( isApiInitialized() ) {
			Log.i("GLRenderer", "Api.uninitialize");
			isApiInitialized = false;
			Api.uninitialize();	
			Log.i("GLRenderer", "Api is uninitialized");
		}
	}
	
	public void resetFirstFrame() {
		firstFrame = false;
	}

	/**
	 * On pause use this method to avoid rendering map engine
	 */
	public void pauseRendering(final boolean pause) {
		isPause = pause;
		Log.i("GLRenderer", "pauseRendering"+pause );
		// Drops any size stored before this pause. A resize that arrives during a pause is kept and
		// applied on the first unpaused frame.
		if (pause) {
			pausedWidth = -1;
			pausedHeight = -1;
		}
	}
	
	private ReentrantLock mutex, mutexMapViewCreated;

	public void waitForRender() {
		boolean isLocked = mutex.isLocked();
		if (isLocked)
			Log.w("GLRenderer", "waiting for mutex start");
		// Locking and at once unlocking only blocks the caller until a render section in
		// onDrawFrame has ended; the earlier isLocked reading only decides the log lines.
		mutex.lock();
		if (isLocked)
			Log.w("GLRenderer", "waiting for mutex end");
		mutex.unlock();
	}
	
	public void waitForMapViewCreated() {
		boolean isLocked = mutexMapViewCreated.isLocked();
		if (isLocked)
			Log.w("GLRenderer", "waiting for mutex MapViewCreated start");
		mutexMapViewCreated.lock();
		if (isLocked)
			Log.w("GLRenderer", "waiting for mutex MapViewCreated end");
		mutexMapViewCreated.unlock();
	}

	@Override
	public void onDrawFrame(final GL10 gl) {
		if (!isPause && isApiInitialized()) {
			// Applies the size stored during a pause, using the view's current position and an
			// orientation derived from the view, not from the stored size.
			if (pausedHeight > 0 && pausedWidth > 0) {
				Mapviewer.setFrame(mapView.getView().getLeft(), mapView
						.getView().getTop(), pausedWidth, pausedHeight,
						getOrientation());
				pausedWidth = -1;
				pausedHeight = -1;
			}

			Log.v("GLRenderer", "render start");
			mutex.lock();
			Mapviewer.render();
			Log.v("GLRenderer", "render end");

			// Requires surfaceCreated so the callback is not posted before the surface callbacks
			// have run; it goes through mapView.queueEvent and holds mutexMapViewCreated so
			// waitForMapViewCreated can block on it.
			if (!firstFrame && surfaceCreated) {
				Log.i("GLRenderer", "onDrawFrame firstFrame");
				mapView.queueEvent(new Runnable() {

					@Override
					public void run() {
						mutexMapViewCreated.lock();
						mainApiListener.onMapviewCreated();
						mutexMapViewCreated.unlock();
					}
				});
				firstFrame = true;
			}

			// The capture needs a listener; without one, takeScreen stays set and the counter
			// stays at -1 until a listener is supplied.
			if (takeScreen) {
				if (takeScreenCnt > -1) {
					takeScreenCnt--;
				} else if (screenShotListener != null) {
					takeScreen = false;
					final Bitmap bmp = createBitmapFromGLSurface(mapView.getView()
							.getScrollX(), mapView.getView().getScrollY(),
							mapView.getView().getWidth(), mapView.getView()
									.getHeight(), gl);
					screenShotListener.newScreenshot(bmp);
					screenShotListener = null;

					Log.i("GLRenderer", "render newScreenshot");
				}
			}
			// The lock covers render and capture; the draw listener below runs outside it.
			mutex.unlock();
			
			if (glDrawListener != null) {
				glDrawListener.onGLDraw();
			}
		}
	}

	private Bitmap createBitmapFromGLSurface(final int x, final int y,
			final int w, final int h, final GL10 gl)
			throws OutOfMemoryError {
		Log.d("GLRenderer", "createBitmapFromGLSurface start");
		Bitmap bitmap = null;
		// Two full-size int arrays; at 1080×1920 each holds 2,073,600 ints, about 8.3 MB, and an
		// OutOfMemoryError is passed to the caller.
		final int bitmapBuffer[] = new int[w * h];
		final int bitmapSource[] = new int[w * h];
		final IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
		intBuffer.position(0);
		try {
			gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
					intBuffer);
			Log.d("GLRenderer", "createBitmapFromGLSurface 1");
			int readRowOffset, bitmapRowOffset;
			for (int i = 0; i < h; i++) {
				readRowOffset = i * w;
				// GL rows run bottom-up, so source row i goes to row h-i-1; with h = 3, row 0
				// becomes row 2.
				bitmapRowOffset = (h - i - 1) * w;
				for (int j = 0; j < w; j++) {
					final int texturePixel = bitmapBuffer[readRowOffset + j];
					// With RGBA bytes read as a little-endian int (0xAABBGGRR), swapping bits 0–7
					// and 16–23 gives Bitmap's 0xAARRGGBB; 0xFF0000FF becomes 0xFFFF0000.
					final int blue = (texturePixel >> 16) & 0xff;
					final int red = (texturePixel << 16) & 0x00ff0000;
					final int pixel = (texturePixel & 0xff00ff00) | red | blue;
					bitmapSource[bitmapRowOffset + j] = pixel;
				}
			}
		} catch (final GLException e) {
			// Returns null when the read fails.
			return bitmap;
		}

		Log.d("GLRenderer", "createBitmapFromGLSurface 2");
		// RGB_565 drops the alpha channel of the converted pixels.
		bitmap = Bitmap.createBitmap(bitmapSource, w, h,
				Bitmap.Config.RGB_565);
		Log.d("GLRenderer", "createBitmapFromGLSurface end");
		return bitmap;
	}

	private void disableCacheOnPreHoneycomb() {
		// Below API level 11 the local storage cache is disabled
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			MapviewerCache.disableLocalCache();
		}
	
	}
		
	@Override
	public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		Log.i("GLRenderer", "onSurfaceChanged");
		surfaceCreated = true;
		// Before the API is initialized only the surface state is recorded; onSurfaceCreated sets
		// the frame after init.
		if( !isApiInitialized ) {
			Log.i("GLRenderer", "onSurfaceChanged end");
			return;
		}

		Log.i("GLRenderer", "onSurfaceChanged Mapviewer.setFrame");
		if (!isPause) {
			Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView()
					.getTop(), width, height, getOrientation());
		} else {
			// Paused: the size is kept for onDrawFrame to apply later.
			pausedWidth = width;
			pausedHeight = height;
		}
	}

	@Override
	public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		Log.i("GLRenderer", "onSurfaceCreated initialized: "+ isApiInitialized() );

		if ( !isApiInitialized() ) {
			if( BuildConfigAPI.isDebug() ) Logging.enableDebugLogging();

			ApiError err = Api.initialize(dataPath, resourcePath,
					mapservicesxml, computationSiteParameters.geocoding,
					computationSiteParameters.navigation, computationSiteParameters.map,
					computationSiteParameters.poi, computationSiteParameters.traffic);
			
			// After retrying, the retry result is handled below like a first result.
			if(err == ApiError.OPERATION_INVALID) {
				Api.uninitialize();
				err = Api.initialize(dataPath, resourcePath,
						mapservicesxml, computationSiteParameters.geocoding,
						computationSiteParameters.navigation, computationSiteParameters.map,
						computationSiteParameters.poi, computationSiteParameters.traffic);
			}
			
			if (err != ApiError.OK) {
				Log.e("GLRenderer", "onSurfaceCreated after init err: "+err );
				mainApiListener.onApiInitFinished(err, Api.getLastErrorDescription());
				// Returns before surfaceCreated is set at the end of this method, and the flag
				// stays false, so the next surface creation tries again.
				return;
			} else {
				isApiInitialized = true;
			}
			ApiError err2;
			err2 = Mapviewer.start();
			// The listener receives the init result even when Mapviewer.start failed; that failure
			// is only logged.
			mainApiListener.onApiInitFinished(err, Api.getLastErrorDescription());
			NativeHelper.setTrafficAttributeFunction();
			
			if (err2 != ApiError.OK) {
				Log.e("GLRenderer", "onSurfaceCreated Mapviewer.start err: "+err2 );
			}
			err2 = Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView()
					.getTop(), mapView.getView().getWidth(), mapView.getView()
					.getHeight(), getOrientation());
			if (err2 != ApiError.OK) {
				Log.e("GLRenderer", "onSurfaceCreated Mapviewer.setFrame err: "+err2 );
			}


			disableCacheOnPreHoneycomb();
			
			Log.i("GLRenderer", "onSurfaceCreated after init 2" );
		} else {
			// The API is already up, so only the frame is set to the view's current bounds.
			ApiError err2;
			err2 = Mapviewer.setFrame(mapView.getView().getLeft(), mapView.getView()
					.getTop(), mapView.getView().getWidth(), mapView.getView()
					.getHeight(), getOrientation());
			if (err2 != ApiError.OK) {
				Log.e("GLRenderer", "onSurfaceCreated else Mapviewer.setFrame err: "+err2 );
			}

			disableCacheOnPreHoneycomb();
		}

		surfaceCreated = true;
	}

	protected Orientation getOrientation() {
		// Width over height above 1 gives landscape: 1920×1080 → 1.78 → LANDSCAPE_LEFT, and a
		// square view gives PORTRAIT. A zero height yields Infinity (landscape) or, for 0×0, NaN,
		// which compares false (PORTRAIT).
		return ((float) mapView.getView().getWidth()
				/ (float) mapView.getView().getHeight()) > 1 ? Orientation.LANDSCAPE_LEFT
				: Orientation.PORTRAIT;
	}

	@Override
	public void onSurfaceDestroyed(final GL10 gl) {
		// Clearing both lets the next surface post onMapviewCreated again.
		surfaceCreated = false;
		resetFirstFrame();
	}

	public void setTakeScreen(final IScreenTaken screenshotListener) {
		Log.i("GLRenderer", "setTakeScreen");
		takeScreen = true;
		this.screenShotListener = screenshotListener;
	}

	public void setTakeScreenCnt(int val) {
		takeScreenCnt = val;
	}

	/**
	 * Sets only the flag; the capture waits until a listener is set through setScreenshotListener
	 * or setTakeScreen(listener).
	 */
	public void setTakeScreen()
	{
		takeScreen = true;
	}

	public void setScreenshotListener(final IScreenTaken screenshotListener) {
		this.screenShotListener = screenshotListener;
	}

	public void setGLDrawListener(final IGLDrawListener listener) {
		glDrawListener = listener;
	}

	@Override
	public void finalize() {
		mainApiListener = null;
		try {
			super.finalize();
		} catch (final Throwable e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isApiInitialized() {
		return isApiInitialized;
	}

	public void setApiInitListener(final ApiInitListener listener) {
		mainApiListener = listener;

	}


	/**
	 * onApiInitFinished comes from onSurfaceCreated after an init attempt; onMapviewCreated is
	 * queued after the first frame drawn on a created surface.
	 */
	public interface ApiInitListener {

		public void onMapviewCreated();

		public void onApiInitFinished(ApiError err, String desc);

	}
}
