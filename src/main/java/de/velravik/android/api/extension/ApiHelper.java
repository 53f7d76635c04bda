/*
 * Holds one process-wide helper that connects the native map engine to an Android host. Static
 * paths and GPS-log settings are set first, then createApiHelper builds the instance, and
 * initialize creates the MapView, which drives the GL thread, plus a location manager. The
 * instance receives map-view, gesture, API-init and licence callbacks and relays them to its list
 * of ApiListener objects. After a successful engine init it checks the licence; if the check fails
 * it requests one online, and on success it tears everything down and initializes again. Engine
 * calls go through queueApiCall, which posts work to the GL thread.
 */
package de.velravik.android.api.extension;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.internal.Log;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.api.location.LocationLogMode;
import de.velravik.android.api.location.iwLocationManager;
import de.velravik.android.api.location.iwLocationManagerGPS;
import de.velravik.android.api.location.iwLocationManagerLog;
import de.velravik.android.api.sensor.iwSensorManager;
import de.velravik.android.api.sensor.iwSensorManagerListener;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.api.view.MapEngineGLRenderer;
import de.velravik.android.api.view.MapView;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Licence;
import de.velravik.android.maptripapi.LicenceListener;
import de.velravik.android.maptripapi.LiveService;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements four callback interfaces so that one object can serve MapView as its view, init and
 * gesture listener and serve Licence as its licence listener; most of these callbacks fan out over
 * apiListener.
 */
public class ApiHelper implements MapView.MapViewListener, MapEngineGLRenderer.ApiInitListener, MapviewGestureListener, LicenceListener {

	private static final String										TAG																= "ApiHelper";
	/**
	 * Set by createApiHelper and cleared by reset or by uninitialize when no licence reinit is
	 * pending; static helpers such as isInitialized and queueApiCall read it and report failure
	 * while it is null.
	 */
	private static ApiHelper										instance;
	/**
	 * Indicator that the Api needs to be inited new (because the previous init
	 * will never finalize (no onResume())
	 */
	private static boolean											doReinit														= true;
	/**
	 * Path to MapAPI data directory
	 */
	private static String											apiDataPath;
	/**
	 * Path to MapAPI resource directory
	 */
	private static String											apiResourcePath;
	/**
	 * Path to MapAPI application directory
	 */
	private static String											apiAppPath;
	/**
	 * Path to MapAPI user data directory
	 */
	private static String											apiOsUserDataPath;
	/**
	 * Path to MapAPI temporary directory
	 */
	private static String											apiTempPath;
	/**
	 * Path to MapAPI map service XML file
	 */
	private static String											apiMapservicexml;
	/**
	 * Path to (location) log
	 */
	private static String											gpsLogPath										= null;
	/**
	 * Location Mode if a log stream is used instead of the gps/network sensor
	 */
	private static LocationLogMode									gpsLogMode										= null;
	/**
	 * True means a log stream is looped
	 */
	private static boolean											gpsLoop											= false;
	/**
	 * Set when a licence check fails, either in licenceIsInvalid or in a failed online licence
	 * task, and cleared only by reset.
	 */
	private static boolean											noLicense										= false;
	/**
	 * The registered api listeners
	 */
	private List<ApiListener>										apiListener;
	/**
	 * Kept so that a licence-triggered reinit in uninitialize can call initialize again with the
	 * same computation sites; the get...Init getters read it, so they need a prior initialize.
	 */
	private ComputationSiteParameters								csParameters;
	private Context													context;
	private MapView													surfaceView;
	private iwLocationManager										locationManager;
	private iwSensorManager											sensorManager;

	private DeviceUuidFactory										deviceId;
	private String													packageName										= null;
	private String													soundPath										= null;

	/**
	 * True from the start of uninitialize until the next initialize; meanwhile isInitialized
	 * reports false and onActivityDestroy does not queue the mapviewer context save.
	 */
	private boolean													doUninit;
	/**
	 * Set on the main thread after the online licence task succeeds; it makes the main-thread part
	 * of uninitialize initialize again and reattach the new view, and it keeps instance and the
	 * GPS-log settings alive.
	 */
	private boolean													doLicenceReinit									= false;

	/**
	 * Filled in the constructor; the X and Y values stay 0 when getCorrectDisplayDpi rejects the
	 * measured dpi, and the constructor then copies deviceDpi into both.
	 */
	private int														deviceDpi										= 0;
	private int														deviceDpiX										= 0;
	private int														deviceDpiY										= 0;
	private double													deviceDisplaySize								= 0;
	private boolean													isStatusBarVisible								= true;

	private boolean													isTotalPause									= false;

	private int														samples											= 0;

