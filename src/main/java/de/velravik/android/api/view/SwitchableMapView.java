package de.velravik.android.api.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.internal.Log;
import de.velravik.android.maptripapi.enums.ApiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SwitchableMapView extends RelativeLayout implements ApiListener {

    /**
     * The tag marks the GL view inside the container so getSurfaceView can find it.
     */
    public static final String GLVIEW_TAG = "123456";
    private FrameLayout mapView = null;
    private ImageView mapViewBackground = null;
    private ProgressBar progressBar;
    private boolean isShowScreenshot = false;
	private IMapviewAttachedListener attachListener = null;

    public SwitchableMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SwitchableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwitchableMapView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        progressBar = new ProgressBar(context,null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        mapView = new FrameLayout(context);
        mapViewBackground = new ImageView(context);
        mapViewBackground.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The background starts in grayscale.
        setBackgroundColorFilter(true);
        mapViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setAnimationEnabled(true);
        // Order sets stacking: map container at the bottom, background over it, progress bar on
        // top.
        addView(mapView);
        addView(mapViewBackground);
        addView(progressBar);
    }

    public View getMap() {
        return mapView;
    }

    public ImageView getMapBackground() {
        return mapViewBackground;
    }

    public void setBackgroundImage(int resId) {
        // Sets the image only when none exists, so an earlier screenshot or image is kept.
        if (getMapBackground().getDrawable() == null) {
            getMapBackground().setImageResource(resId);
            showProgressBarWhileSwitching();
        }
    }

    public Drawable getMapBackgroundImage() {
        return getMapBackground().getDrawable();
    }

    public void setMapBackgroundImage(Drawable drawable) {
        getMapBackground().setImageDrawable(drawable);
        showProgressBarWhileSwitching();
    }


    private void setAnimationEnabled(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition transition;
            transition = new LayoutTransition();
            // Passing null turns off layout animations; the version check keeps this to platforms
            // that have LayoutTransition.
            setLayoutTransition(!show ? null : transition);
        }
    }

    // grayscale filter on the background image when enabled
    private void setBackgroundColorFilter(boolean enable) {
        if (enable) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all colour, leaving a grayscale image.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            mapViewBackground.setColorFilter(filter);
        } else {
            mapViewBackground.setColorFilter(null);
        }
    }


    /**
     * Returns the SwitchableMapView that contains the given map view's view,
     * either as parent of its parent or one level above.
     *
     * @param mapView the MapView
     * @return the containing SwitchableMapView or null if the structure does not match
     */
    public static SwitchableMapView getSwitchableMapView(MapView mapView) {
        if (mapView == null) {
            return null;
        } else {
            if (mapView.getView().getParent() == null) {
                return null;
            } else {
                Log.i("SwitchableMapView", "getSwitchableMapView " + mapView);

                // Test if direct parent is of type SwitchableMapView
                ViewParent parent = mapView.getView().getParent().getParent();
                // Compares simple class names, so a subclass of this view with another name is not
                // matched.
                if (parent.getClass().getSimpleName().equals(SwitchableMapView.class.getSimpleName())) {
                    Log.i("SwitchableMapView", "getSwitchableMapView standard parent " + parent);
                    return (SwitchableMapView) parent;
                } else {
                    // Test if indirect parent is of type SwitchableMapView
                    parent = parent.getParent();
                    if (parent.getClass().getSimpleName().equals(SwitchableMapView.class.getSimpleName())) {
                        Log.i("SwitchableMapView", "getSwitchableMapView extended parent " + parent);
                        return (SwitchableMapView) parent;
                    } else {
                        // No match: deeper structures are not supported
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Extracts the surfaceView from the container (=mapview).
     *
     * @return the surfaceView of the API map running inside the container
     */
    public View getSurfaceView() {
        View surfaceView = null;
        // Only a container holding exactly one child is searched; any other count gives null.
        if (((ViewGroup) getMap()).getChildCount() == 1) {
            surfaceView = ((ViewGroup) getMap()).getChildAt(0);

            if (surfaceView == null) {
                Log.e("SwitchableMapView", "getSurfaceView no child 1");
                return null;
            } else if (!(surfaceView instanceof ViewGroup)) {
                Log.d("SwitchableMapView", "getSurfaceView child");
                return surfaceView;
            } else {
                if (surfaceView.getTag() instanceof String) {
                    if (GLVIEW_TAG.equals(surfaceView.getTag())) {
                        Log.d("SwitchableMapView", "getSurfaceView child tag");
                        return surfaceView;
                    }
                } else {
                    // One level down is searched only when the wrapper has no string tag; a wrong
                    // string tag gives null at once.
                    View childView = ((ViewGroup) surfaceView).getChildAt(0);
                    if (childView.getTag() instanceof String && GLVIEW_TAG.equals(childView.getTag())) {
                        Log.d("SwitchableMapView", "getSurfaceView sub child");
                        return childView;
                    }
                }
                Log.e("SwitchableMapView", "getSurfaceView no child 2");
                return null;
            }
        }
        return null;
    }

    /**
     * Shows the progressBar while switching to a new map
     * activates ProgressBar and adds it to front, so it is visible in the right way
     */
    public void showProgressBarWhileSwitching() {
        if(progressBar != null) {
            progressBar.bringToFront();
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the ProgressBar
     */
    public void hideProgressBar() {
        if(progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    /**
     * Detach surfaceView from map container and calls listener after.
     * First the background is shown, then the map view is paused and removed on the UI thread.
     *
     * @param listener the detachmentListener for being notified if detachment succeeded
     * @param doMapviewerConfigChanges run before the map view is removed
     */
    public void removeMapView(final IMapviewRemovedListener listener, final Runnable doMapviewerConfigChanges) {
        // With no surface view the listener gets false synchronously; otherwise it is called later
        // on the UI thread.
        if (getSurfaceView() == null) {
            // nothing to remove -> fail to detach
            if (listener != null) {
                listener.onMapRemoved(false);
            }
        } else {
            Runnable mapvieverConfigChanges = new Runnable() {
                @Override
                public void run() {

                    if (doMapviewerConfigChanges != null) {
                        doMapviewerConfigChanges.run();
                    }

                    // Checked again on the UI thread, since the view may have been removed between
                    // posting and running.
                    if ((getSurfaceView()) == null) {
                        // surface view already detached
                        if (listener != null) {
                            listener.onMapRemoved(false);
                        }
                    } else {
                        // detach the surface view
                        ApiHelper.Instance().getGLSurfaceView().onPause();
                        ((ViewGroup) getMap()).removeAllViews();
                        if (listener != null) {
                            listener.onMapRemoved(true);
                        }

                    }
                }
            };

            // The background is shown before removal so the screen is covered while the map is
            // gone.
            getMapBackground().setVisibility(View.VISIBLE);
            getMapBackground().bringToFront();

            // on the UI thread's queue: a dialog closed first has detached this view, and a
            // detached view's own post would wait for an attach that never comes
            new Handler(Looper.getMainLooper()).post(mapvieverConfigChanges);

        }

    }

    /**
     * Add a surfaceView to the map container (=mapview).
     * Calls the listener for simple callback of success.
     * If the view is added newly, the listener is called from onMapviewCreated.
     *
     * @param map the map (the SurfaceView with GLView in this case) which should be added
     * @param listener the attachmentListener for being notified if attachment succeeded
     */
    public void addMapView(IGLMapView map, IMapviewAttachedListener listener) {

        // Kept until onMapviewCreated reports success; a same-view call replaces any pending
        // listener.
        attachListener = listener;

        // Re-adding the view already attached only re-tags it and reports false.
        if (getSurfaceView() == map.getView()) {
            // maps are same: do nothing, call callback
            map.getView().setTag(GLVIEW_TAG);
            if (listener != null) {
                listener.onMapAttached(false);
            }
        } else {
            ((ViewGroup) getMap()).removeAllViews();

            // It is not guaranteed that ApiHelper is initialized already
            // so check before setting listener
            if (ApiHelper.Instance() != null) {
                // Register to api listener; removed again in onMapviewCreated
                ApiHelper.Instance().addListener(this);
            }

            // Set tag for MapView to be identified via GetSurfaceView
            map.getView().setTag(GLVIEW_TAG);
            // Add the GLSurfaceView to the map container
            ((ViewGroup) getMap()).addView(map.getView());

            // Like the registration above, this call is guarded against a missing ApiHelper
            // instance.
            if (ApiHelper.Instance() != null && ApiHelper.Instance().getGLSurfaceView() != null) {
                ApiHelper.Instance().getGLSurfaceView().onResume();
            }


        }

    }


    public void showBackground() {
		getMapBackground().setVisibility(View.VISIBLE);
		getMapBackground().bringToFront();
	}


	/**
     * Shows the background image over the map and pauses rendering, or shows the map again
     * and resumes rendering.
     * If there is no surface view, nothing is done.
     *
     * @param show flag to tell if screenshot should be shown or not
     */
	public void showScreenshot(boolean show) {
		Log.i("SwitchableMapView", "showScreenshot " + show); 
		if (getSurfaceView() != null) {
			// Grayscale is removed while the screenshot is shown and restored when the live map
			// returns.
			setBackgroundColorFilter(!show);
			
			if (show) {
                setAnimationEnabled(false);
                ApiHelper.Instance().getGLSurfaceView().pauseRendering(true); // stop OpenGl activity
                // bring image to front
                getMapBackground().setVisibility(View.VISIBLE);
                getMapBackground().bringToFront();
                // The surface is hidden 200 ms later, giving the background time to appear over
                // it.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getSurfaceView() != null) {
                            getSurfaceView().setVisibility(View.GONE);
                        }
                    }
                }, 200);
			} else {
                setAnimationEnabled(true);
                getSurfaceView().setVisibility(View.VISIBLE);
                if (ApiHelper.Instance() != null && ApiHelper.Instance().getGLSurfaceView() != null) {
                    ApiHelper.Instance().getGLSurfaceView().pauseRendering(false); // resume OpenGl activity
                }
                // delayed invisibility of the background
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getSurfaceView() != null) {
                            getMapBackground().setVisibility(View.INVISIBLE);
						}	
					}
				}, 200);
			}
			// Updated only when a surface view exists; without one the call changes nothing.
			isShowScreenshot = show;
		}
	}
	
	public boolean isShowScreenshot() {
		return isShowScreenshot;
	}

    public void updateBackgroundScreenshot(final IScreenTaken listener) {
        Log.i("SwitchableMapView", "updateBackgroundScreenshot");
        // The screenshot arrives on another thread, so the image is set through post on the UI
        // thread; the 3 is passed through unchanged.
        ApiHelper.Instance().getGLSurfaceView().getScreenshot(new IScreenTaken() {
            @Override
            public void newScreenshot(final Bitmap screenshot) {
                Log.i("SwitchableMapView", "updateBackgroundScreenshot got BMP");
                post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("SwitchableMapView", "updateBackgroundScreenshot got BMP UI Thread");
                    	setBackground(screenshot);
                        if (listener != null) {
                            listener.newScreenshot(screenshot);
                        }
                    }
                });
            }
        }, 3);
    }

    /**
     * Hides the background image and the progress bar on the UI thread.
     */
    public void hideBackground() {
		Log.i("SwitchableMapView", "hideBackground");
		post(new Runnable() {
            @Override
            public void run() {
                getMapBackground().setVisibility(View.INVISIBLE);
                hideProgressBar();
            }
        });
	}

    /* Connected as listener to api in addMapView */
    @Override
    public void onMapviewCreated() {
        // Notify calling method updates are done
        post(new Runnable() {
                 @Override
                 public void run() {
                     if (attachListener != null) {
                         attachListener.onMapAttached(true);
                         attachListener = null;
                     }
                 }
             });

             // if listener used remove immediately from api
             if (ApiHelper.Instance() != null) {
                 ApiHelper.Instance().removeListener(this);
             }

         }

    @Override
    public void onMapTouchEvent(MotionEvent event) {; }
    @Override
    public void onSwitchingMapview(boolean isSwitching) {; }    
    @Override
    public void onMapSingleTapEvent(float x,float y) {; }        
    @Override
    public void onMapLongPressEvent(float x, float y) {; }    
    @Override
    public void onApiInitialized() {; }    
    @Override
    public void onApiInitError(ApiError errorCode, String description) {; }    
    @Override
    public void onApiUninitialized(boolean isReinit) {; }    
    @Override
    public void onApiNativeException(ApiException exception) {; }
    @Override
    public void onApiLicenseError(ApiError errorCode){; }    
    @Override
    public void onApiLicenseChanged(){; }    
    
    /**
     * Hook for listener of mapview removal (= surfaceView removed from the container)
     */
    public interface IMapviewRemovedListener {

        /**
         * Informs the listener if map was removed successful from container view. If map has already
         * been detached, removing fails.
         *
         * @param success flag to be successfully removed
         */
        void onMapRemoved(boolean success);
    }

    /**
     * Hook for listener of mapview attachment (= surfaceView added to the container)
     */
    public interface IMapviewAttachedListener {

        /**
         * Informs the listener if map was attached to container view. If map has already
         * been attached, false is passed.
         *
         * @param success flag to be successfully attached
         */
        void onMapAttached(boolean success);
    }

    /**
     * Sets the screenshot as background image.
     *
     * @param screenshot the bitmap image
     */
    private void setBackground(Bitmap screenshot) {
        if (screenshot != null) {
            getMapBackground().setImageBitmap(screenshot);
        }
    }

	/**
	 * Unlike setBackgroundImage, this replaces any existing image and shows no progress bar.
	 */
	public void setBackground(int resid) {
		getMapBackground().setImageDrawable(getContext().getResources().getDrawable(resid));
    
    

    }
    // ********** debug helper, not used **************
    private static int fileId = 1;

    private static void storeBitmapInFile(Bitmap finalBitmap) {
        String root = Environment.getExternalStorageDirectory().toString();
        File file = new File(root, "mapImage"+fileId+".png");
        try {
             OutputStream fOut = new FileOutputStream(file);
             // PNG is lossless, so the quality value 85 has no effect on the output.
             finalBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
             fOut.flush();
             fOut.close();
             fileId++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
