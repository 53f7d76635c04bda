/*
 * Wraps an OpenGL view holder that renders the map only on request: a shared Timer runs
 * renderIfDirty at a fixed interval and asks for a frame while the static dirty flag is set and
 * rendering is not paused. Surface and lifecycle callbacks start and cancel that timer and start
 * or stop Mapviewer. Touches go to a GestureController once the API is initialized. The GL thread,
 * timer, frame cap and dirty flag are static, so all instances share them.
 */
package de.velravik.android.api.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ComputationSiteParameters;
import de.velravik.android.api.extension.MapviewGestureListener;
import de.velravik.android.api.internal.Log;
import de.velravik.android.maptripapi.Gesture;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.config.BuildConfigAPI;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the OpenGL view that draws the map, drives rendering by a timer
 * and forwards touch events to the gesture controller.
 */
public class MapView extends IWGLViewHolder implements View.OnTouchListener {

    /**
     * Frame cap shared by all instances; 0 keeps the 25 ms default interval in
     * scheduleRenderTimer.
     */
    private static int maxFps = 0;  

    /**
     * Created lazily by scheduleRenderTimer and nulled on cancel, because a cancelled Timer cannot
     * schedule again.
     */
    private static Timer renderTimer;
    private static TimerTask renderTimerTask;
    public static boolean mustUseSurfaceView = false;

    private static Thread curGLThread;
	private static boolean isGLThreadActive = false; 

    private MapViewListener mapViewListener;

    private GestureController gestureController = null;

    private MapEngineGLRenderer renderer;

    private boolean isPause = false;

	private boolean isTouchActive = true; 

	/**
	 * Only setDirty changes this; renderIfDirty reads it without clearing it, so a frame is
	 * requested on each tick until someone sets it false.
	 */
	private static boolean isDirty = true;