	/**
	 * Lets only one container switch run at a time; requests that arrive during a switch overwrite
	 * nextMapViewToSwitchTo and latestMapViewConfig, so only the latest one is replayed when the
	 * current switch reports attachment.
	 */
	private boolean													isSwitchingMapView								= false;
	private SwitchableMapView										nextMapViewToSwitchTo							= null;
	private Runnable												latestMapViewConfig								= null;

	private DisplayMetrics											displayMetrics;

	/**
	 * Read-and-clear flag for shouldReInitApiListeners; it starts true and is set again whenever
	 * reinitLocationManager swaps the location manager.
	 */
	private boolean													reinitApiListeners								= true;
	private Task<Void>												licenseOnlineTask								= null;

	/**
	 * ApiHelper Constructor
	 * 
	 * @param context
	 *            Context of the application - needs to be compatible to
	 *            ActivityContext (only a Service-Context is not allowed)
	 * @param listener
	 *            Initially added listener
	 */
	private ApiHelper(Context context, ApiListener listener)
	{
		this.context = context;
		this.isSwitchingMapView = false;
		this.nextMapViewToSwitchTo = null;
		this.latestMapViewConfig = null;
		// addListener also registers the listener with NativeHelper, so native callbacks reach it
		// from construction on.
		addListener(listener);

		deviceId = DeviceUuidFactory.getInstance(context);

		packageName = context.getPackageName();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
		{
			displayMetrics = new DisplayMetrics();
			Display display = wm.getDefaultDisplay();
			display.getMetrics(displayMetrics);

			// getCorrectDisplayDpi needs displayMetrics filled first; it sets deviceDpiX and
			// deviceDpiY only when it accepts the measured values, otherwise both axes take the
			// returned dpi.
			deviceDpi = getCorrectDisplayDpi();
			if (deviceDpiX <= 0 || deviceDpiY <= 0) deviceDpiX = deviceDpiY = deviceDpi;
			// Diagonal in inches by Pythagoras; for example 1080x1920 pixels at 480 dpi gives 2.25
			// and 4.0 inches, so sqrt(5.0625 + 16) is about 4.59.
			double squaredWidthInches = Math.pow((double) displayMetrics.widthPixels / (double) deviceDpiX, 2.0);
			double squaredHeightInches = Math.pow((double) displayMetrics.heightPixels / (double) deviceDpiY, 2.0);
			deviceDisplaySize = Math.sqrt(squaredWidthInches + squaredHeightInches);
		}
	}

	/**
	 * Get current Instance of ApiHelper
	 */
	public static ApiHelper Instance()
	{
		// Returns null before createApiHelper and after reset or an uninitialize that dropped the
		// instance.
		return instance;
	}

	/**
	 * Resets the current Instance
	 * 
	 * @param reinit
	 *            If true and the Api is initialized, it is uninitialized
	 */
	public static void reset(boolean reinit)
	{
		noLicense = false;
		if (instance != null)
		{
			// Engine view state and location resources are released before the instance is
			// dropped.
			if (instance.getGLSurfaceView() != null)
			{
				((MapView) instance.getGLSurfaceView()).reset();
			}
			if (instance.getLocationManager() != null)
			{
				instance.getLocationManager().uninit();
			}
		}
		// The flag is kept for the next MapView constructor; only when it is true and the API is
		// still initialized does reset also run uninitialize.
		doReinit = reinit;
		if (doReinit && isInitialized() && instance != null) instance.uninitialize();
		Handle.reset();

		instance = null;
	}

	/**
	 * (Re-)Creates the current instance of the Api.
	 */
	public static ApiHelper createApiHelper(Context context, ApiListener listener)
	{
		// An existing instance is reset with false, so doReinit becomes false and the MapView
		// created by the next initialize receives that value.
		if (instance != null) reset(false);
		Log.d("ApiHelper", "createApiHelper");
		synchronized (ApiHelper.class)
		{
			instance = new ApiHelper(context, listener);
		}
		return instance;
	}

	/**
	 * Gets the unique identifier of the current device
	 */
	public static String getDeviceId(Context appContext)
	{
		return DeviceUuidFactory.getInstance(appContext).getDeviceIdString();
	}

