package de.velravik.maptrip;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.bluetooth.BluetoothInfoSender;
import de.velravik.bluetooth.BluetoothSPPClient;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.bosch.sender.BoschSenderStorage;
import de.velravik.external.briroto.BrirotoHelper;
import de.velravik.external.hockeyapp.BreakpadUploader;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.facebook.FacebookHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.gui.FragmentGalleryFullscreenDialog;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.InternalHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.callingapp.CallingApp;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.MaptripInitMode;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarner;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.truckprofiles.TruckProfileMgr;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.WakeLockManager;
import java.util.List;
import java.util.Vector;

/**
 * The main companion screen. It acts as listener for API, paging, warning, route, navigation, GPS,
 * location, watchdog, dialog, horizon, Play services and Bluetooth callbacks. Much of its state is
 * static so that it survives a new activity instance in the same process; reset() clears that
 * state.
 */
public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener,
		ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener,
		RouteDataListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner,
		BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener,
		IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener {

	public static final int START_BOSCH_REQUEST_CODE = 3;
	public static final int RECORD_AUDIO_FOR_SPEECH_RECOGNITION_REQUEST_CODE = 6;

	/**
	 * All timeouts are in milliseconds. For example, 60000 is one minute and 300000 is five
	 * minutes.
	 */
	private static final int TIMEOUT_TRAFFIC_ON_ROUTE = 60000;
	private static final int TIMEOUT_RESET_CAMERA_SPEEDLIMIT = 300000;
	private static final int TIMEOUT_HIDE_DESTINATION_ARROW = 60000;
	private static final int TIMEOUT_UPDATE_FLOW_BAR = 60000;
	private static final int REINIT_LIVESERVICE_TIMEOUT = 60000;
	/**
	 * 11000 ms is 11 seconds.
	 */
	private static final int DELAY_BEFORE_DEFAULT_ACTION = 11000;

	private static boolean reInit = false;
	private static CompanionActivity singleton = null;
	private static boolean firstApiInit = true;
	private static boolean applicationInitialized = false;
	private static boolean glInitialized = false;
	private static boolean appWasClosed = false;
	private static boolean isActivityActive = false;
	private static boolean delayedDispatcherHandlerReset = false;

	private static NmeaReceiver nmeaReceiver = null;

	private static boolean restartMapActivity = false;
	private static boolean disclaimer_shown = false;
	private static boolean isMapSwitchingActive = false;
	private static boolean skipDispatcherActivity = false;
	private static boolean skipEvacuationActivity = false;
	private static boolean isTemporaryMute = false;
	private static boolean processWasLost = false;
	public static int routeUpdateCnt = 0;
	public static int routeUpdateDialogCnt = 0;

	private static Waypoint fuelstopWpt = null;
	private static String maptripStartupDir = null;
	public AppVersion appVersion;
	private static MaptripInitMode maptripInitMode = MaptripInitMode.ONBOARD;
	private static String crashLogFile = null;
	private static boolean useAlternativeTheme = false;
	/**
	 * -1 is the initial and reset value of this counter, distinct from a count of zero.
	 */
	private static int blitzerCnt = -1;
	/**
	 * -1 is the initial value, distinct from a stored timestamp.
	 */
	private static long timestampStopped = -1;

	private ANRWatchDog anrWatchDog;
	/**
	 * Declared as a double although it holds a whole count, 5.
	 */
	public double SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK = 5;

	private boolean noLibraryError = false;
	private boolean doNotKillProcess = false;
	private boolean firstStart = true;
	private boolean firstInit = false;
	private boolean doRestartAfterDestroy = false;
	private boolean checkedForNewMapData = false;
	private boolean checkedForInfoMessage = false;
	private boolean finshedActivity = false;
	private boolean isGpsTimestampLicenseCheck = false;
	private static Vector<PoiSource> offboardPoiSources = new Vector<PoiSource>();
	private String mapDataInfo = "";
	private boolean isDestroyed = false;
	private boolean showLicenseChangedNextTime = false;
	private BreakpadUploader breakpad;

	private TimeoutHandler bannerChangeHandler = null;
	private TimeoutHandler reInitLiveServiceHandler = null;
	private TimeoutHandler delayBeforeContinueNavigation = null;
	private TimeoutHandler doNotContinueWithNavigationHandler = null;
	private TimeoutHandler resetBoschSpeedLimitHandler = null;
	private TimeoutHandler hideViewPagerArrowsHandler = null;
	private TimeoutHandler hideDestinationArrowHandler = null;
	private TimeoutHandler showDelayedDispatcherHandler = null;
	private TimeoutHandler showDelayedEvacuationHandler = null;
	private TimeoutHandler badConnectionHandler = null;

	private Waypoint intentWaypoint = null;
	private Itinerary intentItinerary = null;
	private boolean intentStopNavigation;
	private String intentRefRoute;
	private boolean intentRefRouteIgnoreStart;
	private boolean intentShowIntro = false;
	private boolean intentShowEvacRoute;
	private String intentFollowMeRoute;
	private boolean intentFollowMePause;
	private boolean intentFollowMeContinue;
	private String intentOpenLRRoute;
	private boolean intentMTI;
	private boolean intentSimulation = false;
	private boolean reinitApiListeners = true;
	private Dialog apiReinitDialog = null;
	private Dialog mapLoaderDialog;

	private double savingPerLiterOnFuelstop = 0;
	private double originalPricePerLiter = 0;
	private String fuelstationbrand = "";
	private int httpStatisticsConnectionCnt = 0;
	private boolean boschInitProblem = false;

	private NotificationManager notificationManager;

	private Handler memoryLogHandler;
	private Handler dumpNativeHeapHandler;
	private Handler testHandler;
	private Handler handlerIntentProcessor;
	private Handler handlerCallingApp;
	private Handler vhpTestHandler;
	private Handler handlerCompleteInitialized;
	private boolean handlerCompleteInitializedExecuted;
	private Handler orientationChangeTestHandler;
	private Handler blitzerTestHandler;
	private Handler handlerGLThreadUninitComplete;
	private Handler storedRouteComparisonHandler;
	private static RouteComparison storedRouteComparison;

	private static int currentViewPagerIndex = 0;
	private DispatcherDlgFragment dispatcherDialog = null;
	private EvacuationDlgFragment evacuationDialog = null;
	private TrafficRerouteFragment trafficRerouteFragment = null;
	private EvacuateRouteFragment evacuateRouteFragment = null;
	private FragmentGalleryFullscreenDialog fragmentIntroGalleryDialog = null;

	private BezelSwipeViewPager viewPager;
	private CompanionPagerAdapter viewPagerAdapter;

	private IntentFilter broadCastIntentfilter;
	private MaptripBroadcastReceiver broadcastReceiver = null;
	private Waypoint nextDestination;
	private long timeRoutingStarted;

	private double currentSpeedKmh = 0;	

	private int callingAppIndex = 0;
	private Waypoint tempCallingAppWaypoint = null;
	private List<CallingApp> bannerToShowList = null;

	private static int nextViewpagerIndex = 0;

	
	/**
	 * Returns the static instance field, which can be null, for example before it is assigned.
	 * Callers must check the result.
	 */
	public static CompanionActivity Instance(){
		return singleton;
	}
	
	/**
	 * Stores the value in a static field, so it applies to every later instance until set again.
	 * reset() does not clear it.
	 */
	public static void setMaptripStartupDir(final String startUpDir) {
		maptripStartupDir = startUpDir;
	}
	
	/**
	 * Static like the startup directory and not touched by reset(), so a chosen mode survives a
	 * reset. The default is ONBOARD.
	 */
	public static void setMaptripInitMode(final MaptripInitMode initMode) {
		maptripInitMode = initMode;
	}

	
	/**
	 * Returns every static flag and counter of this class to its declared initial value, then
	 * resets the static state of the helpers and managers. Because these fields are static, they
	 * outlive the activity instance; without this call, a new instance in the same process would
	 * inherit flags such as firstApiInit, applicationInitialized or glInitialized from the
	 * previous run.
	 */
	public static void reset(){
		Log.d("CompanionActivity", "reset");
		firstApiInit = true;
		reInit = false;
		restartMapActivity = false;
		processWasLost = false;
		applicationInitialized = false;
		glInitialized = false;
		disclaimer_shown = false;
		appWasClosed = false;
		skipDispatcherActivity = false;
		skipEvacuationActivity = false;
		useAlternativeTheme = false;
		storedRouteComparison = null;
		isMapSwitchingActive = false;
		isActivityActive = false;
		// -1 matches the declared initial value, not zero, so a reset instance counts from the
		// same starting point as a fresh process.
		blitzerCnt = -1;
		routeUpdateCnt = 0;
		routeUpdateDialogCnt = 0;
		isTemporaryMute = false;
		delayedDispatcherHandlerReset = false;
		fuelstopWpt = null;
		// The receiver is closed before the reference is dropped, so its resources are released
		// instead of being left to the old object. A null receiver is skipped, and afterwards the
		// field is always null.
		if(nmeaReceiver != null) {			
			nmeaReceiver.close();
		}
		nmeaReceiver = null;

		BrirotoHelper.reset();
		HttpStatisticsManager.reset();
		PoiCategoryHelper.reset();
		NavigationController.reset();
		FollowMeController.reset();
		RouteGuidanceManager.reset();
		WakeLockManager.reset();
		BlitzerWarner.reset();
		SpeedWarner.reset();
		CompanionMapFragment.reset();
		CompanionTrafficFragment.reset();
		VehicleWarner.reset();
		FuelStationSearchManager.reset();
		PreparkSearchManager.reset();
		ApiHelper.reset(true);
		AppConfigManager.reset();
		BluetoothSPPClient.reset();
		BluetoothInfoSender.reset();
		MapTripSpeechRecognizer.reset();
		TruckProfileMgr.reset();
		RouteDataManager.reset();
		BoschSenderStorage.reset();
		MySpinHelper.reset();
		UpgradeDlgFragment.reset();
		FacebookHelper.reset();
		RankingServerHandler.reset();
		InternalHelper.reset();
		TimeoutHandler.resetStatic();
		// The vector is cleared in place rather than replaced. Any holder of the same reference
		// sees it empty too.
		if(offboardPoiSources != null) {
			offboardPoiSources.clear();
		}
		RankingBoardFragment.reset();
		AppActivity.reset();
	}

	
	/**
	 * Loads the Bosch native libraries only when the BOSCH feature or app config is present. The
	 * load order is kept as written, with thrift and the shared C++ runtime first and the SDK
	 * wrapper last, because each later library can link against the earlier ones.
	 */
	private void initBoschSDK() {
		if (FeatureManager.Instance().hasFeature(Feature.BOSCH) || AppConfigManager.Instance().hasConfig(AppConfig.BOSCH)) {
				try {
					System.loadLibrary("thrift");
					System.loadLibrary("gnustl_shared");
					System.loadLibrary("comstack");
					System.loadLibrary("bosch_mip_sdk");
					System.loadLibrary("bosch_mip_sdk_wrapper");
				}
				catch (UnsatisfiedLinkError e) {
					boschInitProblem = true;
					return;
				}
				// Cleared only after every load succeeded. When neither the feature nor the config
				// is present, the flag is left untouched and keeps its previous value.
				boschInitProblem = false;
		}
	}

	

	/**
	 * Stores the fuel-stop values so they can be read back under the same keys when the activity
	 * is recreated. Only these three fields go into the bundle; the static fields are not saved
	 * here and are kept only while the process lives.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("fuelsaving", savingPerLiterOnFuelstop);
		outState.putDouble("originalfuelprice", originalPricePerLiter);
		outState.putString("fuelstationbrand", fuelstationbrand);
	}
}