	public MapView(Context context, MapEngineGLRenderer.ApiInitListener listener, MapviewGestureListener gestureListener,
                   String dataPath, String resourcePath, String mapservicexml, ComputationSiteParameters computationSiteParams,
                   boolean reinit, boolean statusBarVisible, int samples) {
		super(context);
		Log.i("MapView", "constructor");
		setPreserveEGLContextOnPause(true);
		renderer = new MapEngineGLRenderer(this, listener, dataPath, resourcePath, mapservicexml, computationSiteParams, reinit);

		setSamples(samples);
		setRenderer(renderer);

        // Kept static so isValidThread and isGLThreadAlive can compare against it; uninit sets it
        // back to null.
        curGLThread = getGLThread();

        setRenderMode(RenderMode.RENDERMODE_WHEN_DIRTY);
        // The argument equals the current maxFps, so this only logs; the timer is scheduled later
        // by the surface and resume callbacks.
        setMaxFPS(maxFps);

		this.setOnTouchListener(this);
		
		int statusBarOffsetPxPortrait = 0;
		int statusBarOffsetPxLandscape = 0;
		if (statusBarVisible) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int offsetDip = 25;			
			// Only the portrait offset is set: 25 dip rounded up, e.g. density 2.75 gives
			// ceil(68.75) = 69 px; landscape stays 0.
			statusBarOffsetPxPortrait = (int)Math.ceil(offsetDip * metrics.density);
		}		
		gestureController = new GestureController(context, statusBarOffsetPxPortrait,statusBarOffsetPxLandscape,0);
        gestureController.setMapviewGestureListener(gestureListener);
	}
	
	/**
	 * After this the controller and renderer are null, so methods that use them must not be called
	 * again.
	 */
	public void uninit() {
        cancelRenderTimer();
        curGLThread = null;
		mapViewListener = null;
        gestureController.setMapviewGestureListener(null);
		gestureController = null;
		renderer = null;
	}

    public void renderIfDirty() {
        if (!isPause && isDirty) {
            requestRender();
        }
    }

	private void scheduleRenderTimer() {

        int timerIntervalInMS = 25; // 40 fps

		if(maxFps != 0) {
            // Integer milliseconds, e.g. 30 fps gives 33 ms; maxFps must lie in 1..1000, since the
            // period given to Timer.schedule must be positive.
            timerIntervalInMS = (1000 / maxFps);
		}
		
		if (renderTimerTask != null) {
			renderTimerTask.cancel();
            renderTimerTask = null;
		}
		
		if (renderTimerTask == null) {
            renderTimerTask = new TimerTask() {

				@Override
				public void run() {
                    renderIfDirty();
				}
				
			};
		}

		if(renderTimer == null) {
			renderTimer = new Timer();
		}

		// Starts at once and repeats with fixed delay on the timer's own background thread, so
		// renderIfDirty runs off the UI thread.
		renderTimer.schedule(renderTimerTask, 0, timerIntervalInMS);
	}
	
	public static void setDirty(boolean val) {
		isDirty = val;
	}

	public void uninitApiAndRenderer() {
		Log.i("MapView", "uninit");
		cancelRenderTimer();
        renderer.uninit();
	}
	

	public void setMapViewListener(MapViewListener mapViewListener) {
		this.mapViewListener = mapViewListener;
	}


    public static boolean isGLThreadAlive() {
        return curGLThread == null ? false : curGLThread.isAlive();
    }

	@Override
	public void surfaceChanged(int w, int h) {
		Log.i("MapView", "surfaceChanged " + w + " " + h); 
		super.surfaceChanged(w, h);
		scheduleRenderTimer();
		int[] location = new int[2]; 
		getLocationInWindow(location);
		gestureController.setWindowLocation(location[0], location[1]);
	}

    @Override
    public IWGLView createView(Context context) {
        if (mustUseSurfaceView) {
            return new IWGLSurfaceView(context);
        } else {
            return new IWGLTextureView(context);
        }
    }


	
	@Override
	public void surfaceCreated() {
		isGLThreadActive = true; 
		if (curGLThread != null) {
			Log.i("MapView", "surfaceCreated  thread alive " + curGLThread.isAlive());
		}
		super.surfaceCreated();
		
		if (mapViewListener != null) {
			mapViewListener.onGLSurfaceCreated();
		}
		scheduleRenderTimer();
	}
	
	@Override
	public boolean surfaceDestroyed() {
		Log.i("MapView", "surfaceDestroyed");
		super.surfaceDestroyed();		
		
		if (mapViewListener != null) {
			mapViewListener.onGLSurfaceDestroyed();
		}
		return true;
	}
	
	@Override
	public void onPause() {
		Log.i("MapView", "onPause");
		isGLThreadActive = false; 
		super.onPause();

        // mark next frame as first frame
        renderer.resetFirstFrame();

		// Mapviewer is stopped only when the API is initialized, matching the start in onResume.
		if (ApiHelper.isInitialized()) {
			Mapviewer.stop();
		}
		cancelRenderTimer();
	}

    private void cancelRenderTimer() {
        if (renderTimer != null) {
            renderTimer.cancel();
            renderTimer = null;
        }
    }
	
	@Override
	public void onResume() {
		Log.i("MapView", "onResume glthread alive " + isGLThreadAlive());
		isGLThreadActive = true;
		if (ApiHelper.isInitialized()) {
			Mapviewer.start();
		}
		scheduleRenderTimer();
		requestRender();
		// The holder resumes last, after the mapviewer, the timer and a render request are set up.
		super.onResume();
	}

	public static boolean isGlThreadActive() {
		return isGLThreadActive; 
	}
	

    /**
     * False whenever ApiHelper is not initialized; otherwise true on the stored GL thread, false
     * on any other thread while that thread is alive, true if the stored thread has died, and
     * MapEngineGLRenderer's initialized state if none is stored.
     */
    public static boolean isValidThread(){
        boolean bRet = false;
        if(ApiHelper.isInitialized()) {
            if (Thread.currentThread() == curGLThread) {
                bRet = true;
            } else {
                if (curGLThread == null) {

                    if (BuildConfigAPI.isDebug()) {
                        try {
                            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                            if (stackTraceElements != null) {
                                // In debug builds, logs the class, method and line of stack entry
                                // 3; any exception here, such as a short stack, is ignored.
                                StackTraceElement st = stackTraceElements[3];
                                Log.e("MapView", "curGLThread == null: " + st.getClassName() + "." + st.getMethodName() + " Line: " + st.getLineNumber());
                            }
                        } catch (Exception e) {

                        }
                    }

                    bRet = isApiInitialized(); // workaround
                } else if (!curGLThread.isAlive()) {

                    if (BuildConfigAPI.isDebug()) {
                        try {
                            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                            if (stackTraceElements != null) {
                                StackTraceElement st = stackTraceElements[3];
                                Log.e("MapView", "!curGLThread.isAlive: " + st.getClassName() + "." + st.getMethodName() + " Line: " + st.getLineNumber());
                            }
                        } catch (Exception e) {

                        }
                    }

                    bRet = true; // workaround
                } else {
                    bRet = false;
                }
            }
        }
        return bRet;
    }

	public void setMaxFPS(int fps) {
		Log.i("MapView", "setMaxFPS " + fps); 
		// Reschedules only on a change, so repeating the same value keeps the running timer.
		if(fps != maxFps) {
			maxFps = fps;
			scheduleRenderTimer();
		}
	}
	
	

	@Override
	public boolean isPauseRendering() {
		return isPause;
	}

	@Override
	public void pauseRendering(boolean pause) {
		// isPause stops renderIfDirty from requesting frames, and the renderer is told as well.
		isPause = pause;
        renderer.pauseRendering(pause);
	}

    /**
     * Blocks until a frame is rendered and the map view is created
     */
    public void waitForRenderAndMapViewCreated() {
        renderer.waitForRender();
        renderer.waitForMapViewCreated();
    }

    public static boolean isApiInitialized() {
        return MapEngineGLRenderer.isApiInitialized();
    }

	public void resetAPIGestureListeners() {
		// Sends end events for a pinch and a single-touch move, both at Position(0.0, 0.0).
		Gesture.pinchGestureEnded(new Position(0.0,0.0), new Position(0.0,0.0));
		Gesture.singleTouchMoveGestureEnded(new Position(0.0,0.0));
	}
	
	public void activateAPIGestureListeners(boolean doActivate) {
		isTouchActive = doActivate; 
	}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        // Touches are consumed only while active and after the API is initialized; otherwise false
        // lets the event pass to other handlers.
        if (isTouchActive && isApiInitialized()) {
            gestureController.onTouch(event);
            result = true;
        }
        return result;
    }
    
    /**
     * Callback for map view creation or destruction.
     */
    public interface MapViewListener {

        /**
         * OpenGl view has been created
         */
        void onGLSurfaceCreated();

        /**
         * OpenGl view has been destroyed
         */
        void onGLSurfaceDestroyed();
    }

    public void setMapviewGestureListener(MapviewGestureListener listener) {
        gestureController.setMapviewGestureListener(listener);
    }

    /**
     * Unlike uninit, this only detaches listeners and keeps the renderer, controller and timer.
     */
    public void reset() {
        setMapviewGestureListener(null);
        renderer.setApiInitListener(null);
        mapViewListener = null;
    }
}