	/**
	 * Picks a display dpi by comparing the average of the reported xdpi and ydpi with a standard
	 * bucket derived from scaledDensity.
	 */
	private int getCorrectDisplayDpi()
	{
		int dpi = 0;

		// LDPI	120 -> 	Low density screens
		// MDPI	160 -> 	Medium density screens (baseline density)
		// HDPI	240 -> 	High density screens
		// XHDPI 320 -> 	Extra high density screens
		// XXHDPI 480 ->	 Extra extra high density screens

		float dens = displayMetrics.scaledDensity;

		// Density buckets; for example a scaledDensity of 2.0 falls in [1.8, 2.5) and selects 320.
		if (dens < 0.9)
			dpi = 120;
		else if (dens >= 0.9 && dens < 1.3)
			dpi = 160;
		else if (dens >= 1.3 && dens < 1.8)
			dpi = 240;
		else if (dens >= 1.8 && dens < 2.5)
			dpi = 320;
		else if (dens >= 2.5) dpi = 480;

		int cdpi = (int) ((displayMetrics.ydpi + displayMetrics.xdpi) / 2.0f);
		// A gap above 60 means the measured values are ignored: xdpi 400 and ydpi 410 average 405,
		// which is 85 from 320, so 320 is returned; 300 and 310 average 305, within range, so 305
		// is returned and the per-axis values are kept.
		if (Math.abs(cdpi - dpi) > 60)
		{
			// corrected dpi factor
			Log.i(TAG, "use corrected dpi factor " + dpi + " instead of " + cdpi);
			cdpi = dpi;
		}
		else
		{
			deviceDpiX = (int) displayMetrics.xdpi;
			deviceDpiY = (int) displayMetrics.ydpi;
		}

		return cdpi;
	}

	/**
	 * Needs to be called by the application before initialize is called!
	 */
	public static void initPaths(String appPath, String dataPath, String resPath, String osUserDataPath, String tempPath, String mapServiceXML)
	{
		// Data, resource, user-data and temp paths get a trailing slash; only the user-data and
		// temp directories are created here, so the others must already exist or initialize
		// throws.
		Log.d(TAG, "initPaths");
		apiAppPath = appPath;
		apiDataPath = checkAndAddSlash(dataPath);
		apiResourcePath = checkAndAddSlash(resPath);
		apiOsUserDataPath = checkAndAddSlash(osUserDataPath);
		new File(apiOsUserDataPath).mkdirs();
		apiTempPath = checkAndAddSlash(tempPath);
		new File(apiTempPath).mkdirs();
		apiMapservicexml = mapServiceXML;

		// The native side receives the arguments as passed, not the slash-normalised copies.
		NativeHelper.setSystemPaths(appPath, osUserDataPath, tempPath);
	}

	/**
	 * Uses the old path structure with all files below one directory
	 * instead of using Android path structure
	 */
	public static void initPaths(String maptripDirPath)
	{
		Log.d(TAG, "initPaths " + maptripDirPath);
		apiAppPath = maptripDirPath;
		apiDataPath = maptripDirPath + "/data/";
		apiResourcePath = maptripDirPath + "/res/speechdata/";
		// Uses res/speechdata/ as the resource path when it contains a lnggerman directory,
		// otherwise res/.
		File f = new File(apiResourcePath + "lnggerman");
		if (!f.isDirectory()) apiResourcePath = maptripDirPath + "/res/";
		apiOsUserDataPath = maptripDirPath + "/user/";
		new File(apiOsUserDataPath).mkdirs();
		apiTempPath = maptripDirPath + "/temp/";
		new File(apiTempPath).mkdirs();
		// In this layout the map service XML setting is the root directory itself.
		apiMapservicexml = maptripDirPath;
		NativeHelper.setSystemPaths(apiAppPath, apiOsUserDataPath, apiTempPath);
	}

	public static boolean enableCrashDumpWriter()
	{
		boolean ret = true;
		// Returns false without touching native code when no user-data path is set, so this needs
		// a prior initPaths.
		if (apiOsUserDataPath == null)
		{
			ret = false;
		}
		else
		{
			NativeHelper.enableBreakpad(apiOsUserDataPath, true);
		}
		return ret;
	}

	public static void writeManualCrashDump()
	{
		NativeHelper.writeBreakpadDump();
	}

	/**
	 * Sets the GPS Log (used for the next initialize)
	 * 
	 * @param log
	 *            Path of the log
	 * @param mode
	 *            Mode of the log (compatible to Android locationmodes).
	 * @param loop
	 *            true = after the log is finished it starts from the top
	 */
	public static void setGpsLog(String log, LocationLogMode mode, boolean loop)
	{
		gpsLogPath = log;
		gpsLogMode = mode;
		gpsLoop = loop;
	}

	/**
	 * Sets the GPS Log (used for the next initialize)
	 * 
	 * @param log
	 *            Path of the log
	 * @param mode
	 *            Mode of the log (compatible to Android locationmodes).
	 */
	public static void setGpsLog(String log, LocationLogMode mode)
	{
		gpsLogPath = log;
		gpsLogMode = mode;
		gpsLoop = false;
	}

	/**
	 * Sets the GPS Log path with LocationLogMode APP (used for the next initialize)
	 */
	public static void setGpsLogPath(String log)
	{
		gpsLogPath = log;
		gpsLogMode = LocationLogMode.APP;
		gpsLoop = false;
	}

	/**
	 * A null log path selects the device GPS manager; any other path selects a log-replay manager
	 * using the stored mode and loop flag. Setting reinitApiListeners tells callers of
	 * shouldReInitApiListeners that the manager object changed.
	 */
	public iwLocationManager reinitLocationManager()
	{
		if (locationManager != null)
		{
			locationManager.disableLocationUpdates();
			locationManager.uninit();
		}

		reinitApiListeners = true;

		if (gpsLogPath == null) locationManager = new iwLocationManagerGPS(context.getApplicationContext());
		else
			locationManager = new iwLocationManagerLog(context.getApplicationContext(), gpsLogPath, gpsLogMode, gpsLoop);

		return locationManager;
	}

	public boolean shouldReInitApiListeners()
	{
		// Returns true at most once per setting: the first call after construction or after
		// reinitLocationManager gets true, and later calls get false.
		boolean ret = reinitApiListeners;
		reinitApiListeners = false;
		return ret;
	}

	public ApiError initialize(ComputationSite gco_cs, ComputationSite nav_cs, ComputationSite map_cs, ComputationSite poi_cs, ComputationSite trf_cs) throws RuntimeException
	{
		// Defaults to a visible status bar and a samples value of 0.
		return initialize(gco_cs, nav_cs, map_cs, poi_cs, trf_cs, true);
	}

	public ApiError initialize(ComputationSite gco_cs, ComputationSite nav_cs, ComputationSite map_cs, ComputationSite poi_cs, ComputationSite trf_cs, boolean isStatusBarVisible) throws RuntimeException
	{
		return initialize(gco_cs, nav_cs, map_cs, poi_cs, trf_cs, isStatusBarVisible, 0);
	}
	
	public ApiError initialize(ComputationSite gco_cs, ComputationSite nav_cs, ComputationSite map_cs, ComputationSite poi_cs, ComputationSite trf_cs, boolean isStatusBarVisible, int samples) throws RuntimeException
	{
		this.samples = samples;
		this.isStatusBarVisible = isStatusBarVisible;
		Log.d(TAG, "initialize");
		// A path that was never set returns WRONG_PATH, while a path that is set but is not an
		// existing directory throws instead.
		if (apiAppPath == null || apiDataPath == null || apiOsUserDataPath == null || apiResourcePath == null || apiTempPath == null || apiMapservicexml == null) return ApiError.WRONG_PATH;
		if (!new File(apiAppPath).isDirectory()) throw new RuntimeException("missing directory app path. see ApiHelper.initPaths");
		if (!new File(apiDataPath).isDirectory()) throw new RuntimeException("missing directory data path. see ApiHelper.initPaths");
		if (!new File(apiOsUserDataPath).isDirectory()) throw new RuntimeException("missing directory os user data path. see ApiHelper.initPaths");
		if (!new File(apiResourcePath).isDirectory()) throw new RuntimeException("missing directory resource path. see ApiHelper.initPaths");
		if (!new File(apiTempPath).isDirectory()) throw new RuntimeException("missing directory temp path. see ApiHelper.initPaths");

		ComputationSiteParameters cs = new ComputationSiteParameters(gco_cs, nav_cs, map_cs, poi_cs, trf_cs);
		csParameters = cs;
		
		// Managers from an earlier initialize are stopped before new ones replace them.
		if (locationManager != null)
		{
			locationManager.disableLocationUpdates();
			locationManager.uninit();
		}
		if (sensorManager != null)
		{
			sensorManager.uninit();
		}

		Licence.registerLicenceListener(this);

		Log.d(TAG, "initialize create MapView");
		doUninit = false;
		// The view receives the doReinit value left by reset or onActivityDestroy; the flag is
		// then set back to true, so only this one construction sees false.
		surfaceView = new MapView(context, this, this, apiDataPath, apiResourcePath, apiMapservicexml, cs, doReinit, isStatusBarVisible, samples);
		doReinit = true;
		surfaceView.setMapViewListener(this);

		Log.d(TAG, "initialize create LocationManager");
		// Chooses the manager by the same rule as reinitLocationManager, but without setting
		// reinitApiListeners.
		if (gpsLogPath == null) locationManager = new iwLocationManagerGPS(context.getApplicationContext());
		else
			locationManager = new iwLocationManagerLog(context.getApplicationContext(), gpsLogPath, gpsLogMode, gpsLoop);

		Log.d(TAG, "initialize end");
		// OK only means the objects were created; the engine's own init result arrives later
		// through onApiInitFinished.
		return ApiError.OK;
	}

	public ApiError initialize(ComputationSiteParameters params) throws RuntimeException
	{
		// Unpacks the five computation sites; a null params object throws before anything is set.
		return initialize(params.geocoding, params.navigation, params.map, params.poi, params.traffic);
	}

	public ApiError initialize(ComputationSiteParameters params, boolean isStatusBarVisible) throws RuntimeException
	{
		return initialize(params.geocoding, params.navigation, params.map, params.poi, params.traffic, isStatusBarVisible);
	}
	
	public ApiError initialize(ComputationSiteParameters params, boolean isStatusBarVisible, int samples) throws RuntimeException
	{
		return initialize(params.geocoding, params.navigation, params.map, params.poi, params.traffic, isStatusBarVisible, samples);
	}
	
	public void uninitialize()
	{
		Log.d(TAG, "uninitialize");
		// Set first so that isInitialized turns false at once, before the queued teardown runs.
		doUninit = true;

		if (LiveService.isInitialized()) LiveService.uninitialize();
		
		if (locationManager != null)
		{
			locationManager.uninit();
		}
		if (sensorManager != null)
		{
			sensorManager.uninit();
		}

		// Without a view nothing is queued, no onApiUninitialized callback follows and instance
		// stays set.
		if (getGLSurfaceView() != null)
		{
			// The engine and renderer are torn down on the GL thread; view removal, clearing
			// surfaceView and listener callbacks then run on the main looper.
			getGLSurfaceView().queueEvent(new Runnable() {
				public void run()
				{
					surfaceView.uninitApiAndRenderer();

					ViewGroup parent = (ViewGroup) surfaceView.getView().getParent();

					Handler h = new Handler(Looper.getMainLooper());

					h.post(new Runnable() {
						public void run()
						{
							if (parent != null) parent.removeAllViews();
							surfaceView = null;
							// For a licence reinit a fresh MapView is built from csParameters and
							// added to the same parent, and listeners get
							// onApiUninitialized(true); otherwise they get false.
							if (doLicenceReinit)
							{
								initialize(csParameters);
								if (parent != null) parent.addView(surfaceView.getView());
								doLicenceReinit = false;
								for (ApiListener l : apiListener)
								{
									l.onApiUninitialized(true);
								}
							}
							else
							{
								for (ApiListener l : apiListener)
								{
									l.onApiUninitialized(false);
								}
							}
						}
					});
				}
			});
			// Runs on the calling thread right after queuing, so when a licence reinit is pending
			// the instance and the GPS-log settings survive.
			if (!doLicenceReinit)
			{
				instance = null;
				gpsLogPath = null;
				gpsLogMode = null;
			}
			doReinit = true;
		}
	}

	public void addListener(ApiListener listener)
	{
		if (apiListener == null) apiListener = new ArrayList<ApiListener>();
		// A listener already in the list is ignored, so the native side never receives it twice
		// from here.
		if (!apiListener.contains(listener))
		{
			apiListener.add(listener);
			NativeHelper.addApiListener(listener);
		}
	}

	public void removeListener(ApiListener listener)
	{
		apiListener.remove(listener);
		NativeHelper.removeApiListener(listener);
	}

	public void onActivityDestroy()
	{
		Log.i(TAG, "onActivityDestroy initialized: " + isInitialized() + " doUninit: " + doUninit);
		// Unregisters every listener from the native side and empties the list before the view is
		// detached and released.
		for (ApiListener l : apiListener)
		{
			NativeHelper.removeApiListener(l);
		}
		apiListener.clear();
		if (surfaceView != null)
		{
			// If still initialized, the next MapView is created with doReinit false.
			if (isInitialized()) doReinit = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// The mapviewer context save is only queued when no uninitialize is in progress.
				if (!doUninit && isInitialized())
				{
					surfaceView.queueEvent(new Runnable() {
						public void run()
						{
							Mapviewer.saveContext();
						}
					});
				}
			}

			ViewGroup parent = (ViewGroup) surfaceView.getView().getParent();
			if (parent != null) parent.removeAllViews();

			surfaceView.uninit();
			surfaceView = null;
		}
	}

	public IGLMapView getGLSurfaceView()
	{
		// Returns the current view reference; null before initialize and after teardown.
		if (surfaceView == null) return null;
		else
			synchronized (surfaceView)
			{
				return surfaceView;
			}
	}

	public static boolean queueApiCall(ApiTask runnable)
	{
		return queueApiCall(runnable, false);
	}

	public static boolean queueApiCall(ApiTask runnable, boolean callOnCurrentThreadIfGLisDown)
	{
		// Null runnable returns false with no callback; no instance or no view calls
		// finished(false) and returns false; otherwise the task runs at once on this thread when
		// the GL thread is down and the flag allows, or is queued, and true is returned either
		// way.
		boolean ret = false;
		if (runnable != null)
		{
			ApiTaskListener listener = runnable.getListener();
			if (instance == null)
			{
				if (listener != null) listener.finished(false);
			}
			else
			{
				IGLMapView mapView = instance.getGLSurfaceView();
				boolean glThreadRunning = MapView.isGLThreadAlive();
				if (mapView == null)
				{
					if (listener != null) listener.finished(false);
				}
				else
				{
					if (!glThreadRunning && callOnCurrentThreadIfGLisDown)
					{
						Log.w(TAG, "queueApiCall no GL Thread");
						runnable.run();
					}
					else
					{
						mapView.queueEvent(runnable);
					}
					ret = true;
				}
			}
		}
		return ret;
	}

	public static boolean queueApiCall(Runnable runnable)
	{
		// Wraps the plain Runnable in an ApiTask so it takes the same path as other tasks.
		ApiTask task = new ApiTask(runnable);
		return queueApiCall(task);
	}

	/**
	 * Sets the maximim of frames that will be invoked by the mapview per second
	 * 
	 * @param framerate
	 *            Goal frames per second
	 */
	public void setMapviewerMaxFrameRate(int framerate)
	{
		// Requires an existing view.
		surfaceView.setMaxFPS(framerate);
	}

	public boolean isApiTotalPause()
	{
		return isTotalPause;
	}

	/**
	 * Pauses all API activity (threads and that)
	 * 
	 * @param pause
	 *            true = pause false = resume
	 */
	public void setApiTotalPause(boolean pause)
	{
		// isTotalPause turns true before pausing and false only after resuming, so isApiTotalPause
		// reads true during both transitions.
		if (pause) isTotalPause = true;

		Log.w(TAG, "setApiTotalPause " + pause + " start");

		if (surfaceView != null)
		{
			surfaceView.activateAPIGestureListeners(!pause);

			surfaceView.pauseRendering(pause);
		}

		if (locationManager != null)
		{
			locationManager.setApiUpdatePause(pause);
		}

		// Pausing blocks the caller in waitForRenderAndMapViewCreated.
		if (pause && surfaceView != null)
		{
			surfaceView.waitForRenderAndMapViewCreated();
		}

		Log.w(TAG, "setApiTotalPause " + pause + " end");

		if (!pause) isTotalPause = false;
	}

	public void resetAPIGestureListeners()
	{
		surfaceView.resetAPIGestureListeners();
	}

	public void setMapTouchEnabled(boolean enable)
	{
		if (surfaceView != null)
		{
			surfaceView.activateAPIGestureListeners(enable);
		}
	}

	public static boolean isInitialized()
	{
		// True only when the engine reports init, an instance exists and no uninitialize is in
		// progress.
		return MapView.isApiInitialized() && instance != null && !instance.isDoingUninit();
	}

	public static boolean isNoLicense()
	{
		return noLicense;
	}

	public boolean isDoingUninit()
	{
		return doUninit;
	}

	public iwLocationManager getLocationManager()
	{
		return locationManager;
	}

	public iwSensorManager getSensorManager()
	{
		return sensorManager;
	}

	/**
	 * Moves the single MapView into another SwitchableMapView container asynchronously. It returns
	 * null for null input or when the request is queued, newMap when it is already the active
	 * container, and otherwise the previous container, which may be null.
	 */
	public SwitchableMapView switchGLSurfaceView(final SwitchableMapView newMap, final Runnable mapviewerConfigChanges)
	{
		if (surfaceView == null || newMap == null) Log.d("SWITCH_MAP", "surface or newMap null");
		else
		{
			Log.d("SWITCH_MAP", "Switch Map to: " + newMap.toString());

			SwitchableMapView currentActiveMapView = SwitchableMapView.getSwitchableMapView(surfaceView);

			// Proceeds when there is no active container, a switch is running, or the target
			// differs from the active one.
			if (currentActiveMapView == null || isSwitchingMapView || newMap != currentActiveMapView)
			{

				if (currentActiveMapView != null) Log.d("SWITCH_MAP", "Switch Map from: " + surfaceView.getView().getParent().getParent().toString() + "to: " + newMap.toString());

				if (newMap != null) newMap.showProgressBarWhileSwitching();
				// During a running switch the request is only stored; showing the progress bar
				// first gives the new container feedback while it waits.
				if (isSwitchingMapView)
				{
					nextMapViewToSwitchTo = newMap;
					latestMapViewConfig = mapviewerConfigChanges;
					Log.d("SWITCH_MAP", "Switching in progress - store next map");
					return null;
				}
				else
				{
					nextMapViewToSwitchTo = null;
					isSwitchingMapView = true;
					// Listeners learn that a switch started; onMapAttached reports its end.
					for (int i = 0; i < apiListener.size(); i++)
					{
						if (apiListener.get(i) != null)
						{
							apiListener.get(i).onSwitchingMapview(true);
						}
					}
					final SwitchableMapView viewToSwitchTo = newMap;
					// On attachment the flag is cleared, listeners are told, and the last queued
					// request is replayed; the replay clears nextMapViewToSwitchTo again when it
					// starts.
					final SwitchableMapView.IMapviewAttachedListener mapAttachedListener = new SwitchableMapView.IMapviewAttachedListener() {

						@Override
						public void onMapAttached(boolean success)
						{
							Log.d("SWITCH_MAP", "Map attached successfully");
							isSwitchingMapView = false;

							for (int i = 0; i < apiListener.size(); i++)
							{
								if (apiListener.get(i) != null)
								{
									apiListener.get(i).onSwitchingMapview(false);
								}
							}
							if (nextMapViewToSwitchTo != null)
							{
								Log.d("SWITCH_MAP", "Another MapSwitch in queue - execute");

								switchGLSurfaceView(nextMapViewToSwitchTo, latestMapViewConfig);
							}
						}
					};
					// The new container is added only from the removal callback, so the view is
					// never in two parents; the config changes travel with removeMapView.
					if (currentActiveMapView != null)
					{
						Log.d("SWITCH_MAP", "Remove existing Map from old view");
						currentActiveMapView.removeMapView(new SwitchableMapView.IMapviewRemovedListener() {
							public void onMapRemoved(boolean success)
							{
								Log.d("SWITCH_MAP", "Old Map Successfully removed, Add new map");
								viewToSwitchTo.addMapView(surfaceView, mapAttachedListener);
							}
						}, mapviewerConfigChanges);
					}
					else
					{
						Log.d("SWITCH_MAP", "No Map to Remove");
						newMap.addMapView(surfaceView, mapAttachedListener);
						if (mapviewerConfigChanges != null)
						{
							// With no old container the config changes are posted to the new
							// container's message queue.
							newMap.post(mapviewerConfigChanges);
						}
					}
				}
			}
			else
			{
				Log.d("SWITCH_MAP", "new MapView is old MapView");
				newMap.hideProgressBar();
				if (mapviewerConfigChanges != null)
				{
					newMap.post(mapviewerConfigChanges);
				}
				return newMap;
			}
			return currentActiveMapView;
		}
		return null;
	}

	/**
	 * Synchronous variant: pauses the view, moves it into newWrapper and resumes it, returning the
	 * old parent or null; removeAllViews clears every child of the old wrapper, not only the map.
	 */
	public ViewGroup switchGLSurfaceView(ViewGroup newWrapper)
	{
		if (surfaceView == null || newWrapper == null) return null;
		// Moving to the current parent is a no-op and returns null.
		if (surfaceView.getView().getParent() == newWrapper) return null;
		surfaceView.onPause();
		ViewGroup oldWrapper = null;
		if (surfaceView.getView().getParent() != null)
		{
			oldWrapper = (ViewGroup) surfaceView.getView().getParent();
			oldWrapper.removeAllViews();
		}
		newWrapper.addView(surfaceView.getView());
		surfaceView.onResume();
		return oldWrapper;
	}

	public String getDeviceId()
	{
		// Null only if the factory returned no instance in the constructor.
		return (deviceId == null) ? null : deviceId.getDeviceIdString();
	}

	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * Sets the path in which are the android sound files of maptrip placed
	 */
	public void setSoundPath(String path)
	{
		this.soundPath = path;
	}

	public String getSoundPath()
	{
		return soundPath;
	}

	public ComputationSiteParameters getInitParameters()
	{
		return csParameters;
	}

	public int getDisplayDPI()
	{
		// These getters return 0, or 1 for the density factor, when the constructor got no
		// WindowManager.
		if (displayMetrics == null) return 0;
		else
			return deviceDpi;
	}

	public double getDisplaySize()
	{
		if (displayMetrics == null) return 0;
		else
			return deviceDisplaySize;
	}

	public double getScreenWidth()
	{
		if (displayMetrics == null) return 0;
		else
			return displayMetrics.widthPixels;
	}

	public double getScreenHeight()
	{
		if (displayMetrics == null) return 0;
		else
			return displayMetrics.heightPixels;
	}

	public double getScreenDensityFactor()
	{
		if (displayMetrics == null) return 1;
		else
			return displayMetrics.density;
	}

	public static String getApplicationPath()
	{
		return apiAppPath;
	}

	public static String getUserDataPath()
	{
		return apiOsUserDataPath;
	}

	public static String getTempPath()
	{
		return apiTempPath;
	}

	public static String getResourcePath()
	{
		return apiResourcePath;
	}

	public static String getMapDataPath()
	{
		return apiDataPath;
	}

	public ComputationSite getMapInit()
	{
		// These getters need a prior initialize, because csParameters is set there.
		return csParameters.map;
	}

	public ComputationSite getNavigationInit()
	{
		return csParameters.navigation;
	}

	public ComputationSite getGeocodingInit()
	{
		return csParameters.geocoding;
	}

	public ComputationSite getTrafficInit()
	{
		return csParameters.traffic;
	}

	public ComputationSite getPoiInit()
	{
		return csParameters.poi;
	}

	private static String checkAndAddSlash(String path)
	{
		// For example "/sdcard/x" becomes "/sdcard/x/", a path ending in "/" is kept and null
		// stays null.
		return (path == null) ? null : (path == null || path.endsWith("/")) ? path : path + "/";
	}

	@Override
	public void onGLSurfaceDestroyed()
	{

	}

	@Override
	public void onGLSurfaceCreated()
	{
		if (surfaceView == null) {}
	}

	/**
	 * Called after asynchronous engine init. A failure is sent to onApiInitError. On success the
	 * licence is checked: if valid, listeners get onApiInitialized; otherwise an online licence
	 * request starts. A failed request sets noLicense and reports onApiLicenseError, while success
	 * posts a licence reinit through uninitialize to the main thread.
	 */
	@Override
	public void onApiInitFinished(ApiError initRet, String additionalText)
	{
		boolean licenseOk = false;

		if (initRet != ApiError.OK)
		{
			for (ApiListener l : apiListener)
			{
				l.onApiInitError(initRet, additionalText);
			}
		}
		else
		{
			licenseOk = (Licence.checkLicence() == ApiError.OK);

			if (licenseOk)
			{
				for (int i = 0; i < apiListener.size(); i++)
				{
					if (apiListener.get(i) != null)
					{
						apiListener.get(i).onApiInitialized();
					}
				}
			}
			else
			{
				Licence.registerTaskListener(new TaskListener() {

					@Override
					public void taskProgress(BaseTask task)
					{
					}

					@Override
					public void taskFinished(BaseTask task)
					{
						ApiError result = task.getReturnValue();
						if (result != ApiError.OK)
						{
							noLicense = true;
							for (int i = 0; i < apiListener.size(); i++)
							{
								if (apiListener.get(i) != null)
								{
									apiListener.get(i).onApiLicenseError(result);
								}
							}
						}
						else
						{
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								public void run()
								{
									doLicenceReinit = true;
									uninitialize();
								}
							});
						}
					}

				});

				Licence.requireLicenceOnline();
			}
		}

		// The sensor manager exists only after an immediately valid licence; each compass reading
		// is queued to the GL thread through queueApiCall.
		if (licenseOk)
		{
			sensorManager = new iwSensorManager(context.getApplicationContext());
			sensorManager.addListener(new iwSensorManagerListener() {
				@Override
				public void compassChange(final double trueAzimuth, final double accuracyDegrees)
				{
					ApiHelper.queueApiCall(new Runnable() {
						public void run()
						{
							NativeHelper.compassUpdate(trueAzimuth, accuracyDegrees);
						}
					});
				}
			});
		}
	}

	/**
	 * The map-view and gesture callbacks below relay the event to every listener, skipping null
	 * entries, in list order.
	 */
	@Override
	public void onMapviewCreated()
	{
		for (int i = 0; i < apiListener.size(); i++)
		{
			if (apiListener.get(i) != null)
			{
				apiListener.get(i).onMapviewCreated();
			}
		}
	}

	@Override
	public void onMapTouchEvent(MotionEvent e)
	{
		for (int i = 0; i < apiListener.size(); i++)
		{
			if (apiListener.get(i) != null)
			{
				apiListener.get(i).onMapTouchEvent(e);
			}
		}
	}

	@Override
	public void onMapLongPressEvent(float x, float y)
	{
		for (int i = 0; i < apiListener.size(); i++)
		{
			if (apiListener.get(i) != null)
			{
				apiListener.get(i).onMapLongPressEvent(x, y);
			}
		}
	}

	@Override
	public void onMapSingleTapEvent(float x, float y)
	{
		for (int i = 0; i < apiListener.size(); i++)
		{
			if (apiListener.get(i) != null)
			{
				apiListener.get(i).onMapSingleTapEvent(x, y);
			}
		}
	}

	/**
	 * Forwards lifecycle to the view and sensors and does nothing for parts not yet created; the
	 * location manager is not touched here.
	 */
	public void onResume()
	{
		if (surfaceView != null)
		{
			surfaceView.onResume();
		}
		if (sensorManager != null)
		{
			sensorManager.resumeReadingSensors();
		}
	}
	
	public void onPause(){
		if (surfaceView != null)
		{
			surfaceView.onPause();
		}
		if (sensorManager != null)
		{
			sensorManager.pauseReadingSensors();
		}
	}
	
	@Override
	public void licenceChanged()
	{
		for (int i = 0; i < apiListener.size(); i++)
		{
			if (apiListener.get(i) != null)
			{
				apiListener.get(i).onApiLicenseChanged();
			}
		}
	}

	@Override
	public void licenceIsInvalid(ApiError info)
	{
		// Set before notifying, so listeners already see isNoLicense return true.
		noLicense = true;
		for (int i = 0; i < apiListener.size(); i++)
		{
			if (apiListener.get(i) != null)
			{
				apiListener.get(i).onApiLicenseError(info);
			}
		}

	}
}
