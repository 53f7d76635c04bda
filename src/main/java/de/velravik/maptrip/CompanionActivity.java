/*
 * Runs the main map screen. It holds a swipeable pager of companion fragments (camera, map,
 * traffic), chosen in onCreate by licensed features and config, and passes events between the
 * navigation engine, the GPS feed, the warners and those fragments. Start-up comes in two halves:
 * onApiInitialized ends by setting applicationInitialized, and onMapviewCreated sets
 * glInitialized. handlerCompleteInitialized does the one-time post-start work only when both flags
 * are true. Most engine and warner callbacks end in a loop that forwards the event to every pager
 * fragment. Much state is static so it outlives a recreated activity, and reset() clears it
 * together with the related singletons. Route requests from intents are parsed into intent* fields
 * by onNewIntent and carried out once the map view exists.
 */
package de.velravik.maptrip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import de.velravik.android.api.Position;
import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.extension.ComputationSiteParameters;
import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.android.api.location.LocationLogMode;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.location.iwLocationManager;
import de.velravik.android.api.location.iwLocationManagerGPS;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.api.view.MapView;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.GpsListener;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Licence;
import de.velravik.android.maptripapi.LiveService;
import de.velravik.android.maptripapi.LiveServiceListener;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.MapContent;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.MapviewerListener;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.PoiSearchListener;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.Remote;
import de.velravik.android.maptripapi.RemoteListener;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Sound;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.AdviceUnits;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.GeneralCallbackType;
import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.android.mti.enums.Info;
import de.velravik.bluetooth.BluetoothA2dpConnection42;
import de.velravik.bluetooth.BluetoothInfoSender;
import de.velravik.bluetooth.BluetoothSPPClient;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.bosch.sender.BoschSenderStorage;
import de.velravik.config.BuildConfig;
import de.velravik.config.BuildConfigAPI;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.external.briroto.BrirotoHelper;
import de.velravik.external.hockeyapp.BreakpadUploader;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.facebook.FacebookHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.AppDialog;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.gui.FeedbackDialogProvider;
import de.velravik.gui.FontTextView;
import de.velravik.gui.FragmentGalleryFullscreenDialog;
import de.velravik.gui.iwImageView;
import de.velravik.gui.iwLinearLayout;
import de.velravik.gui.iwRelativeLayout;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListener;
import de.velravik.license.LicenseManagerListenerIAP;
import de.velravik.license.LicenseManagerTestPeriod;
import de.velravik.maptrip.apihelper.ApiAppHelper;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.InternalHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.LanguageHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.LoggingHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.NavigationHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.NavigationStatistics;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.ProjectionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiUtils;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.callingapp.CallingApp;
import de.velravik.maptrip.callingapp.CallingAppManager;
import de.velravik.maptrip.download.InfoMessageChecker;
import de.velravik.maptrip.download.MapUpdateHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.MaptripInitMode;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.RouteUpdateType;
import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptrip.enums.WakelockStatus;
import de.velravik.maptrip.intent.IntentCmd;
import de.velravik.maptrip.intent.IntentProcessor;
import de.velravik.maptrip.intent.IntentRouteType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarner;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.mti.MTIHandlerCustomFunction;
import de.velravik.mti.MTIHandlerNavigation;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.playservices.PlayServicesClient;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.settings.truckprofiles.TruckProfileMgr;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.sound.MaptripMediaQueue;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.sound.SoundHelper;
import de.velravik.ugc.UgcData;
import de.velravik.ugc.UgcLogin;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.ApiTest;
import de.velravik.util.Constants;
import de.velravik.util.FileUtil;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.MemoryLogger;
import de.velravik.util.RouteQualitySender;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;
import de.velravik.util.WakeLockManager;
import de.velravik.websocket.WebSocketDataHandler;
import de.velravik.websocket.WebSocketDataHandlerListener;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import mobi.valterex.sdk.Valterex;
import org.acra.ACRA;

/**
 * Implements the listener interfaces of the engine wrapper, the speed, vehicle and blitzer
 * warners, the route, follow-me and horizon controllers, the pager and the dialogs. Nearly every
 * outside event therefore enters through a method of this one activity. Instance() reaches the
 * current object: onCreate sets it and onDestroy clears it.
 */
public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener,
		ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener,
		RouteDataListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner,
		BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener,
		IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener {

	/**
	 * Request codes that onRequestPermissionsResult passes on to the pager fragments. A result
	 * with any other code is dropped there and reaches no fragment.
	 */
	public static final int START_BOSCH_REQUEST_CODE = 3;
	public static final int RECORD_AUDIO_FOR_SPEECH_RECOGNITION_REQUEST_CODE = 6;
	/**
	 * showNotification posts and cancels the ongoing notification under this single id. A new
	 * notify therefore replaces the earlier notification instead of adding a second one.
	 */
	private static final int NAVIGATION_NOTIFICATION_ID = 1;

	private static final int TIMEOUT_TRAFFIC_ON_ROUTE = 60000;
	/**
	 * How long a camera-reported speed limit stays in force. onBoschCameraSpeed restarts the timer
	 * with this value on every report, and when the timer fires the speed warner's camera limit is
	 * set back to -1.
	 */
	private static final int TIMEOUT_RESET_CAMERA_SPEEDLIMIT = 300000;
	/**
	 * Delay, after the final stop is reached, before hideDestinationArrowHandler hides the
	 * destination arrow. navigationStarted and onNavigationStopped stop that timer, so a new route
	 * keeps its arrow.
	 */
	private static final int TIMEOUT_HIDE_DESTINATION_ARROW = 60000;
	private static final int TIMEOUT_UPDATE_FLOW_BAR = 60000;
	/**
	 * Retry delay for starting the live services again. It is used when initLiveServices reports
	 * that it did not run, and when liveServicesReady delivers an error while live services are
	 * enabled.
	 */
	private static final int REINIT_LIVESERVICE_TIMEOUT = 60000;
	/**
	 * Delay after which the continue-to-next-destination alert calls
	 * continueNavigationToNextDestination itself, as if the user had answered yes.
	 */
	private static final int DELAY_BEFORE_DEFAULT_ACTION = 11000;

	/**
	 * Set by onDestroy so the next onCreate re-initialises the engine even from a saved state, and
	 * does not replay its launch intent through onNewIntent. onCreate clears it right after that
	 * check.
	 */
	private static boolean reInit = false;
	/**
	 * Current instance for static access. It is null between onDestroy and the next onCreate, so
	 * any caller of Instance() must handle null.
	 */
	private static CompanionActivity singleton = null;
	/**
	 * True until the first initApi that gets a GL surface view. It decides whether the splash
	 * dialog and map-loader view are shown and whether the NMEA log is opened, so these happen on
	 * the first init of a process or after reset().
	 */
	private static boolean firstApiInit = true;
	/**
	 * One half of start-up: set at the end of the UI part of onApiInitialized. It also stops
	 * onApiInitialized from configuring the engine twice. onApiUninitialized and finishActivity
	 * clear it.
	 */
	private static boolean applicationInitialized = false;
	/**
	 * Other half of start-up: set in onMapviewCreated and cleared in onStart, onApiUninitialized
	 * and finishActivity. handlerGLThreadUninitComplete only acts while it is false.
	 */
	private static boolean glInitialized = false;
	/**
	 * Set by finishActivity. When onCreate finds it set, it clears it, finishes at once and lets
	 * onDestroy start the start activity, instead of building a map screen on a closed app.
	 */
	private static boolean appWasClosed = false;
	/**
	 * True between onResume and onPause. The reroute dialog, the stored route comparison and the
	 * horizon warnings open only while it is set.
	 */
	private static boolean isActivityActive = false;
	/**
	 * Records that onDestroy cancelled a dispatcher dialog that was still waiting to appear. The
	 * next onResume then opens the dialog again and clears this flag.
	 */
	private static boolean delayedDispatcherHandlerReset = false;

	/**
	 * Static, so one NMEA log file stays open across re-created activities. initApi closes any old
	 * receiver before creating a new one, and reset() and finishActivity close it and drop the
	 * reference.
	 */
	private static NmeaReceiver nmeaReceiver = null;

	/**
	 * Set by the restart_map intent extra. onDestroy then skips most of its teardown, and
	 * handlerGLThreadUninitComplete starts a fresh CompanionActivity instead of killing the
	 * process.
	 */
	private static boolean restartMapActivity = false;
	/**
	 * Makes the navigation advice appear at most once per process until reset(). It is also set
	 * straight away when the disclaimer is switched off by settings or by the NODISCLAIMER config.
	 */
	private static boolean disclaimer_shown = false;
	/**
	 * Mirrors the latest onSwitchingMapview call. While it is true, setActiveFragment does
	 * nothing, and stored or newly arriving route comparisons do not open the reroute dialog.
	 */
	private static boolean isMapSwitchingActive = false;
    private static boolean skipDispatcherActivity = false;   //this is true if the app is activated by intent
	/**
	 * Set once the evacuation start dialog has been opened, or when the licence check in
	 * onMapviewCreated fails. The restart_dispatcher extra clears it again when evacuation is
	 * licensed.
	 */
	private static boolean skipEvacuationActivity = false;
    /**
     * Records that setTemporaryMute did the muting. Unmuting then reverses only a temporary mute
     * and leaves a mute set elsewhere alone.
     */
    private static boolean isTemporaryMute;
	/**
	 * Set when onCreate finds the licence, settings or resource manager missing. onResume then
	 * stops before touching the map, and onDestroy skips teardown and only starts the start
	 * activity.
	 */
	private static boolean processWasLost = false;
	/**
	 * Counts the route comparisons handled in onRouteUpdate; routeUpdateDialogCnt counts the
	 * reroute dialogs opened. Both are public statics, kept across instances until reset().
	 */
	public static int routeUpdateCnt = 0;
	public static int routeUpdateDialogCnt = 0;

    /**
     * Fuel station set through the fuelstop extra. detectAndReportFuelStop reports an arrival
     * there at most once and then clears the field.
     */
    private static Waypoint fuelstopWpt = null;
	/**
	 * When non-empty, this path replaces the data root that initApi would otherwise derive from
	 * searchMaptripRootDir.
	 */
	private static String maptripStartupDir = null;
	public AppVersion appVersion;
	/**
	 * Read by initApi: VECTOR selects the data_vector/ folder. OFFBOARD forces offboard
	 * computation, but only together with the developer init-mode option.
	 */
	private static MaptripInitMode maptripInitMode = MaptripInitMode.ONBOARD;
	private static String crashLogFile = null;
	/**
	 * Current theme state. The GPS listener compares the map's night status with this field and
	 * only updates the layouts on a change; useAlternativeTheme(boolean) writes it.
	 */
	private static boolean useAlternativeTheme = false;
	/**
	 * Count of passed cameras. It starts at -1, so the first pass makes it 0. Upgrade hints are
	 * offered when it is a multiple of 10, which happens on passes 1, 11, 21 and so on.
	 */
	private static int blitzerCnt = -1;
	/**
	 * elapsedRealtime of the last moment the car moved faster than 4 km/h. detectAndReportFuelStop
	 * measures the standstill time from it.
	 */
	private static long timestampStopped = -1;

	/**
	 * Created only in non-debug builds. doPowerSave aborts it and sets it to null, and the next
	 * onResume creates and starts a new one.
	 */
	private ANRWatchDog anrWatchDog;
	/**
	 * Feedback interval in successful navigations. With 5, the counter values 5, 10, 15 and so on
	 * open the dialog. Because the field is a double, the modulo in doNotContinueWithNavigation is
	 * computed in floating point.
	 */
	public double SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK = 5;

	/**
	 * Set when initPaths cannot load the native libraries. onResume then returns early, and
	 * finishActivity skips the notification, MTI and engine teardown.
	 */
	private boolean noLibraryError = false;
	/**
	 * When set, handlerGLThreadUninitComplete does not kill the process after onDestroy. Paths
	 * that finish this activity and then start another one set it so the new activity keeps its
	 * process.
	 */
	private boolean doNotKillProcess = false;
	/**
	 * True when onCreate got no saved state. Only then is the orientation locked until
	 * showMapLoaderDialog(false), and only then does completion request permissions and restore
	 * the saved itinerary.
	 */
	private boolean firstStart = true;
	private boolean firstInit = false;
	/**
	 * Set when onCreate aborts at its outer check. onDestroy then starts the start activity
	 * instead of sending the final uninit message.
	 */
	private boolean doRestartAfterDestroy = false;
	/**
	 * Together with checkedForInfoMessage, this makes the map-data check and the server info check
	 * run at most once per instance, on its first full onResume.
	 */
	private boolean checkedForNewMapData = false;
	private boolean checkedForInfoMessage = false;
	/**
	 * Set at the end of finishActivity. onResume stops early once it is set, and the in-app
	 * purchase listener stops showing dialogs.
	 */
	private boolean finshedActivity = false;
	/**
	 * Makes checkLicenseWithCurrentGps run once per instance, on the first location fix with good
	 * accuracy.
	 */
	private boolean isGpsTimestampLicenseCheck = false;
  /** offboard POI sources */
  private static Vector<PoiSource> offboardPoiSources = new Vector<PoiSource>();
	/**
	 * Map information read in onApiInitialized. handlerCompleteInitialized attaches it to crash
	 * reports.
	 */
	private String mapDataInfo = "";
	private boolean isDestroyed = false;
	/**
	 * Set when an online licence request from the licence error dialog returns OK. The next
	 * onApiLicenseChanged then shows its dialog even without developer options, and clears the
	 * flag.
	 */
	private boolean showLicenseChangedNextTime = false;
	/**
	 * Created the first time checkUploadBreakpadFiles is allowed to upload, then reused for later
	 * checks.
	 */
	private BreakpadUploader breakpad;

	/**
	 * Rotates the promotional banners; setBanner stops it and may create a new one. The other
	 * TimeoutHandler fields below are created in initHandler or on demand and are reset in
	 * onDestroy.
	 */
	private TimeoutHandler bannerChangeHandler = null;
	private TimeoutHandler reInitLiveServiceHandler = null;
	private TimeoutHandler delayBeforeContinueNavigation = null;
	private TimeoutHandler doNotContinueWithNavigationHandler = null;
	// timeout to reset the camera speed limit
    private TimeoutHandler resetBoschSpeedLimitHandler = null;
	private TimeoutHandler hideViewPagerArrowsHandler = null;
	private TimeoutHandler hideDestinationArrowHandler = null;
	/**
	 * Non-null while a dispatcher dialog is waiting for its delay. openDispatcherDialog returns
	 * early while it is set. Its timeout sets it to null before showing the dialog, and
	 * closeDispatcherDialog cancels it.
	 */
	private TimeoutHandler showDelayedDispatcherHandler = null;
	private TimeoutHandler showDelayedEvacuationHandler = null;
	/**
	 * Periodic HTTP quality check. It is built in initHandler and started only when connection
	 * warnings are enabled.
	 */
	private TimeoutHandler badConnectionHandler = null;

	/**
	 * Requests that onNewIntent parses and keeps until onMapviewCreated can carry them out, since
	 * starting guidance needs the map view. Each field is cleared once its request has been
	 * started.
	 */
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
	/**
	 * Set by the mti extra on each new intent. onMapviewCreated reads and clears it, and a set
	 * flag suppresses the reference-route advice dialog.
	 */
	private boolean intentMTI;
	private boolean intentSimulation = false;
    /**
     * True when the engine listeners must be registered again: at creation, after onDestroy, and
     * when the engine asks for it on a new map view. setMaptripApiListeners clears it.
     */
    private boolean reinitApiListeners = true;
	/**
	 * Waiting-for-new-licence dialog from onApiUninitialized. onApiInitialized dismisses it.
	 */
	private Dialog apiReinitDialog = null;
	private Dialog mapLoaderDialog;

    ///for the fuel saver
    private double savingPerLiterOnFuelstop = 0.0;
	/**
	 * Together with savingPerLiterOnFuelstop and fuelstationbrand, this holds the fuel-stop price
	 * data from the fuelstop extra. onSaveInstanceState saves it and onCreate restores it, and the
	 * fuel saver dialog shows it. A saving of 0 means no fuel saver dialog is shown.
	 */
	private double originalPricePerLiter = 0;
	private String fuelstationbrand = "";
	/**
	 * Connection count at the last bad-connection check. If the count has not changed, no new HTTP
	 * traffic happened and no quality warning is judged.
	 */
	private int httpStatisticsConnectionCnt = 0;
	/**
	 * Set when the camera SDK libraries fail to load. onCreate then leaves the camera fragment out
	 * of the pager.
	 */
	private boolean boschInitProblem = false;

	private NotificationManager notificationManager;

	private Handler memoryLogHandler;
	private Handler dumpNativeHeapHandler;
	private Handler testHandler;
	private Handler handlerIntentProcessor;
	private Handler handlerCallingApp;
	private Handler vhpTestHandler;
	/**
	 * Runs the post-start work. It is messaged from both start-up halves.
	 * handlerCompleteInitializedExecuted makes the body run only once per instance, on whichever
	 * message arrives while both flags are true.
	 */
	private Handler handlerCompleteInitialized;
	private boolean handlerCompleteInitializedExecuted;
	private Handler orientationChangeTestHandler;
	private Handler blitzerTestHandler;
	private Handler handlerGLThreadUninitComplete;
	private Handler storedRouteComparisonHandler;
	/**
	 * Route comparison waiting until the reroute dialog may open. storedRouteComparisonHandler
	 * takes it, clears it and opens the dialog once conditions allow.
	 */
	private static RouteComparison storedRouteComparison;

	/**
	 * Index of the page treated as selected. It is static, so the page survives re-creation. It
	 * changes only when a scroll settles or setActiveFragment switches pages, and onResume
	 * re-selects it.
	 */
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

	/**
	 * Page reported by onPageSelected. When scrolling goes idle it is copied to
	 * currentViewPagerIndex if it differs.
	 */
	private static int nextViewpagerIndex = 0;

	
	public static CompanionActivity Instance(){
		return singleton;
	}
	
	public static void setMaptripStartupDir(final String startUpDir) {
		maptripStartupDir = startUpDir;
	}
	
	public static void setMaptripInitMode(final MaptripInitMode initMode) {
		maptripInitMode = initMode;
	}

	
	/**
	 * Returns every static of this class and the helper singletons it uses to their start-up
	 * values, so the next onCreate behaves like a first launch; with firstApiInit true again, the
	 * map loader is shown again. The NMEA writer is closed before its reference is dropped so the
	 * file is flushed.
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
		blitzerCnt = -1;
		routeUpdateCnt = 0;
		routeUpdateDialogCnt = 0;
		isTemporaryMute = false;
		delayedDispatcherHandlerReset = false;
		fuelstopWpt = null;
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
		if(offboardPoiSources != null) {
			offboardPoiSources.clear();
		}
		RankingBoardFragment.reset();
		AppActivity.reset();
	}

	
	/**
	 * Loads the camera SDK's native libraries in the listed order, only when the BOSCH feature or
	 * config asks for it. The first UnsatisfiedLinkError stops loading and sets boschInitProblem
	 * instead of crashing, and onCreate then adds no camera fragment.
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
				boschInitProblem = false;
		}
	}

	

	/**
	 * Only the three fuel-stop values go into the bundle. All other state lives in statics or
	 * singletons that outlive the instance.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("fuelsaving", savingPerLiterOnFuelstop);
		outState.putDouble("originalfuelprice", originalPricePerLiter);
		outState.putString("fuelstationbrand", fuelstationbrand);
	}

	/**
	 * Builds the pager, registers the receiver and starts the engine. The full build runs only
	 * when the settings manager exists and finishActivity has not just run; otherwise the else
	 * branch at the end finishes the instance at once.
	 */
	@Override
   public void onCreate(Bundle savedInstance)  {

		super.onCreate(savedInstance);
		Log.i("CompanionActivity", "onCreate");


		// Published first so that callbacks fired during initialisation can already reach this
		// instance through Instance().
		singleton = this;
        isDestroyed = false;

		// Registered before anything else so that Bluetooth audio reconfiguration reports during
		// start-up reach this instance.
		BluetoothA2dpConnection42.setBluetoothReconfigureListener(this);
		if(AppSettingsManager.Instance() != null && !appWasClosed) {

            if (AppConfigManager.Instance().hasConfig(AppConfig.DEBUGALL)) {

                BuildConfig.setDebugAll();
                BuildConfigAPI.setDebugAll();

            }

            FeatureManager.Instance().applyDevOptionFeatures();

        	// A null bundle means a fresh start rather than recreation. Only then is the
        	// orientation locked; showMapLoaderDialog(false) unlocks it when loading ends.
        	firstStart = (savedInstance == null);

            if (firstStart) {
                SystemManager.Instance().lockOrientation(this);
            }

            setContentView(R.layout.viewpager_companion);

            // Builds the splash dialog only while firstApiInit is true. On later starts the call
            // just dismisses any dialog left over.
            showMapLoaderDialog(true);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (firstApiInit) {
                findViewById(R.id.maploader).setVisibility(View.VISIBLE);
            }

            // Must run before the pager is filled, because boschInitProblem decides whether the
            // camera fragment is added.
            initBoschSDK();

            if (AppSettingsManager.Instance().usePlayServices()) {
                PlayServicesClient.initClient(getApplicationContext());
                PlayServicesClient.Instance().connect(this);
            }

            MaptripStatisticsManager.Instance().setEnabled(FeatureManager.Instance().hasFeature(Feature.RANKING));

            viewPager = (BezelSwipeViewPager) findViewById(R.id.pager);
            viewPagerAdapter = new CompanionPagerAdapter(getSupportFragmentManager());

			// add companion fragments
            if (savedInstance == null) {
            	// The order of the add calls fixes the page indexes. The camera page comes first
            	// (licensed, no car connected, libraries loaded), then the map page, then the
            	// traffic page, each only when licensed.
            	Log.d("COMPANION", "Add new MapFragment");
    			if ((FeatureManager.Instance().hasFeature(Feature.BOSCH) || AppConfigManager.Instance().hasConfig(AppConfig.BOSCH)) && !MySpinHelper.Instance().isConnected() && (!boschInitProblem)) {
    					viewPagerAdapter.add(new CompanionCameraFragment());
    			}

				if (FeatureManager.Instance().hasFeature(Feature.COMP_MAP)) {
					viewPagerAdapter.add(new CompanionMapFragment());
				}

    			if (FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC)) {
    				viewPagerAdapter.add(new CompanionTrafficFragment());
    			}


    			// Starts on the map page, or on the traffic page when there is no map page. If
    			// neither exists the index stays -1.
    			currentViewPagerIndex = viewPagerAdapter.getItemIndex(FragmentType.MAPFRAGMENT);
    			if(currentViewPagerIndex == -1){
    				currentViewPagerIndex = viewPagerAdapter.getItemIndex(FragmentType.TRAFFICFRAGMENT);
    			}
    			nextViewpagerIndex = currentViewPagerIndex;

    			if(!BuildConfig.isDebug()){
    				anrWatchDog = new ANRWatchDog();
    			}

    			// Swiping stays off until handlerCompleteInitialized enables it at the end of
    			// start-up.
    			setSwipeEventsDisabled(true);

    		} else {           	//restore all fragments after activity restart
				// After recreation the fragment manager has already restored the fragments. They
				// are looked up by the pager's tag for each index and added to the new adapter, so
				// no duplicate fragments are created.
				savingPerLiterOnFuelstop = savedInstance.getDouble("fuelsaving");
				originalPricePerLiter = savedInstance.getDouble("originalfuelprice");
				fuelstationbrand = savedInstance.getString("fuelstationbrand");

    			if(getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null){
    				for(int i = 0; i < getSupportFragmentManager().getFragments().size(); i ++){
    					if(getSupportFragmentManager().findFragmentByTag( makeFragmentName(viewPager.getId(), i)) != null){
    						Log.d("COMPANION", "Restore Fragment "+ makeFragmentName(viewPager.getId(), i));
    						viewPagerAdapter.add( (CompanionFragment) getSupportFragmentManager().findFragmentByTag( makeFragmentName(viewPager.getId(), i)) );
    					}
    				}
    			}
    		}

            if ( anrWatchDog != null ) {
                anrWatchDog.setANRListener(this);
                anrWatchDog.start();
            }

			// initialize speech recognizer
			MapTripSpeechRecognizer.createMapTripSpeechRecognizer(getApplicationContext());

			if ( viewPager != null ) {

				// The off-screen limit equals the page count, so every fragment stays alive with
				// its views while another page is shown.
				viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
				viewPager.setAdapter(viewPagerAdapter);

				boolean intentProcessorActive = false;
				if (IntentProcessor.Instance().getCmd() != null){
					intentProcessorActive = true;
				}

				// show "home" screen
                if (firstApiInit) {
                    // Only on the first init: a command waiting in IntentProcessor forces the map
                    // page and suppresses the dispatcher dialog. Otherwise the companion page
                    // saved in the settings is selected.
                    if(intentProcessorActive){
                        skipDispatcherActivity = true;
                        setActiveFragment(FragmentType.MAPFRAGMENT);
                    } else {
                        setActiveFragment(AppSettingsManager.Instance().getActiveCompanion());
                    }
                }

                CompanionFragment curFragment = getActiveFragment();

                if (curFragment != null
                        && curFragment.getFragmentType() == FragmentType.CAMERAFRAGMENT) {
                }

				viewPager.setOnPageChangeListener(this);
			}
	        NavigationData.init(getApplicationContext());

	        appVersion = MaptripApplication.getAppVersion();
	        Log.d("CompanionActivity", "onCreate " + savedInstance);

            DownloadTask.initSSL(this);

            WakeLockManager.initWakeLockManager(getApplicationContext());
            // Any of these singletons missing means the process was recreated without the start
            // activity. processWasLost makes onDestroy start that activity again.
            if (LicenseManager.Instance() == null
                    || AppSettingsManager.Instance() == null
                    || ResourceManager.Instance() == null) {

                processWasLost = true;
                finish();
                return;
            }

        	if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }

            broadCastIntentfilter = new IntentFilter();

            broadCastIntentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            broadCastIntentfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // The minute tick is only registered for the ranking statistics, which get the current
            // date on each tick.
            if(FeatureManager.Instance().hasFeature(Feature.RANKING)){
                broadCastIntentfilter.addAction(Intent.ACTION_TIME_TICK);
            }
            broadCastIntentfilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            broadCastIntentfilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            broadCastIntentfilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            broadCastIntentfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            broadcastReceiver = new MaptripBroadcastReceiver();


            registerReceiver(broadcastReceiver, broadCastIntentfilter);
            // isRegistered follows every register and unregister call, so onResume, doPowerSave
            // and teardown do not register twice or unregister a receiver that is not registered.
            broadcastReceiver.isRegistered = true;


	        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


            // The hardware volume keys adjust STREAM_MUSIC while this activity is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// initApi creates the engine helper that the listener registrations below rely on.
			// initHandler builds the handlers that onApiInitialized and onMapviewCreated will
			// message.
			initApi(savedInstance);
			initHandler();

			NavigationController.Instance().initRouteColors(this.getApplicationContext());
			SpeedWarner.Instance().setAcousticSignal(this.getResources().openRawResourceFd(R.raw.speedwarning));
			VehicleWarner.Instance().setAcousticSignal(this.getResources().openRawResourceFd(R.raw.truckwarning));

			//check for obvious problems
			if(AppSettingsManager.Instance().mustCheckForConsistency() && !Util.doConsistencyCheck(this)){
				AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(this)
					    .setMessage(R.string.consistency_error)
					    .setTitle(R.string.error).setCancelable(false)
					    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	CompanionActivity.this.exitApplication();
					        }
					    });

				try{
					alert.show();
				} catch(Exception e){
					//do not show any error here
				}
			} else {

				if (AppConfigManager.Instance().hasConfig(AppConfig.ESRI)) {
					initWebSockets();
				}

                if(AppConfigManager.Instance().hasConfig(AppConfig.BLUETOOTH)){
                    BluetoothInfoSender.Instance().start();
                }

                if(FeatureManager.Instance().hasFeature(Feature.RANKING)){
                    RankingServerHandler.Instance().setServerUrl(getString(R.string.server_ranking));
                    RankingServerHandler.Instance().startBackgroundReporter();
                }

                if(FeatureManager.Instance().hasFeature(Feature.VALTEREX)){
                    Valterex valterex = Valterex.getInstance(getApplicationContext());
                    // A Valterex start failure is ignored, so the rest of the start-up still runs.
                    try{
                        valterex.enableFullPrecision(true);
                        valterex.enableSearchForParking(true);
                        valterex.start();
                    } catch(Exception e){

                    }
                    // With this SDK running, the process is not killed after onDestroy.
                    doNotKillProcess  = true;
                }

                // Messaged from onMapviewCreated. It acts only when another app started this one,
                // and executeCallingAppRequest skips a request that was already handled.
                handlerCallingApp = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(AppSettingsManager.Instance().isCallingApp()){
							Log.i("CompanionActivity","handlerCallingApp "+CompanionActivity.glInitialized+"  "+MapView.isApiInitialized());
							Log.i("CompanionActivity","handlerCallingApp execute");
							executeCallingAppRequest();
						}
					}
				};

                // Messaged when a fragment ends its map configuration. It asks IntentProcessor for
                // the pending command. Every callback first resets the processor, so one command
                // is handled only once.
                handlerIntentProcessor = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.i("CompanionActivity","handlerIntentProcessor");

                        if (FeatureManager.Instance().hasFeature(Feature.INTENT_API)) {
                            Log.i("CompanionActivity","handlerIntentProcessor feature ok");
                            IntentProcessor.Instance().getResult(CompanionActivity.this, new IntentProcessor.IntentProcessorResultListener() {

                                @Override
                                public void onError() {
                                    IntentProcessor.reset();
                                    Log.i("CompanionActivity","handlerIntentProcessor onError");
                                }

                                @Override
                                public void onCommand(IntentCmd cmd) {
                                    IntentProcessor.reset();
                                    Log.i("CompanionActivity","handlerIntentProcessor onCommand cmd "+cmd);
                                    // A home or work favourite becomes a one-stop itinerary and
                                    // goes through onNewItinerary. That method prepends the
                                    // current position and starts real navigation.
                                    if (cmd == IntentCmd.FAVORITE_HOME || cmd == IntentCmd.FAVORITE_WORK){
                                        Itinerary itn = new Itinerary();
                                        if (cmd == IntentCmd.FAVORITE_HOME){
                                            itn.appendWaypoint(FavoriteHelper.getHome());
                                        }
                                        if(cmd == IntentCmd.FAVORITE_WORK){
                                            itn.appendWaypoint(FavoriteHelper.getWork());
                                        }
                                        onNewItinerary(itn,IntentCmd.START_NAVIGATION);
                                        return;
                                    }

									switch (cmd) {
										case SHOW_MENU:
											startActivity(new Intent(CompanionActivity.this, MenuActivity.class));
											break;
										case SHOW_HISTORY:
											startActivity(new Intent(CompanionActivity.this, RecentDestinationActivity.class));
											break;
										case SHOW_FOLLOWME:
											Intent intent = new Intent(CompanionActivity.this, ItineraryActivity.class);
											intent.putExtra("show_only_followme", true);
											intent.putExtra("use_other_colorset", ResourceManager.Instance().getColorSetForActivity(ActivityName.TOUR_FOLLOWME));
											intent.putExtra("menu_pager_index", 1);
											startActivity(intent);
											break;
										case SHOW_REFROUTE:
											Intent refRouteIntent = new Intent(CompanionActivity.this, ItineraryActivity.class);
											refRouteIntent.putExtra("show_only_refroute", true);
											refRouteIntent.putExtra("use_other_colorset", ResourceManager.Instance().getColorSetForActivity(ActivityName.TOUR_FOLLOWME));
											refRouteIntent.putExtra("menu_pager_index", 1);
											startActivity(refRouteIntent);
											break;
										case SHOW_ADDRESS:
											startActivity(new Intent(CompanionActivity.this, SearchAddressActivity.class));
											break;
										default:
											break;
									}

                                }

                                @Override
                                public void onNewItinerary(Itinerary itn,IntentCmd cmd) {
                                    IntentProcessor.reset();
                                    Log.i("CompanionActivity","handlerIntentProcessor onNewItinerary cmd "+cmd+ " itn "+itn);
                                    if(itn != null){
                                        ItineraryHelper.log(itn);
                                        // The current GPS position is prepended unless this is a
                                        // simulation of a multi-stop itinerary, where the first
                                        // stop is the start. A simulation with two stops keeps
                                        // them; a single-stop one or any real navigation gets the
                                        // GPS position first.
                                        boolean simulate = cmd == IntentCmd.START_SIMULATION;
                                        if(ItineraryHelper.getLength(itn) == 1  || (!simulate)){
                                            itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
                                        }
                                        startNavigation(itn, simulate);
                                    }
                                }

                                @Override
                                public void onNewRouteFile(String path, IntentRouteType type, IntentCmd cmd) {
                                    IntentProcessor.reset();
									Log.i("CompanionActivity", "handlerIntentProcessor onNewRouteFile cmd " + cmd + " path " + path + " type " + type);
                                    boolean simulate = cmd == IntentCmd.START_SIMULATION;
                                    switch(type){
                                        case FOLLOWME:
                                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startFollowMe(
                                                            path,
                                                            simulate);
                                                }
                                            }, 500);

                                            break;
                                        case REFROUTE:
                                            startRefRoute(path, simulate,AppSettingsManager.Instance().isIgnoreStartRefRoute(),false);
                                            break;
                                        case MAPTRIP:
                                            Itinerary itn = new Itinerary();
                                            itn.loadFromFile(path);
                                            startNavigation(itn, simulate);
                                            break;
                                        case OPENLR:
                                            startOpenLR(path, simulate);
                                            break;
                                    }
                                }

                            });
                            Log.i("CompanionActivity","handlerIntentProcessor end");
                        }
                    }
                };

				// The ongoing notification is posted at start. onResume cancels it again, and
				// onTrimMemory posts it again when the UI is hidden.
				showNotification(true, null);

				// The launch intent is replayed through onNewIntent, except after a re-init from
				// onDestroy, where reInit is set.
				if(getIntent() != null && !reInit){
					onNewIntent(getIntent());
				}
				reInit = false;

				// Listeners are added only on this non-error path. onDestroy removes all of them.
				ApiHelper.Instance().addListener(this);

				SpeedWarner.Instance().addListener(this);
				VehicleWarner.Instance().addListener(this);
				NavigationController.Instance().addListener(this);
				FollowMeController.Instance().addListener(this);
				BlitzerWarner.Instance().addBlitzerWarnerListener(this);
				RouteDataManager.Instance().addListener(this);
				HorizontController.Instance().addListener(this);

				if (ApiHelper.Instance().getLocationManager() != null) {
					ApiHelper.Instance().getLocationManager().addListener(this);
				}

				// A route saved before a fuel stop, with no guidance running, is resumed right
				// away.
				if( ItineraryHelper.isMostRecentRouteBeforeDrivingToFuelstationAvailable() && !RouteGuidanceManager.Instance().isRouteGuidanceActive()){
					continueNavigationAfterFuelstationReached();
				}
			}
		} else {
			// Reached when finishActivity has just run or the settings manager is missing.
			// Clearing the flag lets a later start succeed, and doRestartAfterDestroy makes
			// onDestroy start the start activity.
			appWasClosed = false;
			doRestartAfterDestroy = true;
			finish();
		}
	}

	/**
	 * Derives the root, data, resource, user and temp paths and the computation sites, then
	 * creates and initialises the engine helper. This part runs on a fresh start, after onDestroy
	 * set reInit, or before the first successful init; a restored instance with a running engine
	 * skips it.
	 */
	private void initApi(Bundle savedInstance) {
		String maptripDir = SystemManager.searchMaptripRootDir();

		String maptripDirPath = maptripDir + "maptrip";
		// A non-empty start-up directory replaces the default of root plus maptrip.
		if (maptripStartupDir != null && maptripStartupDir.length() > 0) {
			maptripDirPath = maptripStartupDir;
		}
        android.util.Log.v("CompanionActivity", "data dir = " + maptripDirPath);
        if (BuildConfig.DoApiLogAll) {
            Logging.configureLogCategory("ROUTING", 100);
            Logging.configureLogCategory("APIINIT", 22);
            Logging.configureLogCategory("TIMER", 100);
            Logging.configureLogCategory("APITIMER", 100);
            Logging.configureLogCategory("API", 22);
            Logging.configureLogCategory("GECO", 22);
            Logging.configureLogCategory("NAVIGATION", 22);
            Logging.configureLogCategory("CALLBACK", 22);
            Logging.configureLogCategory("POIHDL", 100);
            Logging.configureLogCategory("DSV", 100);
            Logging.configureLogCategory("COIARROW", 100);
            Logging.configureLogCategory("MATCHING", 100);
            Logging.configureLogCategory("MEMORYREADER", 100);
            Logging.configureLogCategory("RTGSESSION", 100);
            Logging.configureLogCategory("HTTP", 100);
            Logging.configureLogCategory("LICENCE", 100);
            Logging.configureLogCategory("GLOBAL", 100);
		}

		String apiDataPath = SystemManager.getMaptripDataPath(maptripDirPath) + "data/";

		// In VECTOR mode the data_vector/ folder under the data path replaces data/.
		if (maptripInitMode != null
				&& maptripInitMode == MaptripInitMode.VECTOR) {
			apiDataPath = SystemManager.getMaptripDataPath(maptripDirPath) + "data_vector/";
			String vectorPath = apiDataPath;
			if (new File(vectorPath).isDirectory()) {
				apiDataPath = vectorPath;
			}
		}

		// Speech data is under res/speechdata/ when its lnggerman folder exists. Otherwise res/ is
		// used as the resource root.
		String apiResourcePath = maptripDirPath + "/res/speechdata/";
		if (!new File(apiResourcePath + "lnggerman").isDirectory()) {
			apiResourcePath = maptripDirPath + "/res/";
		}

		String apiOsUserDataPath = maptripDirPath + "/user/";
		String apiTempPath = maptripDirPath + "/temp/";
		String apiMapservicexml = maptripDirPath + "/mapservices.xml";
		String path = maptripDirPath+"/gpsdemo.log";
		
		// If a gpsdemo.log file exists in the data root, it is handed to ApiHelper.setGpsLog in
		// APP mode.
		if(new File(path).exists())
		{
			ApiHelper.setGpsLog(path, LocationLogMode.APP, true);
		}

		if ((savedInstance == null) || (reInit == true) || firstApiInit) {
			Log.i("CompanionActivity","onCreate init api & gl surface " + reInit + " " + firstApiInit);

			// A missing native library sets noLibraryError and shows the library error dialog. Any
			// other RuntimeException shows the init error dialog. Both end initApi early, and both
			// dialogs exit the app on OK.
			try {
				ApiHelper.initPaths(maptripDirPath, apiDataPath,
						apiResourcePath, apiOsUserDataPath, apiTempPath,
						apiMapservicexml);
			} catch (UnsatisfiedLinkError e) {
				noLibraryError = true;
				showLibraryErrorDialog();
				return;
			} catch (RuntimeException e) {
				showInitErrorDialog();
				return;
			}

			if ((AppSettingsManager.Instance().isCrashDumpEnabled()
					|| AppConfigManager.Instance().hasConfig(AppConfig.CRASHDUMP)) && !BuildConfig.noBreakpad) {
				ApiHelper.enableCrashDumpWriter();
			}

			if (AppSettingsManager.Instance().isDevFileLoggingEnabled()) {
				// Enable internal file logging.
				LoggingHelper.enableFileLogging();

				// Activate log categories.
				LoggingHelper.configureLogCategories(AppSettingsManager
						.Instance().getDevFileLoggingCategories());
			}

			// Create temp and user directories
			new File(apiTempPath).mkdirs();
			// The user directory must exist before the crash log under user/ and the file logging
			// that writes it are used.
			new File(apiOsUserDataPath).mkdirs();
            crashLogFile = apiOsUserDataPath + "crashlog";

			if (BuildConfig.DoFileLogging) {
				Logging.enableFileLogging(crashLogFile, 10000000, 2, false);
			}

            // Offboard computation is chosen when the map mode is not onboard, or when developer
            // init-mode selection asked for OFFBOARD; traffic is then off. A vector.iid file keeps
            // only the map onboard. For example, offboard mode with vector.iid gives map ONBOARD,
            // geocoding, navigation and POI OFFBOARD, and traffic NONE. NOTMC turns traffic off in
            // either mode.
            File checkVectorData = new File(apiDataPath + "/vector.iid");
            ComputationSiteParameters params = new ComputationSiteParameters();

            if (!AppSettingsManager.Instance().isMapModeOnboard() ||
                    (maptripInitMode == MaptripInitMode.OFFBOARD && AppSettingsManager.Instance().isDevSelectInitMode())){
                params.map = ComputationSite.OFFBOARD;
                params.geocoding = ComputationSite.OFFBOARD;
                params.navigation = ComputationSite.OFFBOARD;
                params.poi = ComputationSite.OFFBOARD;
                params.traffic = ComputationSite.NONE;
                Statistics.Instance().trackActivity("Companion_init_offboard");

                if(checkVectorData.exists())
                    params.map = ComputationSite.ONBOARD;

            }else
                Statistics.Instance().trackActivity("Companion_init_onboard");

            if(AppConfigManager.Instance().hasConfig(AppConfig.NOTMC))
                params.traffic = ComputationSite.NONE;

			// The destroyed flag that onDestroy set is cleared before the helper is created.
			AppSettingsManager.Instance().setMapActivityDestroyed(false);
			ApiHelper.createApiHelper(getApplicationContext(), this);

			if (AppSettingsManager.Instance().isDevHttpStatistics()
					|| AppConfigManager.Instance().hasConfig(AppConfig.HTTPSUMMARY)) {
				HttpStatisticsManager.setLogging(true);
			}
			
			if (AppSettingsManager.Instance().isDevHttpStatisticsFileLog()
					|| AppConfigManager.Instance().hasConfig(AppConfig.HTTPDETAIL)) {
				HttpStatisticsManager.setLogging(true);
				HttpStatisticsManager.setFileLogging(true);
			}

			// The multisample factor comes from developer settings. It is forced to 0 without
			// OpenGL ES 2.0, and on displays above 400 dpi unless developer options are on.
			int mssFactor = AppSettingsManager.Instance().getDeveloperMultiSampleFactor();

            if (!SystemManager.Instance().isOpenGLES20())
                mssFactor = 0;
            if (SystemManager.Instance().getDisplayDPI() > 400 && !AppSettingsManager.Instance().isDevOptionsEnabled())
                mssFactor = 0;

            // When the car connection started the app, the map must use a SurfaceView.
            // getActiveSurfaceView reads the same flag.
            if (MySpinHelper.Instance().isStartedByMySpin())
				MapView.mustUseSurfaceView = true;

			ApiHelper.Instance().initialize(params,
					AppSettingsManager.Instance().isStatusBarVisible(), mssFactor);

            // With the developer GPS log and only on the first init, raw NMEA goes to a file named
            // GPS_ plus a yyyy_MM_dd_HHmmss stamp and .nmea in logs/ under the user data path. The
            // directory is rescanned afterwards.
            if (AppSettingsManager.Instance().isDevGpsLog() && firstApiInit) {
                if (nmeaReceiver != null)
                    nmeaReceiver.close();

                nmeaReceiver = new NmeaReceiver();

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
                String name = String.format("GPS_%s.nmea", sdf.format(cal.getTime()));
                new File(ApiHelper.getUserDataPath() + "/logs").mkdirs();
                nmeaReceiver.open(ApiHelper.getUserDataPath() + "/logs/" + name);
                ApiHelper.Instance().getLocationManager().addNmeaListener(nmeaReceiver);
                SystemManager.Instance().rescanDir(ApiHelper.getUserDataPath());
            }

            //Check if SurfaceView was received, otherwise restart application
            if (ApiHelper.Instance().getGLSurfaceView() == null) {
                // No GL surface means start-up cannot go on. doNotKillProcess keeps the process
                // for the restarted start activity, and firstApiInit stays true so the next
                // attempt initialises again.
                Log.e("CompanionActivity", "restart if no gl surface available");
                Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
                doNotKillProcess = true;
                startActivity(newIntent);
                finishActivity();
            }

            else {

                // Optional write test: a file is written and deleted in the user data path. A
                // failure only shows an error dialog and does not stop start-up.
                if (ApiHelper.getUserDataPath() != null && AppSettingsManager.Instance().doWriteTest()) {
                    String filename = ApiHelper.getUserDataPath() + "writetest.txt";
                    FileUtil.deleteFile(filename);
                    if (!FileUtil.writeTestFile(filename)) {
                        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.dialog_cannot_write_error);
                        builder.setNeutralButton(R.string.ok, null);
                        try {
                            builder.show();
                        } catch (Exception e) {
                        }
                    }
                    FileUtil.deleteFile(filename);
                }
                // Only a successful init with a surface view clears firstApiInit.
                firstApiInit = false;

            }
        }
	}

	/**
	 * Hooks the licence manager on a fresh start, may show the trial info message, marks the GL
	 * half as not ready, and adds the location listener that onDestroy removes.
	 */
	@Override
	protected void onStart() {
        super.onStart();

		if (AppSettingsManager.Instance()==null || ResourceManager.Instance()==null)
            return;

        Log.w("CompanionActivity", "onStart");

		if (LicenseManager.Instance() != null && firstStart) {
			LicenseManager.Instance().onMapActivityStart();

            // Shows an in-app purchase message only while the activity is not finished and the
            // message is non-blank. It returns true only when the dialog was actually shown.
            LicenseManager.Instance().setIAPListener(new LicenseManagerListenerIAP() {
                @Override
                public boolean iapResponse(String message) {
                    if (!finshedActivity && message!=null && !message.trim().isEmpty()) {
                        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
                        builder.setTitle(getString(R.string.info));
                        builder.setMessage(message);
                        builder.setNeutralButton(R.string.ok, null);
                        try {
                            builder.show();
                            return true;
                        } catch (Exception e) {
                        }
                    }

                    return false;
                }
            });
		}

		// Offered to users without a full licence. setStartInfoMessageShownDone runs right after,
		// so the message appears once.
		if (AppSettingsManager.Instance().showStartInfoMessage()
				&& !LicenseManager.Instance().isFullLicense()) {
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setTitle(getString(R.string.info));
			builder.setMessage(R.string.map_start_info_message);
			builder.setNegativeButton(R.string.ok, null);

			builder.setPositiveButton(R.string.buy_now,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent newIntent = new Intent(
									CompanionActivity.this,
									ProductsActivity.class);
							startActivity(newIntent);
						}
					});

			try {
				builder.show();
			} catch (Exception e) {
			}

			AppSettingsManager.Instance().setStartInfoMessageShownDone();
		}

		// After each start, the map view must report through onMapviewCreated again before
		// start-up completion can fire.
		glInitialized = false;

        Log.w("startup", "onStart");
        if (ApiHelper.Instance() != null
                && ApiHelper.Instance().getLocationManager() != null) {
            ApiHelper.Instance().getLocationManager().addListener(this);
        }
	}

	/**
	 * Re-arms what onPause or doPowerSave released: the watchdog, the receiver, location updates
	 * and voice output. Then it re-selects the saved page, retries a stored reroute, refreshes the
	 * banner and runs the one-time checks.
	 */
	@Override
	protected void onResume() {
        super.onResume();

		isActivityActive = true;

		// Nothing more happens when the native libraries are missing or the API no longer
		// validates.
		if (noLibraryError || !Util.checkApiValid(this))
			return;

		if (AppSettingsManager.Instance()==null || ApiHelper.Instance()==null)
			return;

		ApiHelper.Instance().onResume();

		if (anrWatchDog == null && !BuildConfig.isDebug()) {
			anrWatchDog = new ANRWatchDog();
			anrWatchDog.setANRListener(this);
			anrWatchDog.start();
		}

		if (broadcastReceiver != null && !broadcastReceiver.isRegistered) {
			registerReceiver(broadcastReceiver, broadCastIntentfilter);
			broadcastReceiver.isRegistered = true;
		}

        Log.i("CompanionActivity", "onResume");

        if (viewPagerAdapter != null) {
            for (int i = 0; i < viewPagerAdapter.getCount(); i++)
                viewPagerAdapter.getItem(i).trackActiveFragment();
        }

		// Returning to the foreground removes the ongoing notification and lifts a temporary mute
		// from a call or power save.
		showNotification(false, null);
		setTemporaryMute(false);

		// After finishActivity, a library error or a lost process, the method stops here, before
		// anything touches the map view.
		if (finshedActivity || noLibraryError || processWasLost)
			return;

		MySpinHelper.Instance().registerSurfaceView(getActiveSurfaceView());

		if (!checkedForNewMapData) {
			checkedForNewMapData = true;
			MapUpdateHelper muh = new MapUpdateHelper(this);
			muh.checkForNewMapData();
		}

		// The server info check runs only when the server_infomessage resource is non-empty, and
		// at most once per instance.
		String serverInfoMessage = getString(R.string.server_infomessage);
		if (!checkedForInfoMessage && serverInfoMessage.length() > 0) {
			checkedForInfoMessage = true;
			InfoMessageChecker info = new InfoMessageChecker(
					serverInfoMessage, this);
			info.update();
		}

        // Location updates start here only with all permissions. Otherwise
        // continueAfterPermissionsGranted starts them once the permissions are granted.
        if (hasAllPermissions())
        {
            ApiHelper.Instance().getLocationManager().enableLocationUpdates();
        }

		// Clears pending address-picking modes set by other screens when the map comes back.
		Globals.ADD_NEW_FAVORITE = false;
		Globals.ADD_NEW_STOPOVER = false;
		Globals.SET_HOME_ADDRESS = false;
		Globals.SET_WORK_ADDRESS = false;
		Globals.SET_EXPRESSFAV1_ADDRESS = false;
		Globals.SET_EXPRESSFAV2_ADDRESS = false;

		if (AppSettingsManager.Instance().isTTSEnabled())
			MaptripTTSManager.Instance().enableTTS(getApplicationContext());

		SpeedWarner.Instance().doManualUpdate();

		// If no swipe is running, the saved page is re-selected without animation and its fragment
		// notified. The check is repeated inside the posted runnable because a swipe may start in
		// between.
		if (viewPager != null && !viewPager.isViewPagerActive()) {
			viewPager.post(new Runnable() {

				@Override
				public void run() {
					if (!viewPager.isViewPagerActive()) {
						Log.i("CompanionActivity","onResume notifyFragmentSelected "+currentViewPagerIndex);

						viewPager.setCurrentItem(currentViewPagerIndex, false);
						notifyFragmentSelected(currentViewPagerIndex);
					}
				}
			});
		}

		// A reroute comparison held while the activity was inactive gets another chance to open.
		storedRouteComparisonHandler.sendEmptyMessage(0);

		setBanner();

		if (intentShowIntro) {
			AppSettingsManager.Instance().setShowIntroTour(false);
			openAppTourDialog();
			intentShowIntro = false;
		}

		// POI sources queued in offboardPoiSources are switched to offboard data once the engine
		// is initialised, then the list is emptied.
		if (ApiHelper.isInitialized()) {
			for (PoiSource poiSource : offboardPoiSources) {
				poiSource.setAllowedDataSites(ComputationSite.OFFBOARD);
			}
			offboardPoiSources.clear();
		}


		// A dispatcher dialog that onDestroy cancelled while it was waiting is opened again here.
		if (delayedDispatcherHandlerReset) {
			openDispatcherDialog();
			delayedDispatcherHandlerReset = false;
		}

        Log.i("CompanionActivity", "onResume end");
	}

    /**
     * Called once the requested permissions have been granted. It enables location updates and
     * asks for a position fix.
     */
    @Override
    public void continueAfterPermissionsGranted() {
        ApiHelper.Instance().getLocationManager().enableLocationUpdates();
        ApiHelper.Instance().getLocationManager().doBestPossibleUpdate();
        ApiHelper.Instance().getLocationManager().doBestPossibleUpdate();
    }

    /**
     * Removes every listener first so no callback reaches a dying instance. Then it follows one of
     * three routes: after a lost process it only starts the start activity; for restart_map it
     * leaves the engine running; otherwise it stops timers, unregisters the receiver, destroys the
     * engine's activity part and detaches the GL view.
     */
    @Override
    protected void onDestroy() {
        Log.i("CompanionActivity", "onDestroy");
        singleton = null;

        // The next instance must register the engine listeners again on its first map view.
        reinitApiListeners = true;

        resetLayoutElements();

        BlitzerWarner.Instance().removeBlitzerWarnerListener(this);
        SpeedWarner.Instance().removeListener(this);
        VehicleWarner.Instance().removeListener(this);
        NavigationController.Instance().removeListener(this);
        FollowMeController.Instance().removeListener(this);
        GpsHelper.Instance().removeListener(this);
        RouteDataManager.Instance().removeListener(this);
        HorizontController.Instance().removeListener(this);

        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().removeListener(this);
            ApiHelper.Instance().getLocationManager().removeListener(this);
        }

        if (processWasLost) {
            super.onDestroy();
            Log.e("CompanionActivity", "onDestroy processWasLost");
            Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
            startActivity(newIntent);
        } else {
            if (bannerChangeHandler != null) {
                bannerChangeHandler.reset();
            }

            if (SpeedWarner.Instance() != null) {
                SpeedWarner.Instance().uninit();
            }

            if (VehicleWarner.Instance() != null) {
                VehicleWarner.Instance().uninit();
            }

            if (restartMapActivity) {
                restartMapActivity = false;
                super.onDestroy();
            } else {
                if (reInitLiveServiceHandler != null) {
                    reInitLiveServiceHandler.reset();
                }
                if (hideViewPagerArrowsHandler != null) {
                    hideViewPagerArrowsHandler.reset();
                }

                if (hideDestinationArrowHandler != null) {
                    hideDestinationArrowHandler.reset();
                }

                // A dispatcher dialog still waiting to appear is cancelled and remembered, so the
                // next onResume opens it.
                if (showDelayedDispatcherHandler != null) {
                    showDelayedDispatcherHandler.reset();
                    showDelayedDispatcherHandler = null;
                    delayedDispatcherHandlerReset = true;
                }

                if (showDelayedEvacuationHandler != null) {
                    showDelayedEvacuationHandler.reset();
                    showDelayedEvacuationHandler = null;
                }

                if (badConnectionHandler != null) {
                    badConnectionHandler.reset();
                }

                if (doNotContinueWithNavigationHandler != null) {
                    doNotContinueWithNavigationHandler.reset();
                }

                if (resetBoschSpeedLimitHandler != null) {
                    resetBoschSpeedLimitHandler.reset();
                }

                if (RouteDataManager.Instance() != null) {
                    RouteDataManager.Instance().cancel();
                }

                if (ApiHelper.Instance() != null) {
                    showNotification(false, null);
                }

                if (broadcastReceiver != null) {
                    if (broadcastReceiver.isRegistered) {
                        unregisterReceiver(broadcastReceiver);
                    }

                    broadcastReceiver = null;
                }

                if (ApiHelper.Instance() != null) {
                    ApiHelper.Instance().onActivityDestroy();
                    AppSettingsManager.Instance().setMapActivityDestroyed(true);
                }

                // reInit makes the next onCreate re-initialise the engine and skip replaying its
                // intent.
                reInit = true;
                firstInit = true;

                // A view can have only one parent, so the shared GL surface is removed from this
                // activity's layout before another instance can attach it.
                if (ApiHelper.Instance() != null) {
                    IGLMapView surfaceview = ApiHelper.Instance().getGLSurfaceView();
                    if (surfaceview != null) {
                        FrameLayout parent_layout = (FrameLayout) surfaceview.getView().getParent();
                        if (parent_layout != null) {
                            parent_layout.removeAllViews();
                        }
                    }
                }

                Statistics.Instance().onDestroy();

                if (MapTripSpeechRecognizer.Instance() != null) {
                    MapTripSpeechRecognizer.Instance().uninit();
                }

                // The location manager may already be gone at this point; the NullPointerException
                // is ignored.
                try {
                    ApiHelper.Instance().getLocationManager().disableLocationUpdates();
                } catch (NullPointerException e) {
                }

                if (doRestartAfterDestroy) {
                    Log.w("CompanionActivity", "onDestroy doRestartAfterDestroy");
                    Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
                    startActivity(newIntent);
                    super.onDestroy();
                } else {
                    super.onDestroy();
                    // isDestroyed must be set before handlerGLThreadUninitComplete is messaged,
                    // because that handler only kills the process for a destroyed activity. It
                    // also waits until GL is uninitialised and the engine helper is gone.
                    isDestroyed = true;

                    if (handlerGLThreadUninitComplete != null) {
                        handlerGLThreadUninitComplete.sendEmptyMessage(0);
                    }
                }
            }
        }
    }

    /**
     * Maps intent extras to actions. Exit and restart are handled right away. Requests that start
     * guidance (waypoint, itinerary, follow-me, OpenLR, reference route, fuel stop) are only
     * stored, because onMapviewCreated starts them once the map exists. In the else-if chains the
     * first matching extra wins, so waypoint_direct takes precedence over waypoint and itinerary.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("CompanionActivity", "onNewIntent");

        // Every new intent overwrites this flag, so a request without the mti extra clears it.
        intentMTI = intent.hasExtra("mti");

        if (intent.hasExtra("exit_application")) {
            exitApplication();
        } else if (intent.hasExtra("restart_map")) {
            restartMapActivity = true;
            RouteGuidanceManager.Instance().stopRouteGuidance();
            restartActivity();
        } else {
            if (intent.hasExtra("exit_application_direct")) {
                setActiveFragment(FragmentType.MAPFRAGMENT);
            }

            if (intent.hasExtra("show_map_companion")) {
                setActiveFragment(FragmentType.MAPFRAGMENT);
            }

            if (intent.hasExtra("show_traffic_companion")) {
                setActiveFragment(FragmentType.TRAFFICFRAGMENT);
            }

            if (intent.hasExtra("open_quickmenu")) {
                openMenu();
            } else {
                // restart_dispatcher re-enables the start dialogs that had been suppressed. With
                // the dispatcher feature it also opens that dialog now.
                if (intent.hasExtra("restart_dispatcher") && FeatureManager.Instance().hasFeature(Feature.DISPATCHER)) {
                    skipDispatcherActivity = false;
                    openDispatcherDialog();
                }

                if (intent.hasExtra("restart_dispatcher") && FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
                    skipEvacuationActivity = false;
                }

                if (intent.hasExtra("simulation")) {
                    intentSimulation = intent.getBooleanExtra("simulation", false);
                }

                // A new destination cancels any trip to a fuel station and deletes the temporary
                // itinerary before the request is stored.
                if (intent.hasExtra("waypoint_direct")) {
                    NavigationController.Instance().setNavigationToFuelstation(false);
                    intentWaypoint = (Waypoint) intent.getExtras().getParcelable("waypoint_direct");
                    ItineraryHelper.deleteTemporaryItinerary();
                } else if (intent.hasExtra("waypoint")) {
                    NavigationController.Instance().setNavigationToFuelstation(false);
                    intentWaypoint = (Waypoint) intent.getExtras().getParcelable("waypoint");
                    ItineraryHelper.deleteTemporaryItinerary();
                } else if (intent.hasExtra("itinerary")) {
                    NavigationController.Instance().setNavigationToFuelstation(false);
                    intentItinerary = (Itinerary) intent.getExtras().getParcelable("itinerary");
                    ItineraryHelper.deleteTemporaryItinerary();
                } else {
                    if (intent.hasExtra("show_evacuate_route")) {
                        intentShowEvacRoute = true;
                    }

                    if (intent.hasExtra("show_intro")) {
                        intentShowIntro = true;
                    } else if (intent.hasExtra("followme")) {
                        intentFollowMeRoute = intent.getStringExtra("followme");
                        ItineraryHelper.deleteTemporaryItinerary();
                        setActiveFragment(FragmentType.MAPFRAGMENT);
                    } else {
                        if (intent.hasExtra("followme_rec")) {
                            setActiveFragment(FragmentType.MAPFRAGMENT);
                        }

                        if (intent.hasExtra("openlr")) {
                            intentOpenLRRoute = intent.getStringExtra("openlr");
                            ItineraryHelper.deleteTemporaryItinerary();
                            setActiveFragment(FragmentType.MAPFRAGMENT);
                        } else if (intent.hasExtra("refroute")) {
                            intentRefRoute = intent.getStringExtra("refroute");
                            intentRefRouteIgnoreStart = intent.getBooleanExtra("refroute_ignore_start", AppSettingsManager.Instance().isIgnoreStartRefRoute());
                            ItineraryHelper.deleteTemporaryItinerary();
                            setActiveFragment(FragmentType.MAPFRAGMENT);
                        } else if (intent.hasExtra("stop_navigation")) {
                            intentStopNavigation = true;
                        } else if (intent.hasExtra("show_own_position")) {
                            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
                        } else if (intent.hasExtra("followme_pause")) {
                            intentFollowMePause = true;
                        } else if (intent.hasExtra("followme_continue")) {
                            setActiveFragment(FragmentType.MAPFRAGMENT);
                            intentFollowMeContinue = true;
                        } else {
                            // fuelstation
                            if (intent.hasExtra("fuelstop")) {
                                // The fuel station is remembered for detectAndReportFuelStop, and
                                // the navigation is marked as going to a fuel station.
                                // destinationReached checks that mark.
                                final Waypoint wptFuelstop = (Waypoint) intent.getExtras().getParcelable("fuelstop");
                                fuelstopWpt = wptFuelstop;
                                NavigationController.Instance().setNavigationToFuelstation(true);

                                // The price difference and the original price come from user
                                // attributes on the waypoint. A difference of 0 means no fuel
                                // saver dialog appears later.
                                savingPerLiterOnFuelstop = UserAttributeHelper.getDouble(wptFuelstop, "FUELSTATION_PRICE_DIFF");
                                originalPricePerLiter = UserAttributeHelper.getDouble(wptFuelstop, "FUELSTATION_ORIGINAL_PRICE");

                                fuelstationbrand = PoiUtils.getFuelstationBrand(wptFuelstop);

                                // Without active guidance the station simply becomes the
                                // destination. With guidance, the route to the station starts at
                                // the current position, and the route saved only when none exists
                                // yet is what destinationReached resumes.
                                if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
                                    intentWaypoint = wptFuelstop;
                                } else {
                                    // keep the current route so it can be resumed after the fuel stop
                                    if (!ItineraryHelper.isMostRecentRouteBeforeDrivingToFuelstationAvailable()) {
                                        final Itinerary itnCurrent = NavigationController.Instance().getCurrentItineraryWithoutReachedStations();
                                        ItineraryHelper.saveItinerary(itnCurrent, ItineraryHelper.getItineraryDir(), "@@MRROUTE_FS", false);
                                    }
                                    intentItinerary = new Itinerary();
                                    intentItinerary.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
                                    intentItinerary.appendWaypoint(wptFuelstop);
                                }
                            }

                            // map_download passes control to the start activity with the same
                            // extra and finishes this one. doNotKillProcess keeps the process
                            // alive for it.
                            if (intent.hasExtra("map_download")) {
                                AppSettingsManager.Instance().setWantToDoMapUpdate(true);

                                Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
                                newIntent.putExtra("map_download", true);

                                doNotKillProcess = true;

                                finishActivity();

                                startActivity(newIntent);
                            } else {
                                // gpx_recording_started shows the recording button on every page
                                // before the intent is passed on.
                                if (intent.hasExtra("gpx_recording_started")) {
                                    for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                                        viewPagerAdapter.getItem(i).showGpxRecordingButton(true);
                                    }
                                }

                                // All remaining intents are passed to every fragment. An exception
                                // thrown by a fragment is caught and ignored.
                                try {
                                    for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                                        viewPagerAdapter.getItem(i).onNewIntent(intent);
                                    }
                                } catch (Exception e) {
                                }

                                Log.i("CompanionActivity", "onNewIntent end");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation, then runs exitApplication.
     */
    public void showExitApplicationDialog() {
        CommonDialogs.showDoSureExitDialog(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApplication();
            }
        });
    }

	/**
	 * Creates the main-looper handlers and timeout handlers used for the rest of the activity's
	 * life. Each developer test loop enabled in settings posts itself again after every run. The
	 * bad-connection check is started only when connection warnings are enabled.
	 */
	private void initHandler() {

		handlerCompleteInitialized = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("CompanionActivity", "completeInitialized "+glInitialized+"  "+applicationInitialized);
				// Both start-up halves message this handler. The body runs for the message that
				// arrives while both flags are set, and the executed flag stops any later message
				// from repeating it.
				if (glInitialized && applicationInitialized) {
					if (!handlerCompleteInitializedExecuted) {
						// Device id, build flags, init parameters and map info are attached to
						// ACRA crash reports. A failure while collecting them is ignored.
						if (MaptripApplication.isACRAEnabled())
						{
							final ApiHelper api = ApiHelper.Instance();
							try
							{
								ACRA.getErrorReporter().putCustomData("MaptripDeviceId", api.getDeviceId());
								ACRA.getErrorReporter().putCustomData("DEBUG", Boolean.toString(BuildConfig.isDebug()));
								ACRA.getErrorReporter().putCustomData("Rev", BuildConfig.getSVNRevision());
								ACRA.getErrorReporter().putCustomData("Init", api.getInitParameters().toString());
								ACRA.getErrorReporter().putCustomData("MapDataInfo", mapDataInfo);
							}
							catch (final Exception ex) {}
						}
						
						// The first time start-up completes, POIs are hidden once and the setting
						// records that this was done.
						if (!AppSettingsManager.Instance().isHidePoisAfterFirstStart()) {
					        MapviewerHelper.hidePoisAfterFirstStart();
					        AppSettingsManager.Instance().setHidePoisAfterFirstStart(true);
					    }
						
						// A day/night mode saved when entering a tunnel is restored and then
						// cleared.
						if (AppSettingsManager.Instance().getBeforeTunnelDayNightMode() != null) {
							Mapviewer.setDayNightMode(AppSettingsManager.Instance().getBeforeTunnelDayNightMode());
							AppSettingsManager.Instance().setBeforeTunnelDayNightMode(null);
						}
						
						// Without hybrid routing, the engine's init computation site is used and
						// the route update interval is set to 100000000, which replaces any
						// developer value set in onApiInitialized. With hybrid routing, 300000 is
						// set only when the developer interval is null.
						if (!(FeatureManager.Instance().hasFeature(Feature.HYBRID_ROUTING))) {
							Navigation.setAllowedComputationSite(ApiHelper.Instance().getNavigationInit());
							InternalHelper.setRouteUpdateInterval("100000000");
						} else {
							if(AppSettingsManager.Instance().getDevRouteUpdateInterval() == null) {
								InternalHelper.setRouteUpdateInterval("300000");
							}
						}
						
						ApiTest.handleTestIntentAfterApiInit(CompanionActivity.this);
						
						if (AppSettingsManager.Instance().isDevTestBadGps()) {
							Util.simulateBadGpsOnCurrentLocationManager();
						}
						
						if (AppSettingsManager.Instance().isDevTestBadNetwork()) {
							Util.simulateBadNetworkConnection();
						}
						
						Itinerary storedItn = null;
						
						Log.i("CompanionActivity", "completeInitialized execute");
						// Only on a fresh start: request permissions, apply the simulation speed,
						// and restore the itinerary saved on pause, unless another app started
						// this one or evacuation is licensed. A restored itinerary suppresses the
						// dispatcher dialog.
						if (firstStart) {
							if(!hasAllPermissions()) {
								getPermissions();
							}
						    ApiHelper.Instance().getLocationManager().setSimulationSpeed(AppSettingsManager.Instance().getSimulationSpeed());
						    if (!(AppSettingsManager.Instance().isCallingApp()) && !(FeatureManager.Instance().hasFeature(Feature.EVACUATION))) {
						    	storedItn = ItineraryHelper.restoreCurrentItinerary();
						    }
						    
						    if (storedItn!=null) {
						    	skipDispatcherActivity = true;
						    }
						}
						Mapviewer.disableViewingCenterTimeout();
						
						if (!(AppSettingsManager.Instance().isRealityViewSignpostEnabled())) {
							Mapviewer.disableSignPost();
						}
						
						if (!(AppSettingsManager.Instance().isRealityViewEnabled())) {
							Mapviewer.disableRealityView();
						}
						
						ApiHelper.Instance().setMapviewerMaxFrameRate(AppSettingsManager.Instance().getMapviewerNavigationFrameRate());
						
						ResourceManager.Instance().doAfterApiInit();
						
						GpsHelper.Instance().addListener(CompanionActivity.this);
						
						// The tour and the dispatcher dialog exclude each other.
						// openDispatcherDialog returns while the tour dialog exists, and
						// dismissing the tour opens the dispatcher.
						openAppTourDialog();
						
						if (!skipDispatcherActivity) {
							openDispatcherDialog();
							skipDispatcherActivity = true;
						}			
						
						// Sound is forced to the speaker when that setting is on and either this
						// is not one of the two app versions checked or no Bluetooth audio is
						// connected.
						if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled() && (!(appVersion == AppVersion.MAPTRIP || appVersion == AppVersion.MAPTRIP_STORE) || !SoundHelper.isBluetoothAudioConnected(getApplicationContext()))) {
							MaptripMediaPlayer.Instance().enableSoundOutputUnderBluetooth();
							SoundHelper.outputSoundToSpeaker(getApplicationContext());
							CompanionActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
						}
						
						// In those two app versions with Bluetooth audio connected, the speaker
						// setting triggers an A2DP connect and disconnect cycle instead. Without
						// the setting only a warning is shown.
						if (appVersion == AppVersion.MAPTRIP || appVersion == AppVersion.MAPTRIP_STORE) {
							if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
								if (SoundHelper.isBluetoothAudioConnected(getApplicationContext())) {
									/*If Bluetoothsound is not picked up, starting a2dp-connection+disconnection*/
									final BluetoothA2dpConnection42 a2dpConnection = new BluetoothA2dpConnection42();
									a2dpConnection.initializeanddisconnect(getApplicationContext());
								}
							} else {
								if (SoundHelper.isBluetoothAudioConnected(getApplicationContext())) {
									showBluetoothAudioWarning();
								}
							}
						}
						
						handlerCompleteInitializedExecuted = true;
						
						// Swiping between pages is allowed only once start-up is complete.
						setSwipeEventsDisabled(false);

						// The restored itinerary starts as a real, not simulated, navigation.
						if (storedItn != null) {
							Log.i("CompanionActivity", "continue navigation with stored itinerary");
							startNavigation(storedItn, false);
						}
						
						applyMostProbablePath();

						// The speed-limit config value is parsed as an integer count for the speed
						// warner. A non-numeric value leaves the warner's default unchanged.
						if (AppConfigManager.Instance().hasConfig(AppConfig.BOSCHSPEEDLIMIT)) {
							try {
								int cnt = Integer.parseInt(AppConfigManager.Instance().getConfig(AppConfig.BOSCHSPEEDLIMIT));
								SpeedWarner.Instance().setSpeedLimitMapCameraCntLimit(cnt); 
							} catch (Exception e) {
								//ignored
							}
						}
					}
				}
			}
		};
		
		// Messaged from onDestroy and from onApiUninitialized(false). It acts only when GL is
		// uninitialised and the engine helper is gone: it uninits MTI, then either starts a fresh
		// CompanionActivity for restart_map or kills the process, if this activity is destroyed
		// and doNotKillProcess is not set.
		handlerGLThreadUninitComplete = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("CompanionActivity", "handlerGLThreasUninitComplete gl "+glInitialized+" act destroyed "+isDestroyed);
				if (!glInitialized && ApiHelper.Instance() == null) {
					if (MTI.Instance() != null)
						MTI.Instance().uninit();			
					if (restartMapActivity) {
						final Intent newIntent = new Intent(CompanionActivity.this, CompanionActivity.class);
						newIntent.putExtra("start", true);
						finish();
						startActivity(newIntent);
					} else {
						if (isDestroyed && !doNotKillProcess) {
							Log.i("CompanionActivity", "kill Process");
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				}
			}
		};
		
		// Opens a held route comparison only while the activity is active and no map switch or
		// swipe is running. Otherwise the comparison stays stored for the next trigger: onResume,
		// scroll idle or the end of a map switch. It is cleared before the dialog opens, so it is
		// shown once.
		storedRouteComparisonHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (storedRouteComparison != null) {
					Log.d("CompanionActivity", "storedRouteComparisonHandler isActivityActive "+isActivityActive+" isMapSwitchingActive "+isMapSwitchingActive+" viewpageractive "+viewPager.isViewPagerActive());
					if (isActivityActive && !isMapSwitchingActive && !viewPager.isViewPagerActive()) {
						Log.i("CompanionActivity", "storedRouteComparisonHandler execute");
						final RouteComparison rc = storedRouteComparison;
						storedRouteComparison = null;				
						openTrafficRerouteDialog(rc);
					}
				}
			}
		};
		
		if (AppSettingsManager.Instance().isDevTestMapviewer()) {
			// Developer test loop: runs a map viewer test whenever the engine is up, then posts
			// itself again 1000 to 4000 ms later, the first time within 2000 ms.
			testHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doMapviewerTest();
					}
					testHandler.sendEmptyMessageDelayed(0, ((long)(Math.random()*3000)) + 1000);
				}
			};
			testHandler.sendEmptyMessageDelayed(0, (long)(Math.random()*2000));
		}
		
		if (AppSettingsManager.Instance().isDevTestVHP()) {
			// VHP test loop: runs every 10000 to 15000 ms, the first time within 5000 ms.
			vhpTestHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doVHPTest();
					}
					vhpTestHandler.sendEmptyMessageDelayed(0, ((long)(Math.random()*5000)) + 10000);
				}
			};
			vhpTestHandler.sendEmptyMessageDelayed(0, (long)(Math.random()*5000));
		}
		
		if (AppSettingsManager.Instance().isDevTestMapviewerZoom()) {
			// Zoom test loop: a jump test and a screenshot every 20000 ms, starting after 5000 ms.
			testHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doMapviewerJumpTest();
					}
					ApiTest.saveMapviewerScreenShot("test");
					testHandler.sendEmptyMessageDelayed(0, 20000);
				}
			};
			testHandler.sendEmptyMessageDelayed(0, 5000);
		}
		
		if (AppSettingsManager.Instance().isDevTestMapviewerBigCities()) {
			// Big-cities test loop: repeats every 100 ms, starting after 10000 ms.
			testHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doMapviewerBigCitiesTest();
					}
					testHandler.sendEmptyMessageDelayed(0, 100);
				}
			};
			testHandler.sendEmptyMessageDelayed(0, 10000);
		}

		if (AppSettingsManager.Instance().isDevTestBlitzer()) {
			// Blitzer test loop: runs every 2000 ms, starting after 30000 ms.
			blitzerTestHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doBlitzerTest();
					}
					blitzerTestHandler.sendEmptyMessageDelayed(0, 2000);
				}
			};
			blitzerTestHandler.sendEmptyMessageDelayed(0, 30000);
		}
		
		if (AppSettingsManager.Instance().isDevTestOrientationChange()) {
			// Orientation test loop: switches between portrait and landscape every 30000 ms.
			orientationChangeTestHandler = new Handler(Looper.getMainLooper()) {
				private boolean toggle = false;
				@Override
				public void handleMessage(Message msg) {				
					if (toggle) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					toggle = !toggle;

					orientationChangeTestHandler.sendEmptyMessageDelayed(0, 30000);
				}
			};
			orientationChangeTestHandler.sendEmptyMessageDelayed(0, 30000);
		}
		
		if (AppSettingsManager.Instance().isDevMemoryLogging()) {
			// Memory logging: writes one MemoryLogger entry every 1000 ms.
			memoryLogHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					MemoryLogger.Instance().log();
					memoryLogHandler.sendEmptyMessageDelayed(0, 1000);
				}
			};
			memoryLogHandler.sendEmptyMessageDelayed(0, 1000);
		}
		
		if (AppSettingsManager.Instance().isDevDumpNativeHeapEnabled()) {
			// Dumps the native heap to a native_ file named with the current time, in user/logs
			// under the root, every 300000 ms, starting after 10000 ms.
			dumpNativeHeapHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					String timeString = DateFormat.format("yyyy-MM-dd_kk_mm_ss",
							new Date()).toString();
					String userDataPath = SystemManager.searchMaptripRootDir() + "/"
							+ SystemManager.getMaptripDir() + "/user/logs/";
					String filename = userDataPath + "native_" + timeString + ".txt";
					
					File f = new File(filename);
					f.getParentFile().mkdirs();
					
					OutputStream out = null;
					try {
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						out = new BufferedOutputStream(fos);
						SystemManager.Instance().debugNativeHeap(fos.getFD());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null)
							try {
								out.close();
							} catch (Exception e) {}
					}
					
					dumpNativeHeapHandler.sendEmptyMessageDelayed(0, 300000);
				}
			};
			dumpNativeHeapHandler.sendEmptyMessageDelayed(0, 10000);
		}
		
		// Retries starting the live services until initLiveServices reports that it ran.
		reInitLiveServiceHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				boolean executed = LiveServiceHelpers.initLiveServices(getResources().getString(R.string.server_liveservices));
				if (!executed) {
					reInitLiveServiceHandler.start(REINIT_LIVESERVICE_TIMEOUT);
				}
			}
		});
		
		// Fires when no camera speed limit arrived within TIMEOUT_RESET_CAMERA_SPEEDLIMIT and sets
		// the warner's camera limit to -1.
		resetBoschSpeedLimitHandler = new TimeoutHandler(new TimeoutHandlerListener() {

			@Override
			public void timeout() {
				SpeedWarner.Instance().setCameraSpeedlimit(-1.0);
			}
			
		});
		
		// Hides the destination arrow once the timeout set in destinationReached expires.
		hideDestinationArrowHandler = new TimeoutHandler(new TimeoutHandlerListener() {

			@Override
			public void timeout() {
				MapviewerHelper.hideDestinationArrow();
			}
			
		});
		
		// Checks the HTTP statistics every 20000; with no new connections it just waits. A quality
		// of 0 shows no network; a quality between -1 and 0.8 (exclusive) or an average read delay
		// above 1000 shows bad network. Either warning resets the statistics. For example, 0.5
		// warns, 0.9 with delay 1200 warns, 0.9 with delay 300 does not, and -1 alone never warns.
		badConnectionHandler = new TimeoutHandler("BadConnectionTimeout", new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				double quality = HttpStatisticsManager.getConnectionQuality();
				double avgDelay = HttpStatisticsManager.getConnectionAvgReadDelay();
				
				if (HttpStatisticsManager.getConnectionCnt() == httpStatisticsConnectionCnt) {
					// no new connections since the last check
					badConnectionHandler.start(20000);
				} else {
					if (quality == 0) {
						Toast.makeText(CompanionActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
						HttpStatisticsManager.resetConnectionLists();
					} else if ((quality > -1 && quality < 0.8) || avgDelay > 1000) {
						Toast.makeText(CompanionActivity.this, R.string.bad_network, Toast.LENGTH_LONG).show();
						HttpStatisticsManager.resetConnectionLists();
					}
					httpStatisticsConnectionCnt = HttpStatisticsManager.getConnectionCnt();
					badConnectionHandler.start(20000);
				}
			}
		});
		
		if (AppSettingsManager.Instance().doConnectionWarnings()) {
			badConnectionHandler.start(10000);
		}
	}

  /**
   * When the socket handler reports an OpenLR file URL, the file is downloaded into the itinerary
   * folder under a .olr name with a timestamp. Success or failure is reported back over the
   * socket, and on success a dialog offers to start the route as a simulation.
   */
  private void initWebSockets() {
    WebSocketDataHandler.Instance().init(getApplicationContext(), new WebSocketDataHandlerListener() {
      @Override
      public void newOLRAvailable(final String http) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        final String olrName = ItineraryHelper.getItineraryDir() + "/" + String.format("%s.olr", sdf.format(cal.getTime())); //$NON-NLS-1$
        // a user without saved routes has no route folder yet
        new File(ItineraryHelper.getItineraryDir()).mkdirs();

        DownloadTask dlTask = new DownloadTask(new DownloadListener() {
          @Override
          public void downloadStarted() {}

          @Override
          public void downloadProgress(final long currentBytes, final long maxBytes) {}

          @Override
          public void downloadFinished(final String httpResponse, final Object data) {
            WebSocketDataHandler.Instance().sendOLRInfo(true);
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
            builder.setMessage(R.string.map_ws_received);
            builder.setNeutralButton(R.string.map_ws_start, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                startOpenLR(olrName, true);
              }
            });
            builder.show();
          }

          @Override
          public void downloadError(final int errorCode, final Object data) {
            WebSocketDataHandler.Instance().sendOLRInfo(false);
          }
        });
        Log.i("WebSocket", "download OLR " + http);
        dlTask.startDownload(null, http, olrName);
      }
    });
  }

  @Override
  protected void onStop() {
    Log.i("CompanionActivity", "onStop"); //$NON-NLS-1$
    Statistics.Instance().onStop();
    super.onStop();
  }

  /**
   * Saves the current itinerary once the engine is fully up, so the next fresh start can restore
   * it. Then it pauses the engine and releases the car-connection surface.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Log.i("CompanionActivity", "onPause"); //$NON-NLS-1$

    isActivityActive = false;
    if(applicationInitialized) {
      ItineraryHelper.saveCurrentItinerary();
    }

    if(ApiHelper.Instance() != null) {
      ApiHelper.Instance().onPause();
    }
    MySpinHelper.Instance().unregisterSurfaceView();

    // Disable location updates if they
    // don't run in background
    if(ApiHelper.Instance() != null &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
        !MTI.isEnabled() &&
        !AppSettingsManager.Instance().isGpsInBackgroundEnabled() && ApiHelper.Instance().getLocationManager() != null) {
      ApiHelper.Instance().getLocationManager().disableLocationUpdates();
    }
  }

  //---------------------------------------------------------------------------
  // ANRListener
  //---------------------------------------------------------------------------
  @Override
  public void onAppNotResponding(final ANRWatchDog.ANRError error) {
    // A detected hang is reported to ACRA without ending the app. With the DUMPANR config a native
    // crash dump is also written.
    if(AppConfigManager.Instance().hasConfig(AppConfig.DUMPANR)) {
      ApiHelper.writeManualCrashDump();
    }
    if(MaptripApplication.isACRAEnabled()) {
      ACRA.getErrorReporter().handleSilentException(error);
    }
  }

  /**
   * TRIM_MEMORY_UI_HIDDEN means the app's UI went to the background. The ongoing notification then
   * shows the next destination and power saving starts. Nothing here runs without the engine
   * helper.
   */
  @Override
  public void onTrimMemory(final int level) {
    if(ApiHelper.Instance() != null) {
      Log.w("CompanionActivity", "onTrimMemory " + level); //$NON-NLS-1$ //$NON-NLS-2$

      if(level == TRIM_MEMORY_UI_HIDDEN) {
        showNotification(true, nextDestination);
        doPowerSave();
      }
      if(level == TRIM_MEMORY_RUNNING_LOW ||
          level == TRIM_MEMORY_RUNNING_CRITICAL ||
          level == TRIM_MEMORY_COMPLETE) {
        if(MaptripApplication.isACRAEnabled()) {
        }
      }
      super.onTrimMemory(level);
    }
  }

  /**
   * Releases what the background does not need: voice output is muted until onResume, queued POI
   * sources are dropped, the watchdog stops and the broadcast receiver is unregistered. onResume
   * creates a new watchdog and registers the receiver again.
   */
  @Override
  public void doPowerSave() {
    super.doPowerSave();
    Log.i("CompanionActivity", "doPowerSave"); //$NON-NLS-1$
    if(ApiHelper.isInitialized()) {
      // do not give voice instructions
      setTemporaryMute(true);

      // drop offboard POI sources
      offboardPoiSources.clear();

      // stop watchdog
      if(anrWatchDog != null) {
        anrWatchDog.abort();
        anrWatchDog.interrupt();
        anrWatchDog = null;
      }

      if(broadcastReceiver != null && broadcastReceiver.isRegistered) {
        this.unregisterReceiver(broadcastReceiver);
        broadcastReceiver.isRegistered = false;
      }
    }
  }

  //---------------------------------------------------------------------------
  // MAPTRIP API LISTENERS
  //---------------------------------------------------------------------------
  @Override
  public void onApiInitialized() {
    // Engine-ready callback. While applicationInitialized is false it configures the engine from
    // settings, then finishes on the UI thread: it validates the API, schedules the searches,
    // loads sounds, starts the live services, sets applicationInitialized and messages
    // handlerCompleteInitialized.
    Log.i("CompanionActivity", "onApiInitialized "); //$NON-NLS-1$ //$NON-NLS-2$

    if(BuildConfig.isDebug()) {
      PoiSourceHelper.log();
    }
    PoiSourceHelper.init();

    if(!applicationInitialized) {
      // read username
      String username = AppSettingsManager.Instance().getDevUsername().trim();
      // The shape name comes from the developer username, then the DEVUSERNAME config, then the
      // device id. It is URL-encoded, so for example "a b" becomes "a+b".
      if(username.length() == 0) {
        username = AppConfigManager.Instance().getConfig(AppConfig.DEVUSERNAME);
        if(username == null) {
          username = ""; //$NON-NLS-1$
        }
      }
      if(username.length() == 0) {
        username = ApiHelper.Instance().getDeviceId();
      }
      username = URLEncoder.encode(username);

      // read route diff check seconds
      String routeDiffSeconds = null;
      // An empty developer route-diff value counts as unset and is not applied.
      if(AppSettingsManager.Instance().isDevOptionsEnabled()) {
        routeDiffSeconds = AppSettingsManager.Instance().getDevRouteDiffSeconds();
        if(routeDiffSeconds.length() == 0) {
          routeDiffSeconds = null;
        }
      }

      if(AppSettingsManager.Instance().isDevTestFakeJam()) {
        InternalHelper.enableFakeJamAlternating();
      }

      // activate change
      if(username.length() > 0) {
        // The encoded name is applied only when it is non-empty; the device id fallback makes that
        // the usual case.
        InternalHelper.setShapeName(username);
      }
      if(routeDiffSeconds != null) {
        InternalHelper.setRouteDiffSeconds(routeDiffSeconds);
      }

      FollowMeController.Instance().onApiInit();
      
      NavigationController.Instance().onApiInit();
      
      FeatureManager.Instance().initLicensedFeatures();

      mapDataInfo = ApiAppHelper.getMapInfo();

      MTI.createMTI(getApplicationContext(), AppSettingsManager.Instance().isMTIEnabled());
      // set statistics variables for map data and map release
      if(AppSettingsManager.Instance().isMapModeOnboard()) {
        // The statistics get the map country group and map release. When maps are not onboard,
        // both are OFFBOARD.
        Statistics.Instance().setCustomVarVisitor(2, "MapData", Api.getSystemAttribute(SystemAttribute.MAP_COUNTRY_GROUP));
        Statistics.Instance().setCustomVarVisitor(2, "MapRelease", Api.getSystemAttribute(SystemAttribute.MAP_RELEASE));
      }
      else {
        Statistics.Instance().setCustomVarVisitor(2, "MapData", "OFFBOARD");
        Statistics.Instance().setCustomVarVisitor(2, "MapRelease", "OFFBOARD");
      }
      // A non-empty developer interval is applied here. handlerCompleteInitialized runs later and,
      // without hybrid routing, replaces it with its fixed value.
      if(!AppSettingsManager.Instance().getDevRouteUpdateInterval().isEmpty()) {
        InternalHelper.setRouteUpdateInterval(AppSettingsManager.Instance().getDevRouteUpdateInterval());
      }

      Sound.setAdviceUnit(AppSettingsManager.Instance().isUnitSystemMeters() ? AdviceUnits.METERS : AdviceUnits.MILES);

      // set active language
      LanguageHelper.setActiveLanguage();
      // The default car icon position depends on the current screen orientation; onMapviewCreated
      // sets it again.
      MapviewerHelper.setCarIconDefaultPosition(getApplicationContext(), SystemManager.Instance().getOrientation());

      if(FeatureManager.Instance().hasFeature(Feature.TRUCK)) {
        TruckProfileMgr.Instance().setTruckAttributes(VehicleProfile.getActiveProfile());
      }

      // The computation site from the routing-mode setting applies here. Without hybrid routing,
      // handlerCompleteInitialized later replaces it with the engine's init site.
      Navigation.setAllowedComputationSite(AppSettingsManager.Instance().getRoutingMode());

      ApiHelper.queueApiCall(new Runnable() {
        @Override
        public void run() {
          Mapviewer.setColorProfile(AppSettingsManager.Instance().getMapColorProfile());
        }
      });


      // set route update in traffic only mode
      if(AppSettingsManager.Instance().hasOnlyTrafficEvents()) {
        Traffic.setHandlingMode(TrafficMode.MANUAL_REROUTING);
      }

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // close dialog - if any
          if(apiReinitDialog != null) {
            // Dismissing can throw once the window is gone; the field is cleared only when dismiss
            // succeeds.
            try {
              apiReinitDialog.dismiss();
              apiReinitDialog = null;
            } catch(Exception ignored) {}
          }

          checkInternetConnectionAvailableOnOffboard();

          // do some more stuff now - this line validates the API again
          if(Util.checkApiValid(CompanionActivity.this)) {

            checkUploadBreakpadFiles();

            // delayed setup of horizon, route data and POI searches
            Handler handler = new Handler();
            // 300 ms later, the traffic route data is enabled only if a traffic POI source exists.
            // The periodic fuel and prepark searches then start, each with an immediate first
            // search.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                HorizontHelper.disableNonEHorizonAppTypes();
                
                RouteDataManager.Instance().setEnabled(
                    PoiSourceHelper.isAvailable(PoiSourceContentType.TRAFFIC));

                if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_ALWAYS_ROUTE)) {
                  FuelStationSearchManager.Instance().setSearchOnlyAlongRoute(true);
                }
                FuelStationSearchManager.Instance().startSearchingPeriodically();
                FuelStationSearchManager.Instance().searchNow();
                PreparkSearchManager.Instance().startSearchingPeriodically();
                PreparkSearchManager.Instance().searchNow();
              }
            }, 300);

            // speed camera warning sounds
            BlitzerWarner.Instance().setAcousticSignal(getResources().openRawResourceFd(R.raw.alert3once));
            // Each warning level gets its own raw sound resource.
            BlitzerWarner.Instance().setSoundForLevel2(getResources().openRawResourceFd(R.raw.alert_6m_2x));
            BlitzerWarner.Instance().setSoundForLevel3(getResources().openRawResourceFd(R.raw.alert_5m_3x));

            // sound queue setup
            MaptripMediaQueue.Instance().setSoundPath(ApiHelper.Instance().getSoundPath());

            // The first live-service attempt happens here. A failure is retried through
            // reInitLiveServiceHandler from liveServicesReady.
            LiveServiceHelpers.initLiveServices(getResources().getString(R.string.server_liveservices));
            // Set before handlerCompleteInitialized is messaged, because that handler checks this
            // flag.
            applicationInitialized = true;

            // start again logging
            if(LicenseManager.Instance().isStartLoggingEnabled()) {
              // A failure in the licence log request is ignored.
              try {
                LicenseManager.Instance().doLog();
              } catch(Exception ignored) {}
            }
            Log.i("CompanionActivity", "apiInitialized"); //$NON-NLS-1$

            handlerCompleteInitialized.sendEmptyMessage(0);

            // no disclaimer if disabled in settings or config
            if(!AppSettingsManager.Instance().showDisclaimer() ||
               AppConfigManager.Instance().hasConfig(AppConfig.NODISCLAIMER)) {
              disclaimer_shown = true;
            }

            // The disclaimer counter increases on every init, while the advice itself appears at
            // most once per process.
            AppSettingsManager.Instance().increaseDisclaimerCounter();
            if(!disclaimer_shown) {
              ResourceManager.Instance().showNavigationAdvice(CompanionActivity.this);
              disclaimer_shown = true;
            }
          }
        }
      });

      // UGC data is validated with the POI source added. onMapviewCreated repeats the check
      // without adding the POIs again.
      applyUgcDataIfLoggedIn(true);
    }
  }

  /** 
   * Validates the stored user generated content login and applies or clears the UGC data.
   * @param doAddPoiSource whether the UGC POIs are loaded
   */
  private void applyUgcDataIfLoggedIn(final boolean doAddPoiSource) {
    // Both outcomes end in applyUgcData. Only a connection error keeps the stored login, so a user
    // without network keeps their content until the next check.
    final UgcLogin userGeneratedContentLogin = new UgcLogin(getString(R.string.server_ugc));
    userGeneratedContentLogin.doValidateAndStoreLoginData(new UgcLogin.ILogInResult() {

      @Override
      public void logInSuccessfull() {
        applyUgcData(doAddPoiSource, userGeneratedContentLogin);
      }

      @Override
      public void logInError(final UgcLogin.LoginResult result, final String errorResponse) {
        if (result != UgcLogin.LoginResult.CONECTION_ERROR) {
          userGeneratedContentLogin.doLogOut();
        }
        applyUgcData(doAddPoiSource, userGeneratedContentLogin);
      }
    });
  }

  /**
   * With stored login data and a valid licence, the UGC POIs are loaded if asked for, and the
   * banner and car icon are refreshed on the UI thread. Otherwise the local UGC data is deleted
   * and the user logged out.
   */
  private void applyUgcData(final boolean doAddPoiSource, final UgcLogin userGeneratedContentLogin) {
    final UgcData data = new UgcData(userGeneratedContentLogin, ApiHelper.getUserDataPath());
    if(userGeneratedContentLogin.isLoginDataStored() && userGeneratedContentLogin.isLicenceValid()) {
      if (doAddPoiSource) {
        data.loadUGCPois();
      }
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setBanner();
          data.loadCarIcon();
        }
      });
    } else {
      data.clearUgcData();
      userGeneratedContentLogin.doLogOut();
    }
  }

  @Override
  public void onApiInitError(final ApiError err, final String description) {
    // Init errors are fatal: the non-cancelable dialog's OK runs exitApplication and then
    // System.exit(0).
    Log.e("CompanionActivity", "onApiInitError " + err); //$NON-NLS-1$ //$NON-NLS-2$
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Statistics.Instance().trackEvent("error", "api", err.toString() + " "+description, 0);
        AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this)
            .setMessage("Init Error: " + err.toString())
            .setTitle("API")
            .setCancelable(false)
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                exitApplication();
                System.exit(0);
              }
            });
        try {
          alert.show();
        }
        catch(Exception ignored) {}
      }
    });
  }

  @Override
  public void onApiUninitialized(final boolean doReinit) {
    // Clearing both flags makes the next onApiInitialized and onMapviewCreated redo the full
    // start-up. doReinit true means a new licence is expected: a waiting dialog appears, and
    // onApiInitialized dismisses it. False means final shutdown, and handlerGLThreadUninitComplete
    // is messaged.
    Log.i("CompanionActivity", "onApiUninitialized " + doReinit); //$NON-NLS-1$ //$NON-NLS-2$

    // trigger new init when api is valid again
    applicationInitialized = false;
    glInitialized = false;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(doReinit) {
          // inform user that a new licence is awaited
          if(AppSettingsManager.Instance().showLicenseChangedInfo()) {
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
            builder.setTitle(R.string.license_title);
            builder.setMessage(R.string.waiting_for_new_licence);
            builder.setCancelable(false);
            try {
              apiReinitDialog = AlertDialogBuilderFactory.createDialog(builder);
              apiReinitDialog.show();
            } catch(Exception exc) {
              exc.printStackTrace();
            }
          }
        }
        else {
          Log.i("CompanionActivity", "maptripApiGLThreadUninitialized"); //$NON-NLS-1$
          if(handlerGLThreadUninitComplete != null) {
            handlerGLThreadUninitComplete.sendEmptyMessage(0);
          }
        }
      }
    });
  }

  @Override
  public void onApiLicenseError(final ApiError error) {
    // The engine is uninitialised first. The error dialog then runs on the UI thread and offers an
    // online licence request or exit.
    Log.e("CompanionActivity", "onApiLicenseError " + error + " lic error " + Licence.getLastError()); //$NON-NLS-1$
    Statistics.Instance().trackEvent("error", "license", error.toString() + " "+Licence.getLastError(), 0);

    if(ApiHelper.Instance() != null) {
      ApiHelper.Instance().uninitialize();
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showApiLicenseError();
      }
    });
  }


  /**
   * Shows an info that the license has changed.
   */
  @Override
  public void onApiLicenseChanged() {
    Log.w("CompanionActivity", "onApiLicenseChanged"); //$NON-NLS-1$ //$NON-NLS-2$

    // Shown only after a successful online request from the error dialog, or with developer
    // options on. The one-shot flag is consumed here.
    if (showLicenseChangedNextTime || AppSettingsManager.Instance().isDevOptionsEnabled()) {
      showLicenseChangedNextTime = false;

      if(AppSettingsManager.Instance().showLicenseChangedInfo()) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
            builder.setTitle(R.string.license_title);
            builder.setMessage(R.string.license_changed);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.ok, null);
            try {
              builder.show();
            } catch(Exception ignored) {}
          }
        });
      }
    }
  }


  //---------------------------------------------------------------------------
  // LICENSE ERRORS
  //---------------------------------------------------------------------------

  /**
   * Shows the License Error Message Dialog
   */
  public void showApiLicenseError() {
    // With in-app billing the error is thrown as a RuntimeException instead of being shown.
    // Otherwise the message adds the licence error code and the device id.
    if (AppSettingsManager.Instance().isInAppBilling()) {
      throw new RuntimeException("api license error " + Licence.getLastError());
    }
    
    String msg = getString(R.string.license_not_valid_message);
    msg = msg + "\n\nErrorcode: " + Licence.getLastError() + "\nDeviceId: " + ApiHelper.getDeviceId(getApplicationContext());

    AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this).setMessage(msg).setTitle(R.string.license_title)
        .setCancelable(false).setPositiveButton(R.string.license_connect_server, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface di, final int which) {
            // request the licence online
            ApiError error = ApiError.GENERAL_ERROR;
            final Task<Void> tsk = Licence.requireLicenceOnline();
            if(tsk != null) {
              error = tsk.getReturnValue();
            }
            if(error == ApiError.OK) {
              showLicenseChangedNextTime = true;
            }
          }
        }).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            exitApplication();
          }
        });
    try {
      builder.show();
    } catch(Exception ignored) {}
  }

  /**
   * Shows the message when connection to license server failed
   */
  public void showLicenseServerConnectError() {
    // Safe to call from any caller thread: the dialog is posted through runOnUiThread, and its OK
    // exits the app.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder2 = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this).setMessage(R.string.license_connect_server_fail)
            .setTitle(R.string.license_title).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface di2, final int which2) {
                exitApplication();
              }
            });
        try {
          builder2.show();
        } catch(Exception ignored) {}
      }
    });
  }

	/**
	 * Takes any Context, so the warning can be shown without an instance. A dialog that cannot be
	 * shown is silently skipped.
	 */
	public static void showBluetoothAudioWarningStatic(Context context) {
        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(context);
        builder.setMessage(R.string.bluetooth_audio_warning)
               .setTitle (R.string.bluetooth_title)
               .setCancelable(false)
               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    	// nothing
                    }
               });
        try {
        	builder.show();
		} catch (Exception e) {
		}
	}

	public void showBluetoothAudioWarning() {
		showBluetoothAudioWarningStatic(this);
	}

	/**
	 * Optionally explains the audio change. Its checkbox writes the don't-show-again setting on
	 * each toggle. Afterwards media player, sound queue and TTS are always forced back onto the
	 * speaker, whether or not the dialog appeared.
	 */
	@Override
	public void onBluetoothConfigurationChanged(Context ctx) {
		final CompanionActivity activity = this;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (AppSettingsManager.Instance().isShowBluetoothConfigurationChangedAdvice()) {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(activity);
					builder.setTitle(R.string.bluetooth_title).setCancelable(false).setNeutralButton(R.string.ok, null);
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View view = inflater.inflate(R.layout.alert_dialog_checkbox, null);
		            
		            TextView tv = (TextView) view.findViewById(R.id.message);
					tv.setText(R.string.bluetooth_audio_changed);
					
					CheckBox cb = (CheckBox) view.findViewById(R.id.dont_show_next_time_checkbox);
					cb.setChecked(false);
					cb.setText(R.string.not_again);
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									   @Override
									   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										   if (isChecked)
											   AppSettingsManager.Instance().setShowBluetoothConfigurationChangedAdvice(false);
										   else
											   AppSettingsManager.Instance().setShowBluetoothConfigurationChangedAdvice(true);
									   }
								   });
					
					builder.setView(view);
					Dialog dlg = AlertDialogBuilderFactory.createDialog(builder);
					tv.setTag(dlg);
					cb.setTag(dlg);
					try {
						dlg.show();
					} catch (Exception e) {
					}
				}
				
				MaptripMediaPlayer.Instance().enableSoundOutputUnderBluetooth();
				MaptripMediaQueue.Instance().reinit();
				SoundHelper.outputSoundToSpeaker(activity);
				MaptripTTSManager.Instance().reinitTTS(activity);
				CompanionActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
		});
	}
	
	/**
	 * Tells the user the audio route was not changed. The speaker is forced only when the
	 * always-to-speaker setting is on.
	 */
	@Override
	public void onBluetoothConfigurationNeedsChange(Context ctx) {
		final CompanionActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(activity);
		        builder.setMessage(R.string.bluetooth_audio_notchanged)
		               .setTitle (R.string.bluetooth_title)
		               .setCancelable(false)
		               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		               {
		                    public void onClick(DialogInterface dialog, int id)
		                    {
		                    	// nothing
		                    }
		               });
		        try {
		        	builder.show();
				} catch (Exception e) {
				}
				
				if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
					MaptripMediaPlayer.Instance().enableSoundOutputUnderBluetooth();
					SoundHelper.outputSoundToSpeaker(activity);
					CompanionActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				}
			}
		});
	}
	
	/**
	 * Most probable path needs the HORIZONT feature and no NOMPP config, and then at least one
	 * consumer: the traffic horizon view, the horizon menu, or horizon warnings. Applied at the
	 * start and when the horizon warnings are switched in the settings.
	 */
	static void applyMostProbablePath() {
		// For example, with HORIZONT licensed and no NOMPP, but no horizon view, no horizon menu
		// and warnings off, the most probable path ends up disabled.
		boolean enableMPP = FeatureManager.Instance().hasFeature(Feature.HORIZONT) && !AppConfigManager.Instance().hasConfig(AppConfig.NOMPP);
		
		if (enableMPP) {
			enableMPP = FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC_HORIZON_VIEW) ||
					FeatureManager.Instance().hasFeature(Feature.HORIZONT_MENU) ||
					AppSettingsManager.Instance().isHorizontWarningEnabled();
		}
		
		Log.w("CompanionActivity", "use MPP "+enableMPP);
		Navigation.setUseMostProbablePath(enableMPP, true);
	}

	@Override
	public void onMapviewCreated() {

		// Prevent calls before the API was created
		if (ApiHelper.Instance() == null) {
			// Also reached when the engine re-creates its map view, so listeners and flags are set
			// up again each time.
			return;
		}

		// The MTI flag is read and cleared before the runnable is posted, so it reflects the
		// intent that led here.
		final boolean sendByMTI = intentMTI;
		intentMTI = false; 

		Log.i("CompanionActivity", "onMapviewCreated");

		// Evtl. wenn MV komplett neu instanziiert wurde, dann alle Listener neu
		// setzen
		if (ApiHelper.Instance().shouldReInitApiListeners()) {
			reinitApiListeners = true;
		}

		// Registers the engine listeners only when reinitApiListeners is set, so a map view
		// re-creation without a reinit request does not add them twice.
		setMaptripApiListeners();

		// Set before messaging, so handlerCompleteInitialized fires now if applicationInitialized
		// is already true.
		glInitialized = true;

		// Inform waiting threads
		handlerCompleteInitialized.sendEmptyMessage(0);

		// Inform app
		if (handlerCallingApp != null) {
			handlerCallingApp.sendEmptyMessage(0);
		}

		// Set default car icon position
		MapviewerHelper.setCarIconDefaultPosition(getApplicationContext(), SystemManager.Instance().getOrientation());

		// MV enable Day/Night Mode (while a car is connected, the car's)
		Mapviewer.setDayNightMode(MySpinHelper.Instance().isConnected() && carDayNightMode != null
				? carDayNightMode : AppSettingsManager.Instance().getMapviewerDayNightMode());

		// A new map view ends power saving.
		disablePowerSave();

		// handle the actions requested by the starting intent
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// the connected car's position, also one heard before the engine was up
				if (MySpinHelper.Instance().isConnected() && carLocation != null)
					mCarDataListener.onLocationUpdate(carLocation);
				// Camera categories are refreshed before any queued route starts.
				BlitzerWarner.Instance().updateCategories();
				boolean showEvacDialog = false;

				// A single waypoint starts at once. Itinerary, follow-me, OpenLR and
				// reference-route requests wait 1000 ms and check their field again, so a request
				// cleared in the meantime does not start.
				if (intentWaypoint != null) {
					startNavigation(intentWaypoint, intentSimulation);
					intentWaypoint = null;
					intentSimulation = false;
				}

				if (intentItinerary != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentItinerary != null) {
								startNavigation(intentItinerary, intentSimulation);
								intentItinerary = null;
								intentSimulation = false;
							}
						}
					}, 1000);
				}

				if (intentFollowMeRoute != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentFollowMeRoute != null) {
								startFollowMe(intentFollowMeRoute, intentSimulation);
								intentFollowMeRoute = null;
							}
						}
					}, 1000);
				}

				if (intentShowEvacRoute) {
					openEvacuateRouteDialogAndStartEvacuation();
					intentShowEvacRoute = false;
				}

				if (intentOpenLRRoute != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentOpenLRRoute != null) {
								startOpenLR(intentOpenLRRoute, intentSimulation);
								intentOpenLRRoute = null;
							}
						}
					}, 1000);
				}

				if (intentRefRoute != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentRefRoute != null) {
								startRefRoute(intentRefRoute, intentSimulation, intentRefRouteIgnoreStart, 
										AppSettingsManager.Instance().isShowRefRouteAdvice() && !sendByMTI);
								intentRefRoute = null;
							}
						}
					}, 1000);
				}

				// Continuing a paused follow-me route shows an error dialog if the controller does
				// not return OK.
				if (intentFollowMeContinue) {
					ApiError err = FollowMeController.Instance().continueFollowMeRoute();
					if (err != ApiError.OK) {
						CommonDialogs.showFollowStartedErrorDialog(CompanionActivity.this);
					}
					intentFollowMeContinue = false;
				}

				if (intentFollowMePause) {
					FollowMeController.Instance().pauseFollowMeRoute();
					intentFollowMePause = false;
				}

				// stop_navigation ends guidance and deletes the temporary itinerary once the map
				// exists.
				if (intentStopNavigation) {
					RouteGuidanceManager.Instance().stopRouteGuidance();
					ItineraryHelper.deleteTemporaryItinerary();
					intentStopNavigation = false;
				}
				// the start dialog is shown only once
				if (Licence.checkLicence() != ApiError.OK) {
					skipEvacuationActivity = true;

				}
				if (!skipEvacuationActivity) {
					openEvacuationDialog();
					showEvacDialog = true;
					skipEvacuationActivity = true;
				}

				// When the evacuation dialog opens, the loader stays 1000 ms longer; otherwise it
				// is removed at once.
				if (showEvacDialog) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMapLoaderDialog(false);
						}
					}, 1000);
				} else {
					showMapLoaderDialog(false);
				}
			}
		});

		// The UGC login is checked again without adding the POI source a second time.
		applyUgcDataIfLoggedIn(false);
	}

	@Override
	public void onApiNativeException(final ApiException exc) {
		// A native crash ends this activity. With ACRA on, recent actions and device details are
		// attached and the exception reported; then the crash screen opens without a history
		// entry.
		Log.i("CompanionActivity", "onApiNativeException");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (MaptripApplication.isACRAEnabled()) {
					try {
                        Logging.disableFileLogging();

                        List<String> lastActions = Statistics.Instance().getLastActionList();
						String actions = "";
						// Each action is followed by ", " and a newline, so [a, b] becomes "a,
						// \nb, \n".
						for (String s : lastActions) {
							actions += (s + ", \n");
						}
						ACRA.getErrorReporter().putCustomData("LastActions", actions);
						if (ApiHelper.Instance() != null) {
							ACRA.getErrorReporter().putCustomData("MaptripDeviceId", ApiHelper.Instance().getDeviceId());
						}
						if (!AppSettingsManager.Instance().isHasNavigated()) {
							ACRA.getErrorReporter().putCustomData("HasNotNavigated", "true");
						}
						ACRA.getErrorReporter().handleException(exc);
						showNotification(false, null);
					} catch (Exception e) {
					}
				}
				finish();

				Intent i = new Intent(CompanionActivity.this, CrashHandlerActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
			}
		});
	}

	@Override
	public void onMapTouchEvent(MotionEvent event) {
		// Nothing interesting
	}

	@Override
	public void onMapLongPressEvent(float x, float y) {
		// Nothing interesting
	}

	@Override
	public void onMapSingleTapEvent(float x, float y) {
		// Nothing interesting
	}

	/**
	 * Checks the trial against the GPS fix's time. An expired trial without a full licence shows a
	 * dialog whose dismissal restarts via the start activity. Otherwise an expired test-period
	 * licence sends the user to the product screen.
	 */
	private void checkLicenseWithCurrentGps(Location loc) {
		Time gpsTime = new Time();
		gpsTime.set(loc.getTime());
		if (LicenseManager.Instance().getTestPeriodRemainingDays(gpsTime) < 0 && !LicenseManager.Instance().isFullLicense()) {
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setMessage(R.string.license_trial_period_end).setTitle(R.string.license_trial_period)
			.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nothing
				}
			});
			Dialog dialog = AlertDialogBuilderFactory.createDialog(builder);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					Intent intent = new Intent(CompanionActivity.this, MaptripApplication.getStartActivity());
					doNotKillProcess = true;
					finishActivity();
					startActivity(intent);
				}
			});
			try {
				dialog.show();
			} catch (Exception e) {
			}
		} else if (LicenseManagerTestPeriod.Instance() != null
						&& LicenseManagerTestPeriod.Instance().getTestPeriodRemainingDays(gpsTime) < 0) {
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setMessage(R.string.license_trial_period_end_login).setTitle(R.string.license_trial_period)
							.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(CompanionActivity.this, ProductsActivity.class);
									finishActivity();
									startActivity(intent);
								}
							});

			Dialog dialog = AlertDialogBuilderFactory.createDialog(builder);

			try {
				dialog.show();
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Back (on release) opens, in order of precedence, the evacuation dialog, the dispatcher
	 * dialog, the main menu or the exit confirmation, unless it is redirected to the calling
	 * application. Other keys go to the fragments first; the first fragment that consumes the key
	 * ends dispatch with true.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean retValue = true;
			
		Log.i("CompanionActivity", "dispatchKeyEvent code "+e.getKeyCode()+" event "+e.getAction());
			 
		int keycode = e.getKeyCode();
		
		// The minimize key sends the whole task to the background without finishing anything.
		if (keycode == KeyHandling.keycode_minimize && e.getAction() == KeyEvent.ACTION_UP) {
			moveTaskToBack(true);
			
		} else if (keycode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {// Back
			Log.i("CompanionActivity", "Back Button pressed");
			// hand the back key to the calling application only if configured and an intent is available
			if ((!AppSettingsManager.Instance().isOverrideAppExitAndBackKey() && !MTIHandlerCustomFunction.isCallAppOnExit())
					|| MTIHandlerCustomFunction.getUserApplicationIntent() == null) {
				Log.i("CompanionActivity", "Back Button pressed "+FeatureManager.Instance().hasFeature(Feature.DISPATCHER)
						+" "+AppSettingsManager.Instance().isDispatcherEnabled()
						+" "+AppConfigManager.Instance().hasConfig(AppConfig.NODISPATCHER)
						+" "+AppSettingsManager.Instance().isCallingApp()
						+" "+MTI.isEnabled());
				if (FeatureManager.Instance().hasFeature(Feature.EVACUATION) &&
					!AppSettingsManager.Instance().isCallingApp() && !MTI.isEnabled())
				{
					openEvacuationDialog();
					
				} else if (FeatureManager.Instance().hasFeature(Feature.DISPATCHER) &&
					AppSettingsManager.Instance().isDispatcherEnabled() &&
					!AppConfigManager.Instance().hasConfig(AppConfig.NODISPATCHER) &&
				    !AppSettingsManager.Instance().isCallingApp() && !MTI.isEnabled())
				{
				    openDispatcherDialog();
				    
				}
				else if (AppSettingsManager.Instance().redirectCloseAppToMainMenu()) {
				    openMenu();
				    // Opening the main menu instead of exiting reports the key as not consumed.
				    retValue = false;
				    
				} else {
					
					showExitApplicationDialog();
				}
			} else {
				// Control goes to the user application intent. A failed start is ignored, and
				// false is returned.
				Intent processName = MTIHandlerCustomFunction.getUserApplicationIntent();
				try {
					startActivity(processName);
				} catch (Exception ex) {
					
				}
				retValue = false;
			}
			
		} else {
			// dispatch key events to current fragment
			try {
				for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
					if (viewPagerAdapter.getItem(i).dispatchKeyEvent(e)) {
						return retValue;
					}
				}
			} catch (Exception ex) {}

			retValue = super.dispatchKeyEvent(e);
		}
		
		  return retValue;
	}


	private void checkInternetConnectionAvailableOnOffboard() {
		// check for internet only when on offboard
		if (ApiHelper.Instance() != null) {
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD && !SystemManager.Instance().isInternetConnectionAvailable()) {
				CommonDialogs.showNoNetworkDialog(CompanionActivity.this);
			}
		}
	}
	
	/**
	 * While the camera page is active it sends exit_application_direct to the map activity instead
	 * of finishing here. Otherwise it turns off the window animations of open start dialogs,
	 * restores Bluetooth audio in the two app versions checked, and runs finishActivity.
	 */
	public void exitApplication() {
		Log.i("CompanionActivity", "exitApplication");
		if( FeatureManager.Instance().hasFeature(Feature.BRIROTO) ) {			
			BrirotoHelper gh = BrirotoHelper.getInstance();
			if (gh != null) {
				gh.expireBriroto();
			}
		}
		
		// reset() runs whether or not the BRIROTO feature is present.
		BrirotoHelper.reset();
		
		// while the camera fragment is shown, let the map activity exit the application
		if (currentViewPagerIndex >= 0 && currentViewPagerIndex < viewPagerAdapter.getCount()
				&& viewPagerAdapter.getItemType(currentViewPagerIndex) == FragmentType.CAMERAFRAGMENT) {
			Intent intent = new Intent(this, MaptripApplication.getMapActivity());
			intent.putExtra("exit_application_direct", true);
			startActivity(intent);
                    	
		} else {
			if (dispatcherDialog != null) {
			    try {
			    	dispatcherDialog.getDialog().getWindow().setWindowAnimations(R.style.NoAnimation);
			    } catch (Exception exc) {
			        exc.printStackTrace();
			    }
			}
			
			if (evacuationDialog != null) {
			    try {
			    	evacuationDialog.getDialog().getWindow().setWindowAnimations(R.style.NoAnimation);
			    } catch (Exception exc) {
			        exc.printStackTrace();
			    }
			}
			
			if (appVersion == AppVersion.MAPTRIP || appVersion == AppVersion.MAPTRIP_STORE) {
				BluetoothA2dpConnection42 a2dpConnection = new BluetoothA2dpConnection42();
				BluetoothA2dpConnection42.setBluetoothReconfigureListener(null);
				a2dpConnection.reconnectandunitialize(getApplicationContext());
			}
			finishActivity();
		}
	}
	
	/**
	 * Finishes without killing the process, then starts the start activity.
	 */
	public void restartActivity() {
		Log.i("CompanionActivity", "restartActivity");
		doNotKillProcess = true;
		finishActivity();
		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		startActivity(intent);
	}

    /**
     * Full shutdown. It saves the statistics, uninits the helpers and deletes both the temporary
     * and the current itinerary, so nothing is restored next time. It then unregisters the
     * receiver, tells the fragments, closes the logs and MTI, and uninitialises the engine.
     * appWasClosed makes a following onCreate abort.
     */
    public void finishActivity(){
        Log.i("CompanionActivity", "finishActivity");
		appWasClosed=true;
		HttpStatisticsManager.exportSummary();
		Statistics.Instance().exitApplication();
		MaptripStatisticsManager.Instance().saveAll();                      
		HorizontController.Instance().uninit();
        RouteDataManager.Instance().uninit();
        FuelStationSearchManager.Instance().uninit();
		PreparkSearchManager.Instance().uninit();
        BlitzerWarner.Instance().uninit();
        BoschSenderStorage.reset();
        RankingServerHandler.reset();
		ItineraryHelper.deleteTemporaryItinerary();
		ItineraryHelper.deleteCurrentItineray();
		WakeLockManager.Instance().uninit();

		
		if (broadcastReceiver != null) {
            if (broadcastReceiver.isRegistered)
                unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
		}
        for (int i = 0; i < viewPagerAdapter.getCount(); i++){
            viewPagerAdapter.getItem(i).onExitApplication();
        }
		if(AppConfigManager.Instance().hasConfig(AppConfig.ESRI)){
            WebSocketDataHandler.Instance().uninit();

        }
		if(AppConfigManager.Instance().hasConfig(AppConfig.BLUETOOTH)){
			BluetoothSPPClient.Instance().uninit();
            BluetoothInfoSender.reset();
		}
		if (nmeaReceiver != null)
			nmeaReceiver.close();
		nmeaReceiver = null;
		if (!noLibraryError) {
            Logging.disableFileLogging();
			if (MTI.Instance() != null) {
				MTI.Instance().sendInfoMessage(Info.SERVER_IS_CLOSING);
				MTI.Instance().setEnabled(false);
			}
		}
		if(!noLibraryError) {
			showNotification(false, null);
		}
		// Temporarily hidden POIs are shown again on the GL thread before the engine is
		// uninitialised. The queued runnable checks initialisation itself because it runs later.
		if (ApiHelper.Instance() != null && !noLibraryError) {
			IGLMapView gl = ApiHelper.Instance().getGLSurfaceView();
			if (GpsHelper.isRecording())
				GpsHelper.stopGpsRecording();
			if (gl != null) {
                gl.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (ApiHelper.isInitialized()) {
                            Log.i("CompanionActivity", "finishActivity show Pois");
                            try {
                            	MapviewerHelper.hideAllPoisTemporary(false);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
			}
            ApiHelper.Instance().uninitialize();
 		}

		applicationInitialized = false;
		glInitialized = false;
        // finshedActivity stops onResume and the purchase dialogs from acting on this finished
        // instance.
        finshedActivity = true;
        finish();
	}

	/**
	 * true replaces any old dialog with the splash dialog, but only before the first init. false
	 * dismisses the dialog, hides the map-loader view and, on a fresh start, unlocks the
	 * orientation that onCreate locked.
	 */
	private void showMapLoaderDialog(boolean anzeigen) {
		Log.i("CompanionActivity", "showMapLoaderDialog " + anzeigen);
        if (mapLoaderDialog != null){
            try {
                mapLoaderDialog.dismiss();
            }catch (Exception e){}
            mapLoaderDialog=null;
        }
        if (anzeigen) {
            if (firstApiInit) {
                findViewById(R.id.maploader).setVisibility(View.VISIBLE);
                mapLoaderDialog = new AppDialog(this, R.style.AppTheme_NoTitleBar);
                mapLoaderDialog.setContentView(R.layout.start_screen);
                ImageView splashScreen = (ImageView) mapLoaderDialog.findViewById(R.id.splash_image);
                if (splashScreen != null)
                    splashScreen.setImageURI(ResourceManager.Instance().getSplashScreenUri());
                final ProgressBar progressView = (ProgressBar) mapLoaderDialog.findViewById(R.id.progressbar);
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                    // A colour of -1 means no custom progress bar colour is applied.
                    if (ResourceManager.Instance().getColorProgressBar() != -1){
                        progressView.getIndeterminateDrawable().setColorFilter(
                                getResources().getColor(ResourceManager.Instance().getColorProgressBar()), PorterDuff.Mode.SRC_IN);
                    }
                }
                try{
                    mapLoaderDialog.show();
                }catch (Exception e){}
            }
        } else {
            View v = findViewById(R.id.maploader);
            if (v != null)
                v.setVisibility(View.GONE);
            if (firstStart && SystemManager.Instance() != null){
                SystemManager.Instance().unlockOrientation(this);
            }
        }

	}

	/**
	 * A missing native library cannot be recovered; OK exits the app.
	 */
	private void showLibraryErrorDialog() {
		android.app.AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(this).setMessage(
				getString(R.string.library_error)).setTitle(getString(R.string.error)).setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitApplication();
					}
				});
        try {
            alert.show();
        } catch (Exception e) {
        }
	}

	/**
	 * Generic init failure dialog; OK exits the app.
	 */
	private void showInitErrorDialog() {
		android.app.AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(this).setMessage(getString(R.string.init_error))
				.setTitle(getString(R.string.error)).setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        exitApplication();
					}
				});
        try {
            alert.show();
        } catch (Exception e) {
        }

    }

	/**
	 * on=false cancels the notification. on=true posts an ongoing notification titled with the app
	 * name and the destination's notification text. FLAG_UPDATE_CURRENT makes a re-post replace
	 * the intent inside the existing PendingIntent.
	 */
	private void showNotification(boolean on, Waypoint destination) {
		if (!on) {
			notificationManager.cancel(NAVIGATION_NOTIFICATION_ID);
			return;
		}
		// the notification names the destination; tapping it brings the map back
		Intent mapIntent = new Intent(this, MaptripApplication.getMapActivity());
		notificationManager.notify(NAVIGATION_NOTIFICATION_ID, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(SystemManager.Instance().getApplicationName())
				.setContentText(WaypointHelper.getNotificationText(destination)).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build());
	}


	/**
	 * Every activity started from here first removes the map loader and then uses the slide-in
	 * transition.
	 */
	@Override
	public void startActivity(Intent intent) {
		BuildConfig.checkUIThread();
		showMapLoaderDialog(false);
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
	}
	
	/**
	 * mute=true mutes player and TTS and stops the current sound. mute=false unmutes only if the
	 * mute came from here. For example, an off-hook call mutes and idle unmutes, while a resume
	 * without an earlier temporary mute leaves a user mute alone.
	 */
	public void setTemporaryMute(boolean mute) {	
		Log.i("CompanionActivity", "setTemporaryMute " + mute);
		if (mute) {
			isTemporaryMute = true;
			MaptripMediaPlayer.Instance().setMute(true);
			MaptripTTSManager.Instance().setMute(true);
			MaptripMediaPlayer.Instance().stop();
		} else {
			if(isTemporaryMute){
				MaptripMediaPlayer.Instance().setMute(false);
				MaptripTTSManager.Instance().setMute(false);
				isTemporaryMute = false;
			}
		}
	}

    @Override
    public void onSwitchingMapview(boolean switching) {
        // The end of a map switch re-arms the stored reroute and hands the new surface view to the
        // car connection.
        Log.i("CompanionActivity", "onSwitchingMapview "+switching);
        viewPager.setMapviewSwitching(switching);
        isMapSwitchingActive = switching;
        if (!switching) {
            storedRouteComparisonHandler.sendEmptyMessage(0);
            MySpinHelper.Instance().registerSurfaceView(getActiveSurfaceView());
        }else{
            MySpinHelper.Instance().unregisterSurfaceView();
        }
    }

	/**
	 * Any scroll state other than idle marks the pager active for all fragments.
	 */
	public void onViewPagerState(int state) {
		viewPager.setViewPagerState(state);
		CompanionFragment.setViewPagerActive((state != ViewPager.SCROLL_STATE_IDLE));
	}

	@Override
	public void onPageScrollStateChanged(final int pageState) {
		// On drag all fragments are told that scrolling started and the arrows hide. The selection
		// only takes effect at idle: notifyFragmentSelected runs before currentViewPagerIndex
		// changes, because it uses the old index to notify the previous page.
		Log.i("ViewPager", "onPageScrollStateChanged " + pageState + " "+viewPager.getScrollX());

		if (pageState == ViewPager.SCROLL_STATE_DRAGGING){
			onViewPagerState(pageState);
            for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                IViewpagerFragmentLifecycle fragmentToNotify = ((IViewpagerFragmentLifecycle) viewPagerAdapter.getItem(i));
                fragmentToNotify.onStartScrolling();
            }
            hideViewPagerArrows();
        }else if(pageState == ViewPager.SCROLL_STATE_SETTLING){
            onViewPagerState(pageState);
        }else if (pageState == ViewPager.SCROLL_STATE_IDLE) {
            if (currentViewPagerIndex != nextViewpagerIndex){ // selected new fragment
                viewPager.post(new Runnable() {
                    public void run() {
                        notifyFragmentSelected(nextViewpagerIndex);
                        currentViewPagerIndex = nextViewpagerIndex;
                    }
                });
            }
            onViewPagerState(pageState);
            storedRouteComparisonHandler.sendEmptyMessage(0);
        }
	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i("ViewPager", "onPageScrolled " + position + " "+positionOffset+" "+ positionOffsetPixels+ " "+viewPager.getScrollX());
    }

    /**
     * The end of a fragment's map configuration is the trigger for handling a pending intent
     * command.
     */
    public void onFragmentMapConfiguration(boolean doingConfiguration){
        if(viewPager != null){
            viewPager.setDoingMapConfig(doingConfiguration);
        }
        // notify finish only if not doingMapConfiguration anymore
        if (!doingConfiguration) {
            handlerIntentProcessor.sendEmptyMessage(0);
        }
    }

    /**
	 * Make fragment Id in the View Pager
	 *
	 * This method creates the tag under which the view pager stores the fragment.
	 *
	 * @param viewId the identifier of the container with the view pager (the view pager )
	 * @param index the index of the fragment
	 */
	
    private static String makeFragmentName(int viewId, long index)
    {
         return "android:switcher:" + viewId + ":" + index;
    }

	@Override
	public void onPageSelected(int newPosition) {
        // Only records the target page. The selection is applied when scrolling goes idle.
        Log.i("ViewPager", "onPageSelected "+newPosition);
		nextViewpagerIndex = newPosition;
	}

	private void notifyFragmentSelected(int newPosition) {
		// Tells the old page it was unselected and the new one it was selected, both found by
		// their pager tags, so it must run before currentViewPagerIndex is updated. Nothing
		// happens while the pager restores its state. The new page also gets its arrows and the
		// current route data.
		Log.i("CompanionActivity", "notifyFragmentSelected " + newPosition + " currentPos "+currentViewPagerIndex);
        Log.i("ViewPager", "notifyFragmentSelected "+newPosition);
        if (viewPager.isRestoring()) {
            Log.i("CompanionActivity", "notifyFragmentSelected BezelSwipeViewPager restoring");
            return;
        }
        String currentActiveFragmentTag = makeFragmentName(viewPager.getId(), viewPagerAdapter.getItemId(currentViewPagerIndex));
        String nextActiveFragmentTag = makeFragmentName(viewPager.getId(), viewPagerAdapter.getItemId(newPosition));
        IViewpagerFragmentLifecycle fragmentToNotify = ((IViewpagerFragmentLifecycle) getSupportFragmentManager().findFragmentByTag(currentActiveFragmentTag));
        if (fragmentToNotify != null)
            fragmentToNotify.onUnselected();
        fragmentToNotify = ((IViewpagerFragmentLifecycle) getSupportFragmentManager().findFragmentByTag(nextActiveFragmentTag));
        if (fragmentToNotify != null){
            fragmentToNotify.onSelected();
            showAndDisableViewPagerArrows(newPosition);
			onRouteDataUpdate(RouteDataManager.Instance().getRouteData(), RouteDataManager.Instance().getCurDistanceToDestination(), false);
            CompanionFragment curFragment = getActiveFragment();
            if(curFragment != null && !curFragment.hasMap()){
                getNextFragmentWithMap();
            }
        }
	}

    public CompanionFragment getActiveFragment() {
        return viewPagerAdapter == null ? null : viewPagerAdapter.getItem(currentViewPagerIndex);
    }
    /**
     * Returns the first page after the current one whose fragment has a map, or null. Pages before
     * the current one are not searched.
     */
    private CompanionFragment getNextFragmentWithMap() {
        if (viewPagerAdapter != null) {
            for (int i = currentViewPagerIndex + 1; i < viewPagerAdapter.getCount(); i++) {
                CompanionFragment frag = viewPagerAdapter.getItem(i);
                if (frag.hasMap()) {
                    return frag;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns null unless SurfaceView mode is forced. In that mode it returns the active
     * fragment's map surface, if there is one.
     */
    public View getActiveSurfaceView() {
        View view = null;
        if (MapView.mustUseSurfaceView) {
            CompanionFragment curFragment = getActiveFragment();
            if (curFragment != null) {
                SwitchableMapView mapView = curFragment.getMapView();
                if (mapView != null) {
                    view = mapView.getSurfaceView();
                }
            }
        }
        return view;
    }

    public void setCurrentSpeed(final double speedKmh){
        // The stored speed feeds the camera report dialog; every page is told the new value.
        currentSpeedKmh=speedKmh;
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            ((IViewpagerFragmentLifecycle) viewPagerAdapter.getItem(i)).onCurrentSpeed(speedKmh);
        }
    }

	public void onClickButtonMute() {
        if(viewPagerAdapter!=null){
            for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                ((IViewpagerFragmentLifecycle) viewPagerAdapter.getItem(i)).onMutePressed();
            }
        }
	}

	public void onClickSwitchToNavigation() {
		setActiveFragment(FragmentType.MAPFRAGMENT);
	}

	/**
	 * Switching away from the map is blocked during follow-me guidance; the same holds for the
	 * traffic page below.
	 */
	public void onClickSwitchToCamera() {
		if (!FollowMeController.Instance().isRouteGuidanceActive())
			setActiveFragment(FragmentType.CAMERAFRAGMENT);
	}

	public void onClickSwitchToTraffic() {
		if (!FollowMeController.Instance().isRouteGuidanceActive())
			setActiveFragment(FragmentType.TRAFFICFRAGMENT);
	}

	public void onClickOpenBlitzerReport() {
		if (BlitzerWarner.isEnabled())
			openCameraReportDialog();
	}

	public void onClickOpenMenu() {
		openMenu();
	}

	/**
	 * Offboard navigation only shows an info toast, since traffic needs onboard routing.
	 */
	public void onClickButtonTraffic() {
		if (FeatureManager.Instance().hasFeature(Feature.TRAFFIC_EVENTS)){
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD)
				Toast.makeText(this, R.string.traffic_offboard_info, Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(this, TrafficActivity.class));
		}
	}

	public void onClickButtonHorizon() {
		if (FeatureManager.Instance().hasFeature(Feature.HORIZONT)){
			startActivity(new Intent(this, HorizontListActivity.class));
		}
	}

	/**
	 * These dialogs each show one route warning with an OK button. routeCalculationResult picks
	 * one by error code.
	 */
	public void showLEZWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_low_emission_zone);
		builder.setMessage(R.string.map_low_emission_zone_error);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}
	
	public void showRouteTruckattViolationWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_truckatt_violated);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showMultipleRouteWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_multiple_warnings);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showRouteDestinationMovedWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_destination_moved);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showRouteVehicletypeViolationWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_vehicletype_violated);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showResidentialRoadViolationWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_resident_only_violated);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	private void setMaptripApiListeners() {
		// Registers the engine's general, POI, GPS, live-service, map viewer and remote listeners
		// once per reinit cycle. Most callbacks are forwarded to every pager fragment after any
		// local handling.
		if (reinitApiListeners) {
			Log.i("CompanionActivity", "setMaptripApiListeners");
			reinitApiListeners = false;
			
		    Api.registerApiListener (new de.velravik.android.maptripapi.ApiListener () {

				@Override
				public int general(GeneralCallbackType callbackType, final String optionalText, double optionalNumber) {
					// Handles most-probable-path, unlocked-destination-area and tunnel events,
					// then passes every event to all fragments and returns 0.
					Log.i("CompanionActivity", "general " + callbackType + " text: " + optionalText + " number: " + optionalNumber);
					
					switch (callbackType) {
						case NEW_MOST_PROBABLE_PATH:
							RouteDataManager.Instance().newMPP();
							if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_MPP)) {
								FuelStationSearchManager.Instance().onNewMPP();
							}
							break;

						case ENTERING_UNLOCKED_DESTINATION_AREA:
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MaptripTTSManager.Instance().speak(getString(R.string.beginning_of_blaulicht_routing), false);
								}
							});
							break;
							
						case ENTERING_TUNNEL:
							// Only the automatic mode is switched: entering a tunnel saves it and
							// forces night mode. Leaving restores the saved mode and clears it,
							// and handlerCompleteInitialized restores it if the app restarted in
							// between. Manual modes are left unchanged.
							if (Mapviewer.getDayNightMode() == DayNightMode.AUTOMATIC_DAY_NIGHT_MODE) {
								AppSettingsManager.Instance().setBeforeTunnelDayNightMode(Mapviewer.getDayNightMode());
								Mapviewer.setDayNightMode(DayNightMode.NIGHT_MODE);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
											Toast.makeText(CompanionActivity.this, "ENTERING TUNNEL", Toast.LENGTH_LONG).show();
										}
									}
								});
							}
							break;

						case LEAVING_TUNNEL:
							DayNightMode mode = AppSettingsManager.Instance().getBeforeTunnelDayNightMode();
							if (mode != null) {
								Mapviewer.setDayNightMode(mode);
								AppSettingsManager.Instance().setBeforeTunnelDayNightMode(null);
							}
							
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
										Toast.makeText(CompanionActivity.this, "LEAVING TUNNEL", Toast.LENGTH_LONG).show();
									}
								}
							});
							break;
					default:
						break;
					}
					
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).onApiGeneralCallback(callbackType, optionalText, optionalNumber);
					}
					
					return 0;
				}
			});
				
			PoiSearch.registerPoiSearchListener(new PoiSearchListener() {				

				@Override
				public boolean poiNotificationReceived(final Waypoint poi) {

					// Prepark POIs are ignored without route guidance (false). Within 500 m they
					// open a report dialog (false), and farther ones fall through to true. Speed
					// camera POIs go to the blitzer warner.
					PoiType type = WaypointHelper.getPoiType(poi);
					if (type != null) {

						switch(type) {
							case PREPARK:
								if (!NavigationController.Instance().isRouteGuidanceActive()) {
									return false;
								}
								
								if (poi.getDistance() > 500) {
									break;
								}
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										PreparkReportFragment newFragment = new PreparkReportFragment(poi);
										try {
											newFragment.show(getSupportFragmentManager(), "preparkdialog");
										} catch (Exception e) {}
									}		
				               });

								return false;

							case BLITZER_MOBILE:
							case BLITZER_STATIC:
								BlitzerWarner.Instance().onPoiWarning(poi, CompanionActivity.this);
								break;
							default:
								break;
						}
					}
					return true;
				}
				
				@Override
				public boolean poiHandling(PoiHandlingCallbackType iCbType,
						PoiSource affectedPoiSource) {
					// Handles child sources first, then the source itself. An UPDATE of a mobile
					// camera category notifies the warner and may show a toast, except during
					// follow-me guidance or recording. Always returns false.
					if (affectedPoiSource != null) {
						Iterable<PoiSource> itPS = affectedPoiSource.getChildSources();
						if (itPS != null) {
							for (PoiSource poisrc : itPS) {
								poiHandling(iCbType, poisrc);
							}
							Log.d("CompanionActivity", "poiHandling "+iCbType+" PoiSource "+affectedPoiSource.getName()+" "+affectedPoiSource.getAllowedDataSites());
							if(iCbType == PoiHandlingCallbackType.UPDATE && !FollowMeController.Instance().isRouteGuidanceActive()
									&& !GpsHelper.isFollowmeRecording())
							{
								for (PoiCategory poicat : affectedPoiSource.getPoiCategories()) {
									
									PoiType type = PoiCategoryHelper.getPoiType(poicat);
									if (type != null) {
										switch (type) {
											case BLITZER_MOBILE:
												BlitzerWarner.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												if (FeatureManager.Instance().hasFeature(Feature.BLITZER_MOBILE)) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															String text = getResources().getString(R.string.akt_mobile_blitzer);
															if (!FollowMeController.Instance().isRouteGuidanceActive()) {
															Toast toast = Toast.makeText(CompanionActivity.this, text, Toast.LENGTH_LONG);
															toast.show();
															}
														}
													});
												}
												break;
											default:
												break;
										}
									}
								}
							}

							if (iCbType == PoiHandlingCallbackType.NEW) {
								
								// A NEW source with no allowed data site is switched to OFFBOARD.
								// A traffic source is made visible only while the traffic page is
								// active, and the category types are passed to the prepark, camera
								// and fuel managers.
								if (affectedPoiSource.getAllowedDataSites() == ComputationSite.NONE) {
									Log.d("CompanionActivity", "poiHandling NEW PoiSource "+affectedPoiSource.getName()+" was NONE now OFFBOARD");
									affectedPoiSource.setAllowedDataSites(ComputationSite.OFFBOARD);
								}
								
								if (PoiSourceHelper.isContentType(affectedPoiSource, PoiSourceContentType.TRAFFIC) ) {
									CompanionFragment curFragment = getActiveFragment();
									if (curFragment != null) {
										boolean visible = (curFragment.getFragmentType() == FragmentType.TRAFFICFRAGMENT);
										Log.d("CompanionActivity", "poiHandling TRAFFIC visible "+visible);
										affectedPoiSource.setVisible(visible);
									}
								}

								for (PoiCategory poicat : affectedPoiSource.getPoiCategories()) {
									
									PoiType type = PoiCategoryHelper.getPoiType(poicat);
									if (type != null) {
										switch (type) {
											case PREPARK:
												PreparkSearchManager.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												break;
											case BLITZER_MOBILE:
											case BLITZER_STATIC:
												BlitzerWarner.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												break;
											case CLEVER_TANKEN:
												FuelStationSearchManager.Instance().onPoiCategoriesBecomingAvailable(iCbType, affectedPoiSource.getPoiCategories());
												break;
											default:
												break;
										}
									}
								}

								for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
									viewPagerAdapter.getItem(i).onNewPoiSource(affectedPoiSource);
								}

								if (BuildConfig.isDebug()) {

									Iterable<PoiCategory> it = affectedPoiSource.getPoiCategories();
									if (it != null) {
										
										for (PoiCategory cat : affectedPoiSource.getPoiCategories()) {
											Log.d("CompanionActivity", "poiHandling NEW "+cat.getName() + " " + cat.getTypeIdStr());
										}
									}
								}
								
								HorizontController.Instance().onNewPoiCategoryAvailable();
							}
						}
					}
					return false;
				}
			});

			Gps.registerGpsListener (new GpsListener () {
				private int cnt = 0;
				private double lastRandom = 0.0;

				@Override
				public void positionUpdate(final double latitude, final double longitude, final double altitude,
						final double speedkmh, final double course, final double horizontalAccuracy, final Date gpstime) {
				        
					// Runs on the UI thread and is skipped until the engine is up and not in total
					// pause. In simulation the speed is jittered so the warners react. Then the
					// fragments get the position, and the theme follows the map's day/night state.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (!ApiHelper.isInitialized() || ApiHelper.Instance().isApiTotalPause()) {
								return;
							}

							// randomSpeed stays -1 outside simulation, so the fragments get the
							// engine's own speed. A jittered speed of 0 or below also falls back
							// to the engine speed.
							double randomSpeed = -1.0;
							if (RouteGuidanceManager.Instance().isSimulation()) {
								cnt++;
								
								double rand = Math.random();
								
								switch (cnt++) {
									case 0:
										lastRandom = rand;
										break;
									case 1: case 2: case 3: case 4:
										rand = lastRandom;
										break;
									case 5:
										lastRandom = rand;
										break; 
									case 6: case 7: case 8: case 9:
										rand = -lastRandom;
										break;
									default:
										cnt = 0;
										lastRandom = rand;
										break;
								}
								
								// For example, 50 km/h with rand 0.4 gives 56 km/h, and
								// NavigationData gets 56 / 3.6 ≈ 15.6 m/s.
								randomSpeed = speedkmh + 15 * rand;
								NavigationData.updateSpeed(randomSpeed / 3.6);
								SpeedWarner.Instance().doSpeedWarning(randomSpeed);
								BlitzerWarner.Instance().setCurrentSpeed(randomSpeed);
							}

							for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
								viewPagerAdapter.getItem(i).apiPositionUpdate(latitude, longitude, altitude,
										(randomSpeed > 0) ? randomSpeed : speedkmh, course, horizontalAccuracy, gpstime);
							}
							
							// GL - Thread or/and Resources not initialized yet
							if (!ResourceManager.Instance().useAlternativeColors() ||
								!MapView.isGLThreadAlive()) {
								return;
							}
							
							boolean useAlternativeTheme = false;
							try {
								DayNightMode dayNight = Mapviewer.getActiveDayNightStatus();
								if (dayNight == DayNightMode.NIGHT_MODE) {
									useAlternativeTheme = true;
								} else {
									useAlternativeTheme = false;
								}
							} catch (Exception e) {
								
							}

							// Compared against the static field, so layouts and fragments are
							// updated only when day and night change.
							if (useAlternativeTheme !=  CompanionActivity.useAlternativeTheme)
							{
								useAlternativeTheme(useAlternativeTheme);
								
								for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
									if (viewPagerAdapter.getItem(i) != null) {
										viewPagerAdapter.getItem(i).useAlternativeTheme(CompanionActivity.useAlternativeTheme);
									}
								}
							}
						}
					});
				}
			});
			
			LiveService.registerLiveServiceListener(new LiveServiceListener() {
				
				@Override
				public void liveServicesReady(final ApiError error) {
					// On success, the traffic layer and manual rerouting are set up on the UI
					// thread and the fragments are told. On failure with live services enabled, a
					// retry starts after REINIT_LIVESERVICE_TIMEOUT. Only the success path calls
					// apiLiveServicesReady.
					if (BuildConfig.isDebug()) {
						Iterable<LiveService> it = LiveService.getServices();
						if (it != null) {
						    for (LiveService service : it) {
								Log.i("LiveService", "service " + service.getServiceName());
						    }
						}
					}
					if (error == ApiError.OK) {
						runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (ApiHelper.isInitialized()) {
										boolean trafficLiveserviceAvailable = LiveServiceHelpers.isTrafficLiveServiceAvailable();
										// Vnavi localer Verkehrsfluss (traffic)
										if (MaptripApplication.getAppVersion() == AppVersion.VNAVI) {
											if (AppSettingsManager.Instance().isTrafficflowVisible() && TrafficHelper.isLiveserviceTrafficflowAvailable() ) {
												Mapviewer.setLayerVisible("traffic");
											} else {
												Mapviewer.setLayerInvisible("traffic");
											}
										}
										
										// Manual rerouting is chosen only when a traffic live
										// service exists and the user wants traffic events only.
										if (trafficLiveserviceAvailable && AppSettingsManager.Instance().hasOnlyTrafficEvents()) {
											Traffic.setHandlingMode(TrafficMode.MANUAL_REROUTING);
										}
										
										if (trafficLiveserviceAvailable)
										{
											Log.i("CompanionActivity", "liveServicesReady trafficLiveserviceAvailable");
											for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
												if (viewPagerAdapter.getItem(i) != null) {
													viewPagerAdapter.getItem(i).onTrafficLiveServiceAvailable();
												}
											}
										}
									}
			                    }
							});
							
						for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
							viewPagerAdapter.getItem(i).apiLiveServicesReady(error);
						}
						
					} else {
						
						if ((AppSettingsManager.Instance().isLiveServiceEnabled())) {
							reInitLiveServiceHandler.start(REINIT_LIVESERVICE_TIMEOUT);
						}
					}
				}
			});
			
			Mapviewer.registerMapviewerListener (new MapviewerListener () {
	
				// Centre changes, missing oblique data and zoom are passed to all fragments; the
				// other map viewer events are ignored.
				@Override
				public void mapCenterChange(int changeX, int changeY) {
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).apiMapviewerMapCenterChange(changeX, changeY);
					}
				}
	
				@Override
				public void noObliqueData() {
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).apiMapviewerNoObliqueData();
					}
				}

				@Override
				public void mapZoomed() {
					for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
						viewPagerAdapter.getItem(i).apiMapviewerMapZoomed();
					}
				}

				@Override
				public void mapContent(Iterable<MapContent> mapContentList) {
				}

				@Override
				public void mapMotionStart() {
				}

				@Override
				public void mapMotionStop() {
				}

				@Override
				public void mapDataLoading(boolean isLoading) {
				}

			});
			
			// JSON produced by the engine is handed to MTI as input.
			Remote.registerRemoteListener(new RemoteListener() {
				@Override
				public void sendMTIMessage(String json) {
					MTI.Instance().apiInput(json);
				}
			});
		}
	}
		
	protected void onRouteUpdate(RouteComparison routeComparison) {
		// Works only with traffic rerouting enabled. A comparison without differing polygons only
		// shows a toast. Otherwise NEW_ROUTE (always while a car is connected) adopts the new
		// route, OLD_ROUTE keeps the current one silently, and any other type opens the dialog
		// only if the activity is active, nothing is switching or swiping and no map dialog is
		// open; if not, the comparison is dropped.
		Log.i("CompanionActivity", "onRouteUpdate");
		if (AppSettingsManager.Instance().isTrafficRerouteEnabled()) {

			if (routeComparison != null) {

				routeUpdateCnt++;

				Iterable<Polygon> it = routeComparison.getDifferences();

				if (it.iterator().hasNext() == false) {
					runOnUiThread (new Runnable() {
						@Override
						public void run() {
							Toast.makeText(CompanionActivity.this, getString (R.string.map_toast_update_time), Toast.LENGTH_SHORT).show();
						}
					});

				} else {
					RouteUpdateType type = AppSettingsManager.Instance().getRouteUpdateType();
					if (MySpinHelper.Instance().isConnected()) {
						// Autoupdate für Myspin (Navigationshinweis)
						type = RouteUpdateType.NEW_ROUTE;
					}
					switch(type) {
						case NEW_ROUTE:
							routeComparison.useUpdatedRoute();

							NavigationController.Instance().notifyRouteUpdateNewRoute();

							runOnUiThread (new Runnable() {
								@Override
								public void run() {
									Toast.makeText(CompanionActivity.this,
											getString (R.string.map_toast_update_new_route), Toast.LENGTH_SHORT).show();
								}
							});
							break;
							
						case OLD_ROUTE:
							break;
						default:
							if (isActivityActive) {
								if (!isMapSwitchingActive && !viewPager.isViewPagerActive()) {
									if (!CompanionFragment.isDialogWithMapActive()) {
										openTrafficRerouteDialog(routeComparison);
								    }
								}
							}
							break;
					}
				}
			}
		}
	}

    public void openTrafficRerouteDialog(RouteComparison routeComparison) {
	// A visible reroute dialog receives the new comparison instead of a second dialog opening.
	// Otherwise the pages are prepared, and a non-cancelable dialog opens that targets the current
	// page, or the map page if the current page has no map.
	if(routeComparison != null) {
	    routeUpdateDialogCnt++;
	    Log.i("CompanionActivity", "openTrafficRerouteDialog");
	    if (trafficRerouteFragment != null && trafficRerouteFragment.isVisible()) {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			trafficRerouteFragment.setRouteComparison(routeComparison);    
		    }			
		});
	    }
	    else {
		beforeOpeningMapDialog();
		trafficRerouteFragment = new TrafficRerouteFragment(routeComparison);
		trafficRerouteFragment.setCancelable(false);
		try {
		    CompanionFragment targetFragment = viewPagerAdapter.getItem(currentViewPagerIndex);
		    if(!targetFragment.hasMap()) {
			targetFragment = viewPagerAdapter.getItem(viewPagerAdapter.getItemIndex(FragmentType.MAPFRAGMENT));
		    }
		    trafficRerouteFragment.setTargetFragment(targetFragment, 1);
		    trafficRerouteFragment.show(getSupportFragmentManager(), "trafficreroute");
		    MTIHandlerNavigation.notifyNewRouteAvailable();
		}
		catch(Exception ex) {};
	    }
	}
    }
    
    public void openEvacuateRouteDialog() {
	    // Same targeting as the reroute dialog: the current page, or the map page when the current
	    // one has no map. MTI is then told a new route is available.
	    Log.i("CompanionActivity", "openEvacuateRouteDialog");
	    beforeOpeningMapDialog();
	    evacuateRouteFragment = new EvacuateRouteFragment();
	    evacuateRouteFragment.setCancelable(false);
	    try {
		CompanionFragment targetFragment = viewPagerAdapter.getItem(currentViewPagerIndex);
		if(!targetFragment.hasMap()) {
		    targetFragment = viewPagerAdapter.getItem(viewPagerAdapter.getItemIndex(FragmentType.MAPFRAGMENT));
		}
		evacuateRouteFragment.setTargetFragment(targetFragment, 1);
		evacuateRouteFragment.show(getSupportFragmentManager(), "evacuateroute");
		MTIHandlerNavigation.notifyNewRouteAvailable();
	    }
	    catch(Exception ex) {};
    }
    
    public void closeEvacuateRouteDialog() {
	Log.i("CompanionActivity", "closeEvacuationRouteDialog");
	if (evacuateRouteFragment != null) {
	    try {
		evacuateRouteFragment.dismiss();				
		evacuateRouteFragment = null;
	    } catch (Exception ex) { }
	}
    }
    
    public void closeDispatcherDialog() {
	// Cancels a dispatcher dialog that is still waiting, dismisses a shown one, and restores the
	// GUI that openDispatcherDialog hid.
	Log.i("CompanionActivity", "closeDispatcherDialog");
	if (showDelayedDispatcherHandler != null) {
	    showDelayedDispatcherHandler.reset();
	    showDelayedDispatcherHandler = null;
	}
	if(dispatcherDialog != null) {
	    try {
		dispatcherDialog.dismiss();
		dispatcherDialog = null;
	    } catch (Exception ex) {}
	}
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
	}
    }

    public void closeEvacuationDialog() {
	// Same as closeDispatcherDialog, for the evacuation dialog.
	Log.i("CompanionActivity", "closeEvacuationDialog");
	if (showDelayedEvacuationHandler != null) {
	    showDelayedEvacuationHandler.reset();
	    showDelayedEvacuationHandler = null;
	}
	if(evacuationDialog != null) {
	    try {
		evacuationDialog.dismiss();
		evacuationDialog = null;
	    } catch (Exception ex) {}
	}
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
	}
    }		

    public void openHorizontWarningDialog(HorizontWaypoint wpt) {		
	    // Horizon warnings are not shown while a car is connected.
	    if(!MySpinHelper.Instance().isConnected()) {
		HorizontWarningDlgFragment horizontDlg = new HorizontWarningDlgFragment(wpt);
		try {
		    horizontDlg.show(getSupportFragmentManager(), "horizontwarning");
		}
		catch(Exception ex) {}
	    }
    }	

    public void openAppTourDialog() {
	// Shows the tour only while isShowIntroTour() is false. The layouts tour_1 to tour_9 are
	// looked up by name and missing ones skipped; with none found nothing opens.
	// setShowIntroTour(true) runs only after a successful show. fragmentIntroGalleryDialog stays
	// set until the tour is dismissed and blocks the dispatcher and evacuation dialogs meanwhile.
	if(!AppSettingsManager.Instance().isShowIntroTour() && !MySpinHelper.Instance().isConnected()) {
	    ArrayList<String> tourList = new ArrayList<String>();
	    tourList.add("tour_1");
	    tourList.add("tour_2");
	    tourList.add("tour_3");
	    tourList.add("tour_4");
	    tourList.add("tour_5");
	    tourList.add("tour_6");
	    tourList.add("tour_7");
	    tourList.add("tour_8");
	    tourList.add("tour_9");

	    ArrayList<Integer> tourListResId = new ArrayList<Integer>();
	    for(String s:tourList) {
		int id = ResourceManager.getResourceIdByName(getPackageName(), "layout", s);
		if(id != -1)
		    tourListResId.add(id);
	    }
	
	    if(tourListResId.size() == 0)
		return;
	    
	    fragmentIntroGalleryDialog =  new FragmentGalleryFullscreenDialog(tourListResId, 0);
	    try {
		    fragmentIntroGalleryDialog.show(getSupportFragmentManager(), "tour");
	    }
	    catch(Exception ex) {
		return;
	    }
	    AppSettingsManager.Instance().setShowIntroTour(true);
	}
    }	

    //upgrade hints (blitzer, traffic, fuel)
    public boolean openUpgradeDialog(UpgradeInfo info) {
	// Offers a hint only for an unpurchased or default product, with no car connected, the
	// resource setting on and UpgradeDlgFragment.shouldOpenDialog agreeing. During the test period
	// the *_TEST infos are used with the remaining days, after it the plain infos; a mismatched
	// info such as BLITZER during the trial shows nothing. 0 remaining days counts as 1. Returns
	// true only when a dialog was shown.
	boolean res = false;
	String text_1 = null;
	String text_2 = null;
	NaviProduct product = ProductManager.Instance().getActiveProduct();
	if(product != null && !MySpinHelper.Instance().isConnected() && ResourceManager.Instance().showUpgradeDialog() && (!product.isPurchased() || product.isDefaultProduct()) && UpgradeDlgFragment.shouldOpenDialog(info)) {
	    int testPeriodDays = product.getTestPeriodRemainingDays();
	    if(testPeriodDays == 0)
		testPeriodDays = 1;
	    if(testPeriodDays > 0) {
		switch(info) {
		case BLITZER_TEST:
		    text_1 = getString(R.string.upgrade_info_days, testPeriodDays);
		    text_2 = getString(R.string.upgrade_info_blitzer_test);
		    break;
		case TRAFFIC_TEST:
		    text_1 = getString(R.string.upgrade_info_days, testPeriodDays);
		    text_2 = getString(R.string.upgrade_info_traffic_test);
		    break;
		case FUEL_TEST:
		    text_1 = getString(R.string.upgrade_info_days, testPeriodDays);
		    text_2 = getString(R.string.upgrade_info_fuel_test);
		    break;
		default:
		    break;
		}
	    }
	    else {
		switch(info) {
		case BLITZER:
		    text_1 = getString(R.string.upgrade_info_blitzer_1);
		    text_2 = getString(R.string.upgrade_info_blitzer_2);
		    break;
		case TRAFFIC:
		    text_1 = getString(R.string.upgrade_info_traffic_1);
		    text_2 = getString(R.string.upgrade_info_traffic_2);
		    break;
		case FUEL:
		    text_1 = getString(R.string.upgrade_info_fuel_1);
		    text_2 = getString(R.string.upgrade_info_fuel_2);
		    break;
		default:
		    break;
		}
	    }

	    if(text_1 != null) {
		UpgradeDlgFragment dlg = new UpgradeDlgFragment(info, text_1, text_2);
		try {
		    dlg.show(getSupportFragmentManager(), "upgradeinfo");
		    res = true;
		}
		catch(Exception ex) {}
	    }
	}
	return res;
    }	

    public void openDispatcherDialog() {
	// Returns early for many reasons: no feature, a connected car, started by another app,
	// dispatcher disabled, the NODISPATCHER config, MTI, follow-me recording, a dialog already
	// pending, or the tour open. In fullscreen-map developer mode it only toggles the active
	// page's GUI. Otherwise all GUI hides and the dialog opens after 1200 on the traffic page or
	// 700 on others.
	Log.d("CompanionActivity", "openDispatcherDialog");
	if(!FeatureManager.Instance().hasFeature(Feature.DISPATCHER)) {
	    Log.d("CompanionActivity", "openDispatcherDialog no feature");
	    return;
	}
	if(MySpinHelper.Instance().isConnected()) {
	    return;
	}
	if(AppSettingsManager.Instance().isCallingApp()) {
	    Log.d("CompanionActivity", "openDispatcherDialog is calling app");
	    return;
	}
	if(!AppSettingsManager.Instance().isDispatcherEnabled()) {
	    Log.d("CompanionActivity", "openDispatcherDialog no dispatcher enabled");
	    return;
	}
	if(AppConfigManager.Instance().hasConfig(AppConfig.NODISPATCHER)) {
	    Log.d("CompanionActivity", "openDispatcherDialog no dispatcher appconfig");
	    return;
	}
	if(MTI.isEnabled()) {
	    Log.d("CompanionActivity", "openDispatcherDialog mti enabled");
	    return;
	}
	if(GpsHelper.isFollowmeRecording()) {
	    Log.d("CompanionActivity", "openDispatcherDialog followme rec");
	    return;
	}
	if(showDelayedDispatcherHandler != null) {
	    Log.d("CompanionActivity", "openDispatcherDialog showDelayedDispatcherHandler");
	    return;
	}
	if(fragmentIntroGalleryDialog != null) { 
	    Log.d("CompanionActivity", "openDispatcherDialog fragmentIntroGalleryDialog");
	    return; 
	}
	
	Log.i("CompanionActivity", "openDispatcher");
	
	//fullscreen map: only toggle the GUI of the active fragment
	if(AppSettingsManager.Instance().isDevFullscreenMap()) {
	    CompanionFragment fragment = viewPagerAdapter.getActiveFragment(viewPager);
	    if(fragment != null) {
		fragment.setAllGuiElementsVisible(fragment.isGuiVisible() ? false:true);
	    }
	}
	else {
	    //hide the GUI first, then show the dialog delayed
	    for(int i=0; i<viewPagerAdapter.getCount(); i++) {
		viewPagerAdapter.getItem(i).setAllGuiElementsVisible(false);
	    }
	    showDelayedDispatcherHandler = new TimeoutHandler(new TimeoutHandlerListener() {			
		@Override
		public void timeout() {
		    showDelayedDispatcherHandler = null;
		    boolean openingDispatcherError = false;
		    dispatcherDialog = new DispatcherDlgFragment();
		    dispatcherDialog.setCancelable(false);
		    try {
			// Removes a leftover dialog with the same tag and adds the new one to the back stack
			// in one transaction. If showing fails, the hidden GUI is restored.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dispatcherdialog");
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.addToBackStack(null);

			dispatcherDialog.show(ft, "dispatcherdialog");
		    }

		    catch(Exception ex) {
			openingDispatcherError = true;
		    }
		    if(openingDispatcherError) {
			for(int i=0; i<viewPagerAdapter.getCount(); i++) {
			    viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
			}
		    }			
		}
	    });
	    FragmentType t = viewPagerAdapter.getItemType(viewPager.getCurrentItem());
	    showDelayedDispatcherHandler.start(t == FragmentType.TRAFFICFRAGMENT ? 1200 : 700);
	}
    }

    public void openEvacuationDialog() {
	// Like the dispatcher dialog but with fewer conditions. It is skipped when another app started
	// this one, while a dialog is pending or while the tour is open.
	Log.d("CompanionActivity", "openEvacuationDialog");
	if(!FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
	    Log.d("CompanionActivity", "openEvacuationDialog no feature");
	    return;
	}
	if(!AppSettingsManager.Instance().isCallingApp()) {
	    if(showDelayedEvacuationHandler != null) {
		Log.d("CompanionActivity", "openEvacuationDialog showDelayedEvacuationHandler");
		return;
	    }
	    if(fragmentIntroGalleryDialog != null) { 
		Log.d("CompanionActivity", "openEvacuationDialog fragmentIntroGalleryDialog");
		return; 
	    }
	
	    Log.i("CompanionActivity", "openEvacuation");
	
	    //hide the GUI first, then show the dialog delayed
	    for(int i=0; i<viewPagerAdapter.getCount(); i++) {
		viewPagerAdapter.getItem(i).setAllGuiElementsVisible(false);
	    }
	    showDelayedEvacuationHandler = new TimeoutHandler(new TimeoutHandlerListener() {			
		@Override
		public void timeout() {
		    showDelayedEvacuationHandler = null;
		    boolean openingEvacuationError = false;
		    evacuationDialog = new EvacuationDlgFragment();
		    evacuationDialog.setCancelable(false);
		    try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("Evacuationdialog");
			if (prev != null) {
			    ft.remove(prev);
			}
			ft.addToBackStack(null);

			evacuationDialog.show(ft, "Evacuationdialog");
		    }

		    catch(Exception ex) {
			openingEvacuationError = true;
		    }
		    if(openingEvacuationError) {
			for(int i=0; i<viewPagerAdapter.getCount(); i++) {
			    viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
			}
		    }			
		}
	    });
	    FragmentType t = viewPagerAdapter.getItemType(viewPager.getCurrentItem());
	    showDelayedEvacuationHandler.start(t == FragmentType.TRAFFICFRAGMENT ? 1200 : 700);
	}
	else {
	    Log.d("CompanionActivity", "openEvacuationDialog is calling app");
	}
    }
    
    public void openCameraReportDialog() {
	// Not shown while a car is connected. Any dialog under the shared "dialog" tag is replaced,
	// and the report receives the current speed.
	if (!MySpinHelper.Instance().isConnected()) {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
		ft.remove(prev);
	    }
	    ft.addToBackStack(null);

	    CameraReportDlgFragment newFragment = new CameraReportDlgFragment();
	    newFragment.setCurrentSpeed(currentSpeedKmh);
	    newFragment.setCancelable(false);
	    try {					
		newFragment.show(ft, "dialog");
	    } catch (Exception ex) {
		return;
	    };
	}
    }

    public void openMenu() {
        // The e-horizon app version opens the horizon list instead of the main menu.
        Intent intent = new Intent(CompanionActivity.this, MenuActivity.class);
        if(appVersion == AppVersion.MAPTRIP_EHORIZON) {
            intent = new Intent(CompanionActivity.this, HorizontListActivity.class);
        }
        startActivity(intent);
    }

    private void beforeOpeningMapDialog() {
	// Lets every page prepare before a dialog that uses the map opens.
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    viewPagerAdapter.getItem(i).onBeforeDialogWithMapIsOpened();
	}
    }

    /*
     * Maptrip internal speed warner
     */
    @Override
    public void onSpeedWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
	// Acoustic speed and vehicle warnings are only forwarded to the pages, which handle the sound.
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    viewPagerAdapter.getItem(i).onSpeedWarningAcoustic(startSound, afd);
	}
    }
    
    @Override
    public void onVehicleWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    viewPagerAdapter.getItem(i).onVehicleWarningAcoustic(startSound, afd);
	}
    }	
    
    @Override
    public void onVehicleWarning(boolean showWarningDialog, boolean dismissWarningDialog, VehicleWarningType warning, double value){
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    viewPagerAdapter.getItem(i).onVehicleWarning(showWarningDialog, dismissWarningDialog, warning, value);
	}
    }

    /*
     * Callback from our internal class instance to warn if the speed limit is exceeded
     */
    @Override
    public void onSpeedWarning(boolean isWarning, boolean isBlinking, double currentSpeed, double limitSpeed) {
	// Forwarded to every page, skipping empty pager slots.
	if (viewPagerAdapter != null) {
	    for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
		if (viewPagerAdapter.getItem(i) != null) {
		    viewPagerAdapter.getItem(i).onSpeedWarning(isWarning, isBlinking, currentSpeed, limitSpeed);
		}
	    }
	}
    }
    public boolean isSpeeding(){
    	return SpeedWarner.Instance().isSpeeding();
    }
    /**
     * Sets the map speed limit of the speed warner.
     * @param limit the speed limit
     */
    public void setSpeedLimit(double limit){
    	// Sets the map speed limit of the speed warner; speedLimitReceived does the same for
    	// engine reports.
    	SpeedWarner.Instance().setMapSpeedlimit(limit);
    }

    @Override
    public void statusChanged(int status, Bundle extra) {	}

    @Override
    public void newGPSLocation(final Location location) {  
	// Ignored in simulation, where positionUpdate supplies the speeds. An accuracy in [0, 50)
	// metres counts as good and updates NavigationData, with speed and bearing taken only from
	// non-network providers. The warners, statistics and fuel-stop detection use only non-network
	// fixes that have a speed, while every page gets every fix.
	if(location == null || RouteGuidanceManager.Instance().isSimulation())
	    return;

	Log.v("CompanionActivity", "newGPSLocation " + location);

	// For example, an accuracy of 12 is good, while 50 or -1 is not.
	boolean goodGPSPosition = (location.getAccuracy() < 50.0f && location.getAccuracy() >= 0.0f);	
	//speed and bearing are only taken from non-network providers
	if(goodGPSPosition) {
	    if(!iwLocationManagerGPS.isNetworkProvider(location)) {
		NavigationData.updateSpeed(location.getSpeed());
		NavigationData.updateBearing(location.getBearing());				
	    }
	    NavigationData.updateLocation(location);

	    //check the license once with the current GPS position, except for VNAVI
	    if(!isGpsTimestampLicenseCheck && appVersion != AppVersion.VNAVI) {
		// The licence check against GPS time runs once per instance, and never in the VNAVI app
		// version.
		isGpsTimestampLicenseCheck = true;
		checkLicenseWithCurrentGps(location);
	    }
	}

	if(AppSettingsManager.Instance().isDevTestRouting()) {
	    ApiTest.doRoutingTest();
	}

	if(!iwLocationManagerGPS.isNetworkProvider(location) && location.hasSpeed()) {
	    float speedms = location.getSpeed();
	    // m/s to km/h: 10 m/s becomes 36 km/h.
	    float speedkmh = (float) (speedms*3.6);

	    SpeedWarner.Instance().doSpeedWarning(speedkmh);
	    BlitzerWarner.Instance().setCurrentSpeed(speedkmh);

	    setCurrentSpeed(speedkmh);

	    MaptripStatisticsManager.Instance().updateLocation(location);

	    try {
		// Errors in fuel-stop reporting are caught so they do not interrupt the location pipeline.
		detectAndReportFuelStop(speedkmh);
	    } catch(Exception ex) {
		;
	    }
	}

	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    if(viewPagerAdapter.getItem(i) != null) {
		viewPagerAdapter.getItem(i).apiGPSLocation(location);
	    }
	}
    }

    @Override
    public void gpsEnabled() { 	}

    @Override
    public void gpsDisabled() {   }

    @Override
    public void gpsFix(boolean available) {
	for(int i=0; i<viewPagerAdapter.getCount(); i++) {
	    if(viewPagerAdapter.getItem(i) != null) {
		viewPagerAdapter.getItem(i).apiGPSFix(available);
	    }
	}
    }

    public void onBoschCameraSpeed(final double cameraSpeedKmh) {
        //wait 5 min
        resetBoschSpeedLimitHandler.start(TIMEOUT_RESET_CAMERA_SPEEDLIMIT);
        // Each reported camera speed restarts the reset timer, so the limit holds while reports
        // keep coming and is reset TIMEOUT_RESET_CAMERA_SPEEDLIMIT after the last one.
        SpeedWarner.Instance().setCameraSpeedlimit(cameraSpeedKmh);
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            viewPagerAdapter.getItem(i).onBoschCameraSpeed(cameraSpeedKmh);
        }
    }

    @Override
    public void onRouteDataUpdate(final RouteData data,
                                  final double curDistanceToDestination, final boolean newData) {

        // blitzer Warner can only be used with an initialized ApiHelper
        // and if the traffic meldungen are set
        if (ApiHelper.isInitialized()
                && PoiSourceHelper.isAvailable(PoiSourceContentType.TRAFFIC)
                && PoiSourceHelper.isAvailableInit(PoiSourceContentType.TRAFFIC)) {
            // Local callers also pass null data with -1 to clear the route data shown after
            // navigation ends or starts.
            for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                viewPagerAdapter.getItem(i).onRouteDataUpdate(data, curDistanceToDestination, newData);
            }
        }
    }

    @Override
    public void onRouteDataUpdateStarted() {
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // VehicleWarnerListener
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void vehicleWarningReceived(final VehicleWarningType restrictionType, final double restrictionValue) {
        // Values are applied on the UI thread, and only while vehicle warnings are enabled.
        Log.i("VehicleWarner", "vehicleWarningReceived " + restrictionType + " value " + restrictionValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppSettingsManager.Instance().showVehicleWarnings()) {
                    VehicleWarner.Instance().setVehicleWarningValues(restrictionType, restrictionValue);
                }
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // SpeedWarnerListener
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void speedLimitReceived(final double limit) {
        // Speed limits reported by the engine become the map limit of the speed warner.
        SpeedWarner.Instance().setMapSpeedlimit(limit);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // ApiListener
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void signpostReceived(final String text, final SignpostType type, final Bitmap bm) {
    }

    @Override
    public void navigationStarted() {
        // Replaces the stored itinerary with the new one and seeds NavigationData with the full
        // route time and length. It shows the destination arrow, cancels any pending arrow hide
        // and closes the dispatcher dialog.
        final FollowMeController followMe = FollowMeController.Instance();
        if (followMe != null) {
            followMe.showRemainingCollectionPoints(false);
        }

        ItineraryHelper.deleteCurrentItineray();
        ItineraryHelper.saveCurrentItinerary();
        final NavigationStatistics statistics = NavigationHelper.getCompleteRouteStatistics(NavigationController.Instance().getNavigation());
        if (statistics != null) {
            NavigationData.updateTime(statistics.getDriveTimeSeconds());
            NavigationData.updateDistance(statistics.getRouteLengthMeters());
        }

        final Waypoint wptCurrentDestination = NavigationController.Instance().getCurrentDestination();
        if (wptCurrentDestination != null) {
            Log.i("CompanionActivity", "navigationStarted currentDestination " + WaypointHelper.getAddressString(wptCurrentDestination, true));
            MapviewerHelper.showDestinationArrow(getApplicationContext(), wptCurrentDestination.getPosition());
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (hideDestinationArrowHandler != null) {
                    hideDestinationArrowHandler.stop();
                }
                // Route data is cleared here only for onboard routes.
                if (!NavigationController.Instance().isOffboardRoute()) {
                    onRouteDataUpdate(null, -1, true);
                }

                closeDispatcherDialog();
            }
        });


        if (AppSettingsManager.Instance().isDevTestBlitzer()) {
            ApiTest.doBlitzerTestOnRoute();
        }
    }

    @Override
    public void laneInfoReceived(final String allArrows,
                                 final String divider, final String relevantArrows) {
    }

    @Override
    public void destinationReached(final int index) {
        // index is the stop just reached. The trip ends if it was the last stop (index == length -
        // 1), the itinerary is empty or there is no navigation. For example, with 3 stops index 2
        // ends it and index 1 moves on to the next destination.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean reset = false;
                if (NavigationController.Instance().getNavigation() == null) {
                    reset = true;
                } else {
                    Itinerary it = NavigationController.Instance().getNavigation().getItinerary();
                    int itnLen = ItineraryHelper.getLength(it);
                    if (it == null) {
                        reset = true;
                    } else if (itnLen - 1 == index || itnLen <= 0) {
                        reset = true;
                    } else {
                        nextDestination = ItineraryHelper.getNextDestination(it);
                        NavigationController.Instance().setDestination(nextDestination);
                    }
                }

                // At the end of a trip, a route saved before a fuel stop resumes, after the fuel
                // saver dialog when there was a saving. A fuel-station trip with a saving shows
                // only that dialog, and every other case finishes without continuing.
                if (reset) {
                    MaptripStatisticsManager.Instance().inc(MaptripStatsType.REACHED_DESTINATIONS, 1);
                    if(RankingServerHandler.Instance() != null) RankingServerHandler.Instance().sendDirect();
                    ItineraryHelper.deleteCurrentItineray();
                    onRouteDataUpdate(null, -1, true);
                    NavigationController.Instance().setDestination(null);
                    if (hideDestinationArrowHandler != null) {
                        hideDestinationArrowHandler.start(TIMEOUT_HIDE_DESTINATION_ARROW);
                    }

                    NavigationData.reset();
                    boolean mayContinueWithNewNavigation = false;
                    if (ItineraryHelper.isMostRecentRouteBeforeDrivingToFuelstationAvailable()) {
                        mayContinueWithNewNavigation = true;
                        //show only if option is enabled and user has fuel saver feature
                        if (savingPerLiterOnFuelstop > 0.0 && FeatureManager.Instance().hasFeature(Feature.FUEL_SAVER)) {
                            showFuelsaverDialog();
                        } else {
                            continueNavigationAfterFuelstationReached();
                        }
                    } else if (NavigationController.Instance().getNavigationToFuelstation() && savingPerLiterOnFuelstop > 0.0) {
                        showFuelsaverDialog();
                        mayContinueWithNewNavigation = false;
                    }
                    if (!mayContinueWithNewNavigation) {
                        doNotContinueWithNavigation();
                    }

                } else {
                    ItineraryHelper.saveCurrentItinerary();
                    if (nextDestination != null) { //just to be sure there is one (should be)
                        MapviewerHelper.showDestinationArrow(getApplicationContext(), nextDestination.getPosition());
                    }
                }
            }
        });
    }

    @Override
    public void destinationInfoReceived(final double secondsToDestination,
                                        final double metersToDestination, final double energyToDestination) {

        Log.v("CompanionActivity",
                "destinationInfoReceived secondsToDestination: " + secondsToDestination + " metersToDestination: " + metersToDestination);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A distance between 20 and 100 m offers the traffic upgrade hint. The controller
                // stores the raw metres. NavigationData gets miles when the unit system is not
                // metric, so 16090 m becomes 10 after dividing by 1.609. The fragments get the raw
                // values.
                double distance = metersToDestination;
                NavigationController.Instance().setCurrentDestinationLength(metersToDestination);
                NavigationController.Instance().setCurrentDestinationTime(secondsToDestination);

                if (distance > 20 && distance < 100) {
                    openUpgradeDialog(UpgradeInfo.TRAFFIC);
                }

                if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
                    distance /= 1.609;
                }

                if (secondsToDestination >= 0) {
                    NavigationData.updateTime(secondsToDestination);
                }

                if (distance >= 0) {
                    NavigationData.updateDistance(distance);
                }

                for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                    viewPagerAdapter.getItem(i).apiNavigationDestinationInfoReceived(secondsToDestination, metersToDestination, energyToDestination);
                }


            }
        });
    }

    @Override
    public void crossingInfoReceived(final String actualStreetName,
                                     final String nextStreetName, final String pictoFileName,
                                     final CrosswayStreetType streetType,
                                     final double metersToCrossing) {
    }

    @Override
    public void corridorInfoReceived(final Position currentPos,
                                     final double currentHeading, final Position matchedPos,
                                     final double matchedHeading, final Position destinationPos,
                                     final double destinationHeading, final double matchedDistanceInMeters,
                                     final double destinationDistanceInMeters,
                                     final int accuracy) {
    }

    @Override
    public void beforeAdviceStarts(final String speechIndependentSentence,
                                   final String additionalAdviceInfo, final String sentence) {
    }

    @Override
    public void rerouting(final Task<Void> task) {
        // Keeps the screen bright for 5000 while rerouting.
        WakeLockManager.Instance().setWakeLockStatus(WakelockStatus.BRIGHT, 5000);
        if (AppSettingsManager.Instance().isDevTestBlitzer()) {
            ApiTest.doBlitzerTestOnRoute();
        }
        if (AppSettingsManager.Instance().isDevTestRoutingMode()) {
            ApiTest.doRoutingModeTest();
        }
    }

    @Override
    public void reroutingFinished(final BaseTask task) {
    }

    @Override
    public boolean onHorizontWarning(HorizontWaypoint wpt) {
        // Returns true when handled: disabled warnings count as handled, and otherwise the dialog
        // opens. Below 10 km/h, or while the activity is inactive, nothing is shown and false is
        // returned.
        boolean handled = false;
        if (isActivityActive) {
            if (!AppSettingsManager.Instance().isHorizontWarningEnabled()) {
                handled = true;
            } else if (NavigationData.getSpeedKmh() < 10) {
                //do not show warning if user stays for example at traffic light
            } else {
                openHorizontWarningDialog(wpt);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void newHorizontAvailable() {
        //nothing to do
    }

    @Override
    public void onPassedWaypoint(HorizontWaypoint wpt) {
        //nothing to do
    }

    @Override
    public void nextHorizontWaypoint(HorizontWaypoint wpt) {
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            viewPagerAdapter.getItem(i).nextHorizontWaypoint(wpt);
        }
    }

    @Override
    public void onRouteCalculationStarted() {
        // routeCalculationResult reports the milliseconds since this timestamp to the statistics.
        timeRoutingStarted = System.currentTimeMillis();
    }

    @Override
    public void routeCalculationResult(final boolean alternative, final ApiError errorcode) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                long diff = System.currentTimeMillis() - timeRoutingStarted;

                Statistics.Instance().trackNavigation(alternative, (int) diff);

                Log.i("CompanionActivity", "routeCalculationResult alternative " + alternative + " error " + errorcode);
                // A failed route sends a route quality report when routequality_id is non-empty,
                // then shows a toast; NETWORK gets its own text. A successful route can still
                // carry a warning code, and each code has its own dialog.
                if (!NavigationController.isRouteOK(errorcode)) {
                    String routeQualityForm = getString(R.string.routequality_id);
                    if (routeQualityForm != null && routeQualityForm.length() > 0) {
                        RouteQualitySender sender = new RouteQualitySender(routeQualityForm);
                        sender.send(errorcode.getIntVal(),
                                NavigationController.Instance().getLastStart(),
                                NavigationController.Instance().getLastDestination());
                    }


                    if (errorcode == ApiError.NETWORK) {
                        Toast.makeText(CompanionActivity.this,
                                R.string.map_toast_no_route_no_network, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Toast.makeText(CompanionActivity.this,
                                R.string.map_toast_no_route, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (errorcode == ApiError.WARNING_ROUTE_DEST_IN_BLOCKED_LEZ) {
                        showLEZWarningDialog();
                    }
                    if (errorcode == ApiError.WARNING_ROUTE_TRUCKATT_VIOLATED) {
                        showRouteTruckattViolationWarningDialog();
                    }
                    if (errorcode == ApiError.WARNING_ROUTE_DESTINATION_MOVED) {
                        showRouteDestinationMovedWarningDialog();
                    }
                    if (errorcode == ApiError.WARNING_ROUTE_VEHICLETYPE_VIOLATED) {
                        showRouteVehicletypeViolationWarningDialog();
                    }
                    if (errorcode == ApiError.WARNING_ROUTE_MULTIPLE_WARNINGS) {
                        showMultipleRouteWarningDialog();
                    }
                    if (errorcode == ApiError.WARNING_ROUTE_RESIDENT_ONLY_VIOLATED) {
                        showResidentialRoadViolationWarningDialog();
                    }
                }
            }
        });
    }

    @Override
    public void routeProgress(final BaseTask task) {

    }

    @Override
    public void onNavigationStopped() {
        // Clears navigation data, the stored itinerary and the destination arrow. After a
        // simulation it asks for a real position update when permissions allow.
        NavigationData.reset();

        ItineraryHelper.deleteCurrentItineray();

        MapviewerHelper.hideDestinationArrow();

        if (hideDestinationArrowHandler != null) {
            hideDestinationArrowHandler.stop();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CompanionActivity.this.onRouteDataUpdate(null, -1, true);

                // after a simulation, update to the best possible real position
                if (NavigationController.Instance().isSimulation()) {
                    try {
                        if (CompanionActivity.this.hasAllPermissions()) {
                            ApiHelper.Instance().getLocationManager().doBestPossibleUpdate();
                        }
                    } catch (final NullPointerException e) {
                        // nothing to do
                    }
                }
            }
        });
    }

    @Override
    public void routeUpdate(RouteComparison routeComparison) {
        onRouteUpdate(routeComparison);
    }

    @Override
    public void routeUpdateNewRoute() {
        //nothing to do
    }

    @Override
    public void referenceRouteStarted(final ApiError result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!NavigationController.isRouteOK(result)) {
                    Toast.makeText(CompanionActivity.this,
                            R.string.map_toast_no_route, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    @Override
    public void openLRRouteStarted(final ApiError result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!NavigationController.isRouteOK(result)) {
                    Toast.makeText(CompanionActivity.this,
                            R.string.map_toast_no_route,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Start navigation without any checks
     */
    private void startNavigation(final Waypoint wpt, final boolean simulation) {
        if (wpt != null) {
            // Add first destination
            final Itinerary itinerary = new Itinerary();
            // The itinerary runs from the current GPS position to the waypoint.
            itinerary.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
            itinerary.appendWaypoint(wpt);

            startNavigation(itinerary, simulation);
        }
    }

    /**
     * Start navigation without any checks
     */
    private void startNavigation(final Itinerary itinerary,
                                 final boolean simulation) {

        // The pages are told first, then the start is counted for statistics and guidance is
        // started through the licence query.
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            viewPagerAdapter.getItem(i).onBeforeNavigationIsStarted(simulation);
        }

        ItineraryHelper.log(itinerary);
        MaptripStatisticsManager.Instance().inc(MaptripStatsType.STARTED_NAVIGATIONS, 1);
        startLicensedGuidance(itinerary, simulation, false);
    }

    private void startLicensedGuidance(final Itinerary itn, final boolean simulate, final boolean alternative) {
        // Guidance starts only after the licence query answers. A query message is shown, and its
        // OK stops guidance. Without a message, the licence may require killing the app, and
        // guidance starts when allowed. Each call replaces the licence manager's listener.
        Log.d("CompanionActivity", "startLicensedGuidance");
        LicenseManager.Instance().setListener(new LicenseManagerListener() {
            @Override
            public void queryResponse(boolean successful, boolean connectionError) {
                final String message = LicenseManager.Instance().getQueryMessage();
                if (message.length() != 0) {
                    AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this).setMessage(message)
                            .setTitle(R.string.network_title).setCancelable(false)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.i("LicensedGuidanceStarter", "queryresponst message");
                                    NavigationController.Instance().stopRouteGuidance();
                                }
                            });

                    try {
                        builder.show();
                    } catch (Exception e) {
                        // ignore: dialog could not be shown
                    }

                } else {
                    Log.i("LicensedGuidanceStarter", "queryresponst no message");
                    if (LicenseManager.Instance().killApp()) {
                        exitApplication();
                    }
                    if (LicenseManager.Instance().isGuidanceAllowed()) {
                        startGuidance(itn, simulate, false);
                    }
                }
            }

            @Override
            public void loggingResponse(boolean successful, boolean connectionError) {
            }
        });
        LicenseManager.Instance().doQuery();
    }

    private boolean startGuidance(final Itinerary itn, final boolean simulate, final boolean noLicenseLog) {
        // Logs the guidance to the licence manager unless noLicenseLog is set, starts the
        // itinerary and marks that the user has navigated. Always returns true.
        Log.d("CompanionActivity", "startGuidance sim " + simulate);

        if (!noLicenseLog) {
            LicenseManager.Instance().doLogGuidance();
        }
        LicenseManager.Instance().navigationStarted();

        String trackName = "Navigation_started";
        Statistics.Instance().trackActivity(trackName);

        if (viewPagerAdapter != null) {
            for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                viewPagerAdapter.getItem(i).trackActiveFragment();
            }
        }
        Log.d("CompanionMapFragment", "startGuidance itinerary");
        NavigationController.Instance().startItineraryNavigation(itn, simulate);
        AppSettingsManager.Instance().setHasNavigated();
        return true;
    }

    public void startFollowMe(String followMeFile, boolean simulate) {
        // Closes the start dialogs and stops any guidance before loading the follow-me file.
        Log.i("CompanionActivity", "startFollowMe " + followMeFile + " sim " + simulate);
        closeDispatcherDialog();
        closeEvacuationDialog();
        FollowMeController.Instance().stopRouteGuidance(true);
        NavigationController.Instance().stopRouteGuidance();
        if (FollowMeController.Instance().isRouteGuidanceActive()) {
            FollowMeController.Instance().stopRouteGuidance(true);
        }
        FollowMeController.Instance().startFollowMeRouteNavigation(followMeFile, simulate);

    }

	/**
	 * Starts a reference route navigation
	 * @param simulate true if navigation should be simulated, false otherwise
	 */
	public void startRefRoute(final String refRouteFile, final boolean simulate, final boolean ignoreStart, final boolean showRefRouteAdvice) {
		closeDispatcherDialog();
		closeEvacuationDialog();

		FollowMeController.Instance().stopRouteGuidance();
		NavigationController.Instance().stopRouteGuidance();

		// Without the advice it starts at once. With the advice, the continue button starts the
		// route, and the checkbox writes the don't-show setting on every toggle.
		if (showRefRouteAdvice == false) {
			NavigationController.Instance().startRefRouteNavigation(refRouteFile, simulate, ignoreStart);
		} else {
			final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
			builder.setTitle(R.string.advice);
			LayoutInflater inflater = (LayoutInflater) CompanionActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.alert_dialog_checkbox, null);

			TextView tv = (TextView) layout.findViewById(R.id.message);
			tv.setText(R.string.map_refroute_advice);

			CheckBox cb = (CheckBox) layout.findViewById(R.id.dont_show_next_time_checkbox);
			cb.setChecked(false);

			cb.setText(R.string.not_again);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						AppSettingsManager.Instance().setShowRefRouteAdvice(false);
					} else {
						AppSettingsManager.Instance().setShowRefRouteAdvice(true);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.contin, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NavigationController.Instance().startRefRouteNavigation(refRouteFile, simulate, ignoreStart);
				}
			});
			builder.setView(layout);
			Dialog dlg = AlertDialogBuilderFactory.createDialog(builder);
			tv.setTag(dlg);
			cb.setTag(dlg);
			try {
				dlg.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts an OpenLR navigation
	 *
	 * @param simulate true if navigation should be simulated, false otherwise
	 */
	public void startOpenLR(final String openLRFile, final boolean simulate) {
		// Stops both kinds of guidance before the OpenLR route starts.
		FollowMeController.Instance().stopRouteGuidance();
		NavigationController.Instance().stopRouteGuidance();
		NavigationController.Instance().startOpenLRNavigation(openLRFile, simulate);
	}

	@Override
	public void OnFollowMeStarted() {
		// During follow-me guidance the pager stays on its page: swiping is disabled on start and
		// continue, and enabled again on stop, pause or error.
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(true);
				closeDispatcherDialog();
				closeEvacuationDialog();
			}
		});
	}

	@Override
	public void OnFollowMeStopped() {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(false);
			}
		});
	}

	@Override
	public void OnFollowMePaused() {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(false);
			}
		});
	}

	@Override
	public void OnFollowMeContinued() {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(true);
			}
		});
	}

	@Override
	public void OnStartFollowMeError(ApiError err) {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(false);
			}
		});
	}

	@Override
	public void followMeRouteProgress(final double progressInPercent) {

	}

	@Override
	public void followMeEvent(final int event, final String formattedEvent) {

	}

	@Override
	public void followMeAction(final de.velravik.android.maptripapi.enums.FmrActionType actionType,
							   final String actionText) {

	}

	@Override
	public void onLocationProcessingModeChanged() {

		// The frame rate is limited only while the map follows the car.
		MapviewerActionOnGps action = GpsHelper.Instance().getMapviewerActionOnGps();
		if (action == MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON) {
			// limit the frame rate to the configured navigation frame rate
			ApiHelper.Instance().setMapviewerMaxFrameRate(AppSettingsManager.Instance().getMapviewerNavigationFrameRate());
		} else {
			// remove the limits in non navigation mode
			ApiHelper.Instance().setMapviewerMaxFrameRate(0);
		}
	}

	@Override
	public void onBlitzerWarningVisual(boolean soundenabled, boolean visualenabled, int blitzer_id, BlitzerType blitzer_type, double distance) {

	}

	@Override
	public void onBlitzerWarnerAcoustic(boolean startWarning, AssetFileDescriptor afd) {

	}

	@Override
	public void onBlitzerSpeed(double progress) {

	}

	@Override
	public void onBlitzerPassed(String Blitzerid, String BlitzerStreet, BlitzerType selectedBlitzerType) {
		// Counted first, so the check below sees the new value. Fixed cameras offer the upgrade at
		// counts 0, 10, 20 and so on. Mobile cameras open a confirm dialog and count toward the
		// ranking statistics.
		blitzerCnt++;

		openCameraPassedConfirmDialog(Blitzerid, BlitzerStreet, selectedBlitzerType);
        if (selectedBlitzerType == BlitzerType.CAMERA_FIXED && blitzerCnt % 10 == 0) {
            openUpgradeDialog(UpgradeInfo.BLITZER);
        }

		if (selectedBlitzerType == BlitzerType.CAMERA_MOBILE) {
			MaptripStatisticsManager.Instance().inc(MaptripStatsType.BLITZER_REACHED, 1);
		}
	}

	@Override
	public void onBlitzerCategoryAvailable() {

	}

	public void openCameraPassedConfirmDialog(String BlitzerId, String BlitzerStreet, BlitzerType selectedBlitzerType){
		// Only mobile cameras ask for confirmation, and not while a car is connected. Any dialog
		// under the shared "dialog" tag is replaced.
		if (!MySpinHelper.Instance().isConnected()) {
			if (selectedBlitzerType == BlitzerType.CAMERA_MOBILE) {				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				
				CameraReportConfirmFragment newFragment = new CameraReportConfirmFragment();
				newFragment.setCancelable(false);
				newFragment.setBlitzerId(BlitzerId);
				newFragment.setBlitzerStreetname(BlitzerStreet);
				newFragment.setBlitzertypInfo(selectedBlitzerType);
	
				try {
					newFragment.show(ft, "dialog");
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onCameraReportConfirmed() {

	}

	@Override
	public void onCameraReportRejected() {

	}

	private String buildDescriptionString(Waypoint wpt)
	{
		// City and street, joined by ", " only when both are non-empty, for example "Town, Main
		// St". A null waypoint gives an empty string.
		String s = new String();
		if(wpt != null)
		{
			s = wpt.getCity();
			if (wpt.getStreet().length() > 0 && wpt.getCity().length() > 0)
				s = s.concat(", ");
			s = s.concat(wpt.getStreet());
		}
		return s;
	}

	private void showContinueNavigationToNextDestinationAlert(Waypoint wptReached, Waypoint wptNext)
	{
		// %%1 and %%2 in the question text are replaced by the reached and the next stop. The yes
		// action also runs by itself after DELAY_BEFORE_DEFAULT_ACTION.
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.go_on_routing_title);
		String s = getResources().getText(R.string.go_on_routing_question).toString();
		String sMsg1 = buildDescriptionString(wptReached);
		String sMsg2 = buildDescriptionString(wptNext);
		s = s.replace("%%1", sMsg1).replace("%%2", sMsg2);
		builder.setMessage(s);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continueNavigationToNextDestination();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelNavigationToNextDestination();
			}
		});

		delayBeforeContinueNavigation = new TimeoutHandler(new TimeoutHandlerListener()
		{
			@Override
			public void timeout() {
				continueNavigationToNextDestination();
			}
		});

		delayBeforeContinueNavigation.start(DELAY_BEFORE_DEFAULT_ACTION);

		Dialog dlg = AlertDialogBuilderFactory.createDialog(builder);
		dlg.show();
	}

	private void doNotContinueWithNavigation() {
		// Acts only when no follow-me collection points remain. After 10000 the
		// successful-navigation counter increases, and each fifth count opens the feedback dialog.
		// The map goes back to following the car at once.
		if (FollowMeController.Instance().getRemainingCollectionPointsNum() <= 0) {
            // after a delay, show the feedback dialog every x successful navigations
            doNotContinueWithNavigationHandler = new TimeoutHandler(new TimeoutHandlerListener() {
                @Override
                public void timeout() {
                    if (AppSettingsManager.Instance().isFeedbackEnabled() && AppSettingsManager.Instance().showRouteQualityDialog()) {
                        int cnt = AppSettingsManager.Instance().increaseSuccessfulNavigationCounter();
                        if (cnt % SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK == 0) {
                            FeedbackDialogProvider dialogProvider = new FeedbackDialogProvider(true);
                            dialogProvider.showFeedbackDialog(CompanionActivity.this);
                        }
                    }
                }
            });
            doNotContinueWithNavigationHandler.start(10000);

			ItineraryHelper.deleteTemporaryItinerary();
			GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
			MapviewerHelper.updateCarIcon(this);
		}
	}

	private void continueNavigationToNextDestination()
	{
	}

	private void cancelNavigationToNextDestination()
	{
		// Answering no stops the current route guidance.
		NavigationController.Instance().stopRouteGuidance();
	}

	public void continueNavigationAfterFuelstationReached()
	{
		// Reloads the route saved before the fuel stop. If it loads, it restarts from the current
		// position through an itinerary intent to this activity, which onNewIntent handles. The
		// fuel-station mark is cleared either way.
		Itinerary itn = new Itinerary();
		ApiError error = itn.loadFromFile(ItineraryHelper.getMostRecentRouteBeforeDrivingToFuelstationFilename());
		if(error == ApiError.OK)
		{
			ItineraryHelper.deleteTemporaryItinerary();
			itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
			Intent intent = new Intent(this, CompanionActivity.class);
			intent.putExtra("itinerary", itn);
			startActivity(intent);
		}
		if(NavigationController.Instance().getNavigationToFuelstation()) {
            NavigationController.Instance().setNavigationToFuelstation(false);
        }
	}

	private void executeCallingAppRequest() {
		// A calling-app destination replaces the current itinerary; a request already handled is
		// skipped.
		Log.i("CompanionMapFragment", "executeCallingAppRequest");

        if (AppSettingsManager.Instance().getCallingAppData().wasHandled()) return;
        // we got a calling app waypoint, delete current
        // itinerary
        ItineraryHelper.deleteCurrentItineray();

		Log.i("CompanionMapFragment", "executeCallingAppRequest callingAppData");
		continueCallingAppExecution();
	}

	private void continueCallingAppExecution() {
        // Coordinates start at once. An address is geocoded online when allowed and enabled, or
        // onboard by calling the same listener with null. The request is marked handled right
        // away, even while online geocoding is still running, so later messages do not repeat it.
        if (AppSettingsManager.Instance().getCallingAppData().wasHandled()) return;

        boolean useOnlineGeocoder;

        if (AppSettingsManager.Instance().isOnlineGeocodingAllowed() && AppSettingsManager.Instance().isOnlineGeocodingEnabled())
            useOnlineGeocoder = true;
        else
            useOnlineGeocoder = false;

        final Waypoint callinAppWpt = AppSettingsManager.Instance().getCallingAppData().getWaypoint();

        Log.i("CompanionMapFragment", "executeCallingAppRequest waypoint " + callinAppWpt);

        if (AppSettingsManager.Instance().getCallingAppData().isLocationSet()) {
            Log.i("CompanionMapFragment", "callingApp got coordinate location");
            tempCallingAppWaypoint = callinAppWpt;
            handleCallingAppWaypoint();
        } else if (AppSettingsManager.Instance().getCallingAppData().isAddressSet()) {
            final OnlineGeocodingFinishedListener listener = new OnlineGeocodingFinishedListener() {
                @Override
                public void onGeocodingFinished(List<Waypoint> waypoint) {
                    Log.i("CompanionMapFragment", "callingApp onGeocodingFinished " + waypoint);
                    if (waypoint != null) {
                        tempCallingAppWaypoint = waypoint.get(0);
                    } else {
                        Log.i("CompanionMapFragment", "callingApp do onboard geocoding");

                        // This runs when the online geocoder returns null, or directly when online
                        // geocoding is off. If the onboard lookup also finds nothing, there is no
                        // destination.
                        tempCallingAppWaypoint = GeocoderHelper.listAndGeocodeSingleAddress(callinAppWpt);
                    }

					if (tempCallingAppWaypoint != null) {
						handleCallingAppWaypoint();
					}
                }
            };

            if (useOnlineGeocoder) {
                Log.i("CompanionMapFragment", "callingApp useOnlineGeocoder");
                OnlineGeocoder geocoder = new OnlineGeocoder(callinAppWpt, listener, CompanionActivity.this);
                geocoder.doQuery();
            } else {
                Log.i("CompanionMapFragment", "callingApp use Onboard Geocoder");

                listener.onGeocodingFinished(null);
            }
        }
        AppSettingsManager.Instance().getCallingAppData().setHandled();
	}


    private void showNextCallingAppBanner() {
        // Shows the banner at callingAppIndex and advances the index, wrapping to 0; with 3 apps
        // the order is 0, 1, 2, 0. Installed apps are launched, and others open their store page
        // built from appstore_prefix.
        if (bannerToShowList == null || bannerToShowList.size() == 0 ) {
            return;
        }

        if (callingAppIndex >= bannerToShowList.size()) {
            callingAppIndex = 0;
        }

        CallingApp app = bannerToShowList.get(callingAppIndex);
        if (app != null) {
            Uri logoPath = app.getBannerUri();
            Intent launchIntent;
            if (app.isInstalled()) {
                launchIntent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(R.string.appstore_prefix) + app.getPackageName()));
            }

            setBanner(logoPath, launchIntent);
            callingAppIndex++;
        }
    }

    private void setBanner(Uri logoPath, Intent launchIntent) {
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            viewPagerAdapter.getItem(i).setBanner(logoPath, launchIntent);
        }
    }

    public void setBanner() {
        // Stops any rotation, then picks a banner. When another app started this one, that app's
        // banner is used. Otherwise a UGC banner with a valid licence is used, or, for a
        // standalone non-full licence, the rotation through standalone and commercial apps: first
        // after 1000, then every 20000.
        UgcLogin userGeneratedContentLogin = new UgcLogin();
        UgcData data = new UgcData(userGeneratedContentLogin, ApiHelper.getUserDataPath());

        if (bannerChangeHandler != null) {
            bannerChangeHandler.stop();
        }


        //Check For CallingApp
        if (AppSettingsManager.Instance().isCallingApp()) {
            if (CallingAppManager.Instance() != null) {
                CallingApp callingApp = CallingAppManager.Instance().getCallingApp(LicenseManager.Instance().getCallingApp());
                setBanner(callingApp.getBannerUri(), getPackageManager().getLaunchIntentForPackage(callingApp.getPackageName()));
            }
        } else {
            // check for custom banner from UGC data
            if (!data.getBannerPath().isEmpty() && userGeneratedContentLogin.isLicenceValid()) {
                setBanner(Uri.parse(data.getBannerPath()), new Intent());
            } else if (LicenseManager.Instance().isStandAlone() && !LicenseManager.Instance().isFullLicense()) {
                bannerToShowList = new ArrayList<CallingApp>();

                if (CallingAppManager.Instance() != null) {
                    bannerToShowList = CallingAppManager.Instance().getCallingAppsStandAlone();
                    bannerToShowList.addAll(CallingAppManager.Instance().getCallingAppsCommercials());
                }

                bannerChangeHandler = new TimeoutHandler(new TimeoutHandlerListener() {
					@Override
					public void timeout() {
						showNextCallingAppBanner();
						bannerChangeHandler.start(20000);
					}
				});

				showNextCallingAppBanner();
				bannerChangeHandler.start(1000);
            }
        }
    }

	private void handleCallingAppWaypoint() {
		// The destination is named with the calling-app prefix and that app's name before a real
		// navigation starts.
		if (tempCallingAppWaypoint != null) {
			Log.i("CompanionMapFragment", "handleCallingAppWaypoint " + tempCallingAppWaypoint);
			String callingAppName = SystemManager.Instance().getPackageAppName(LicenseManager.Instance().getCallingApp());


			if (callingAppName != null && tempCallingAppWaypoint != null) {
				String address_prefix = getResources().getString(R.string.map_recent_calling_app_destination);
				callingAppName = address_prefix + " " + callingAppName;
				tempCallingAppWaypoint.setName(callingAppName);
			}
			startNavigation(tempCallingAppWaypoint, false);
		}
	}

	public int getViewPageCount() {
		return viewPagerAdapter == null ? 0 : viewPagerAdapter.getCount();
	}

	public void stopGpxRecording() {
		// After confirmation, GPS recording stops, the recording buttons hide and the itinerary
		// folders are rescanned.
		final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.stop_gpx_recording);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GpsHelper.stopGpsRecording();

				for (int i = 0; i < CompanionActivity.this.viewPagerAdapter.getCount(); i++) {
					CompanionActivity.this.viewPagerAdapter.getItem(i).showGpxRecordingButton(false);
				}
				ItineraryHelper.rescanItinerayDirs();
			}
		});
		Dialog dialogGPS = AlertDialogBuilderFactory.createDialog(builder);
		try {
			dialogGPS.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Switches to or from the alternative theme and updates the layout elements.
	 *
	 * @param enable
	 *            true enables the alternative theme
	 */
	public void useAlternativeTheme(boolean enable) {

		// Writes the static flag that the GPS listener compares against.
		useAlternativeTheme = enable;

		updateLayoutElements();
	}
	
	/**
	 * Resets all layout elements of this activity.
	 */
	private void resetLayoutElements() {
		// Clears the custom view classes' stored state when the activity is destroyed.
		FontTextView.reset();
		iwLinearLayout.reset();
		iwRelativeLayout.reset();
		iwImageView.reset();
	}

	/**
	 * Enables/disables the swipe events of the viewpager structure.
	 *
	 * @param val true ? swipe events will be ignored
	 */
	public void setSwipeEventsDisabled(boolean val) {
		if (viewPager != null) {
			viewPager.setSwipeEventsDisabled(val);
		}
	}

	/**
	 * Returns if the swipe events of the viewpager structure are disabled.
	 * @return true ? swipe events are ignored
	 */
	public boolean isSwipeEventsDisabled() {
		return viewPager == null ? false : viewPager.isSwipeEventsDisabled();
	}

	private void updateLayoutElements (){
		// Applies the static theme flag to every custom view class on the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				FontTextView.useAlternativeTextColor(CompanionActivity.this, useAlternativeTheme);
				iwLinearLayout.useAlternativeBackground(CompanionActivity.this,useAlternativeTheme);
				iwRelativeLayout.useAlternativeBackground(CompanionActivity.this,useAlternativeTheme);	
				iwImageView.useAlternativeSrc(CompanionActivity.this, useAlternativeTheme);
				
			}});
		
	}
	
	@Override
	public void onDismissDialogFragment(int dialogID) {
		// Dispatcher or evacuation: forget the dialog, looking it up by tag if the field was lost,
		// then restore the GUI and arrows. Fuel saver: resume the saved route, send the ranking,
		// and after 2000 ms offer the fuel upgrade. Tour: allow the dispatcher. Camera confirm:
		// offer the trial upgrade, or the full one on every tenth pass. All fragments are told
		// about every dismissal.
		Log.i(CompanionActivity.class.getSimpleName(), "onDismissDialogFragment " + dialogID);
		if (dialogID == Constants.DIALOG_FRAGMENT_DISPATCHER) {
			if (dispatcherDialog == null) {	    		 
				dispatcherDialog = (DispatcherDlgFragment) getSupportFragmentManager().findFragmentByTag("dispatcherdialog");
				// When no dispatcher dialog is found, the method returns before the fragments are
				// notified.
				if(dispatcherDialog == null){ 
					return;
				}
				
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.remove(dispatcherDialog);
			}
	    	 
	    	 if (dispatcherDialog != null) {
	    		 dispatcherDialog = null;
	    		 for (int i=0;i<viewPagerAdapter.getCount();++i) {
	    			 viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
	    		 }
	    		 showAndDisableViewPagerArrows(currentViewPagerIndex);
	    	 }
		} else if(dialogID == Constants.DIALOG_FRAGMENT_FUELSAVER) {
			
			continueNavigationAfterFuelstationReached();
			RankingServerHandler.Instance().sendDirect();
			//Kurze Zeit warten und dann upgrade Dialog anzeigen
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable (){
				public void run (){
					CompanionActivity.this.openUpgradeDialog(UpgradeInfo.FUEL_TEST);
				}
			}, 2000);
			
		} else if (dialogID == Constants.DIALOG_FRAGMENT_INTRO_TOUR) {
			fragmentIntroGalleryDialog = null;
			openDispatcherDialog();
		} else if (dialogID == Constants.DIALOG_FRAGMENT_CAMERA_CONFIRM) {
						
			boolean blitzerUpDialog = openUpgradeDialog(UpgradeInfo.BLITZER_TEST);
			if (!blitzerUpDialog) {
				if (blitzerCnt%10==0) {
					openUpgradeDialog(UpgradeInfo.BLITZER);
				}
			}
			
		} else if(dialogID == Constants.DIALOG_FRAGMENT_EVACUATION){
			if (evacuationDialog == null) {	    		 
				evacuationDialog = (EvacuationDlgFragment) getSupportFragmentManager().findFragmentByTag("Evacuationdialog");
				if(evacuationDialog == null){ 
					return;
				}
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	            ft.remove(evacuationDialog);
			}
	    	 
	    	 if (evacuationDialog != null) {
	    		 evacuationDialog = null;
	    		 for (int i=0;i<viewPagerAdapter.getCount();++i) {
	    			 viewPagerAdapter.getItem(i).setAllGuiElementsVisible(true);
	    		 }
	    		 showAndDisableViewPagerArrows(currentViewPagerIndex);
	    	 }
		}
		for (int i=0;i<viewPagerAdapter.getCount();++i) {
			viewPagerAdapter.getItem(i).onDismissDialogFragment(dialogID);
		}
	}
	@Override
	public void onSendMessageFromFragment (int dialogID,String msg) {
		// The "evacuate" message from a fragment deletes the temporary itinerary and opens the
		// evacuation route dialog.
		if (msg.equals("evacuate")) {
			openEvacuateRouteDialogAndStartEvacuation();
		}
	}
	
	public void openEvacuateRouteDialogAndStartEvacuation() {
		ItineraryHelper.deleteTemporaryItinerary();
		openEvacuateRouteDialog();
	}
	
    private boolean isMapSwitchingActive() {
    	if (viewPager==null) return false;
    	return viewPager.isViewPagerActive() || CompanionFragment.isDialogWithMapActive() || isMapSwitchingActive;
    }
    public void setActiveFragment(final FragmentType fragment) {
    	// Ignored while swiping, a map dialog or a map switch is active. In the posted runnable an
    	// unknown type or the current page does nothing. Otherwise fragments get onStartScrolling,
    	// the page switches, and notifyFragmentSelected runs before the index is updated.
    	if (viewPager==null) return;
    	Log.i(CompanionActivity.class.getSimpleName(), "setActiveFragment " + fragment + " viewpageractive " +  viewPager.isViewPagerActive() + " isDialogWithMapActive " + CompanionFragment.isDialogWithMapActive());
    	if (viewPager.isViewPagerActive() || CompanionFragment.isDialogWithMapActive() || isMapSwitchingActive)return;

    	viewPager.post(new Runnable() {			
			@Override
			public void run() {
				int index = viewPagerAdapter.getItemIndex(fragment);
		    	if (index==-1) return;
		    	if (currentViewPagerIndex!=index) {
				    Log.i(CompanionActivity.class.getSimpleName(), "setActiveFragment " + String.valueOf(fragment));
				    for (int i=0;i<viewPagerAdapter.getCount();++i) {
				    	IViewpagerFragmentLifecycle fragmentToNotify = viewPagerAdapter.getItem(i);
			        	  fragmentToNotify.onStartScrolling();
				    }            
				    viewPager.setCurrentItem(index);
				    notifyFragmentSelected(index);
				    currentViewPagerIndex = index;
		    	}
			}
		});

	}

	private void hideViewPagerArrows() {
		View arrowright = findViewById(R.id.viewpager_arrow_right);
		if (arrowright!=null) {
			arrowright.setVisibility(View.GONE);
		}
		View arrowleft = findViewById(R.id.viewpager_arrow_left);
		if (arrowleft!=null) {
			arrowleft.setVisibility(View.GONE);
		}			
		
	}
	private void showAndDisableViewPagerArrows(int newPosition) {
		// The arrows point to existing neighbours: with 3 pages, page 0 shows only the right
		// arrow, page 1 both and page 2 only the left. With one page, or during follow-me guidance
		// or recording, they are hidden. They fade in over 200, and 2000 later fade and slide out
		// over 700.
		if (hideViewPagerArrowsHandler!=null) {
			hideViewPagerArrowsHandler.reset();
		}
		final int maxIndex = viewPagerAdapter.getCount()-1;
		if (maxIndex<1 || FollowMeController.Instance().isRouteGuidanceActive() || GpsHelper.isFollowmeRecording()) {
			hideViewPagerArrows();
			return;
		}
		final boolean rightVisible = newPosition<maxIndex;
		final boolean leftVisible = newPosition>0;
		Log.i(CompanionActivity.class.getSimpleName(), "showAndDisableViewPagerArrows " + newPosition + " leftVisible " + leftVisible + " rightVisible " + rightVisible);

		final View arrowright = findViewById(R.id.viewpager_arrow_right);
		final View arrowleft = findViewById(R.id.viewpager_arrow_left);
		if (arrowright==null || arrowleft==null) return;
		int animationTime = 200;
		if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
			arrowright.setTranslationX(0);
			arrowleft.setTranslationX(0);
			ObjectAnimator rightanim = ObjectAnimator.ofFloat(arrowright, View.ALPHA, 0,1);
			rightanim.setDuration(animationTime);
			ObjectAnimator leftanim = ObjectAnimator.ofFloat(arrowleft, View.ALPHA, 0,1);
			leftanim.setDuration(animationTime);
			AnimatorSet set = new AnimatorSet();            
            if (leftVisible) set.play(leftanim);
            if (rightVisible) set.play(rightanim); 
            set.addListener(new Animator.AnimatorListener() {				
				@Override
				public void onAnimationStart(Animator animation) {
					arrowright.setVisibility((rightVisible) ? View.VISIBLE : View.GONE);
					arrowleft.setVisibility((leftVisible) ? View.VISIBLE : View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			set.start();
            
		} else {
			arrowright.setVisibility((rightVisible) ? View.VISIBLE : View.GONE);
			arrowleft.setVisibility((leftVisible) ? View.VISIBLE : View.GONE);
		}
		hideViewPagerArrowsHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB) {
					int animationTime = 700;
					
					ObjectAnimator rightanim = ObjectAnimator.ofFloat(arrowright, View.ALPHA, 1,0);
					rightanim.setDuration(animationTime);
					ObjectAnimator right2anim = ObjectAnimator.ofFloat(arrowright, View.TRANSLATION_X, 0, arrowright.getWidth());
					right2anim.setDuration(animationTime);
					ObjectAnimator leftanim = ObjectAnimator.ofFloat(arrowleft, View.ALPHA, 1,0);
					leftanim.setDuration(animationTime);
					ObjectAnimator left2anim = ObjectAnimator.ofFloat(arrowleft, View.TRANSLATION_X, 0, -arrowleft.getWidth());					
					left2anim.setDuration(animationTime);
					AnimatorSet set = new AnimatorSet();                    
		            if (leftVisible) {
		            	set.play(leftanim);
		            	set.play(left2anim);
		            }
		            if (rightVisible) {
		            	set.play(rightanim);
		            	set.play(right2anim);
		            } 
		            set.addListener(new Animator.AnimatorListener() {				
						@Override
						public void onAnimationStart(Animator animation) {}
						
						@Override
						public void onAnimationRepeat(Animator animation) {}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							arrowright.setVisibility(View.GONE);
							arrowleft.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {}
					});
		            set.start();
				} else {
					arrowright.setVisibility(View.GONE);
					arrowleft.setVisibility(View.GONE);
				}
				
			}
		});
		hideViewPagerArrowsHandler.start(2000);
		
	}
	
	private void showFuelsaverDialog() {
		// The fuel saver dialog receives the stored fuel-stop values and the preferred fuel type,
		// replacing a dialog with the same tag.
		if (FeatureManager.Instance().hasFeature(Feature.FUEL_SAVER)) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    Fragment prev = getSupportFragmentManager().findFragmentByTag("fuelsaverdialog");
		    if (prev != null) {
		        ft.remove(prev);
		    }
		    ft.addToBackStack(null);
	
		    FuelsaverDlgFragment fuelsaverDialog = new FuelsaverDlgFragment();
		    fuelsaverDialog.setCancelable(false);
	
		    fuelsaverDialog.setSavingPerLiter(savingPerLiterOnFuelstop);
		    fuelsaverDialog.setOriginalPricePerLiter(originalPricePerLiter);
		    fuelsaverDialog.setFueltype(AppSettingsManager.Instance().getPreferredFueltype().toString());
		    fuelsaverDialog.setFuelsationBrand(fuelstationbrand);
		    try {
		    	fuelsaverDialog.show(ft, "fuelsaverdialog");
		    } catch (Exception e) {
		    }
		}
	}
	
	public void showTestFuelsaverDialog () {
		// Fills in fixed sample values and shows the fuel saver dialog.
		savingPerLiterOnFuelstop=0.04;
	    originalPricePerLiter=1.089;
	    fuelstationbrand="Minol";
	    showFuelsaverDialog();
	}

    
	@Override
	public void connectionStatusPlayServices(boolean connected) {
		
	}
	
	
	private void checkUploadBreakpadFiles() {
		// Uploads crash dump files only over Wi-Fi or with the SENDDUMP config.
		if (SystemManager.Instance().isWifiConnected() || AppConfigManager.Instance().hasConfig(AppConfig.SENDDUMP)) {
			if (breakpad==null) {
				breakpad=new BreakpadUploader();
			}
			if (breakpad.checkDumpFilesAvailable(ApiHelper.getUserDataPath())) {
				breakpad.doUpload();
			}
		}
	}

	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the camera and record-audio request codes are passed on to the pager fragments.
		// Other codes are ignored.
		if(requestCode == START_BOSCH_REQUEST_CODE || requestCode == RECORD_AUDIO_FOR_SPEECH_RECOGNITION_REQUEST_CODE) {
	           for (int i=0;i<viewPagerAdapter.getCount();++i) {
	            	viewPagerAdapter.getItem(i).onRequestPermissionsResult(requestCode,permissions,grantResults);
	            }      
		}
	}
	

	public void onClickButtonBlaulichtRoute() {
		// Toggles the reckless routing radius: a positive radius becomes 0, and 0 becomes the
		// configured length.
		boolean b = Navigation.getRouteRecklessRadiusMeters()>0;
		if (b) {
			Navigation.setRouteRecklessRadiusMeters(0);			
		} else {
			Navigation.setRouteRecklessRadiusMeters(  AppSettingsManager.Instance().getRecklessRoutingLength());
		}
	}
	

	
	
	private void detectAndReportFuelStop(float speedkmh) {
		// Reports arrival at the chosen fuel station once. The car must stay at or below 4 km/h
		// for longer than 300000 ms while within 500 m of the station. The approach URL then
		// carries the station id and both positions, and fuelstopWpt is cleared. For example, 6
		// minutes stopped 200 m away reports, while 6 minutes stopped 900 m away restarts the
		// wait.
		if (fuelstopWpt==null) return;
		final long timeFuelstationStopWaitMs=300000; //5min
		final double fuelstationInRadiusMeter=500;
		long curTime=SystemClock.elapsedRealtime();
		if (speedkmh>4) {
			timestampStopped=curTime;
		} else {
			if (curTime-timestampStopped>timeFuelstationStopWaitMs) { //parked the car for some minutes before reporting
				Position curWGS84=PositionHelper.getCurrentGpsPositionWgsProj();
				Position fuelWGS84=ProjectionHelper.getWGS84FromMercator(fuelstopWpt.getPosition());
				double distance=PositionHelper.getWGS84Distance(fuelWGS84, curWGS84);
				if (distance<fuelstationInRadiusMeter && distance>0 && FeatureManager.Instance().hasFeature(Feature.REPORT_FUELSTATIONS)) {
					String fuelstationId=UserAttributeHelper.getString(fuelstopWpt, "id");
					StringBuffer buf=new StringBuffer(this.getString(R.string.server_fuel_approach));					
					buf.append("?id="+fuelstationId);
					buf.append("&fuellat="+fuelWGS84.getLatitude());
					buf.append("&fuellon="+fuelWGS84.getLongitude());
					buf.append("&lat="+curWGS84.getLatitude());
					buf.append("&lon="+curWGS84.getLongitude());
					buf.append("&distance="+distance);
					DownloadTask dl=new DownloadTask(null);
					dl.startDownload(buf.toString());
					fuelstopWpt=null;
				} else {
					timestampStopped=curTime;
				}
			}			
		}
	}
	/**
	 * Writes only the $GPRMC part of each NMEA chunk to the log. If open fails, bufWriter stays
	 * null and writes are skipped.
	 */
	private static class NmeaReceiver implements GpsStatus.NmeaListener {
		private BufferedWriter bufWriter;
		
		public void open(String filename) {
			try {
				FileWriter writer = new FileWriter(filename);
				bufWriter = new BufferedWriter(writer);
			} catch (IOException e) {
			}
		}
		public void close() {
			if (bufWriter!=null) {
				try {
					bufWriter.close();
				} catch (IOException e) {
				}
				bufWriter = null;
			}
		}
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			if (bufWriter!=null) {
				final int rmcPos = nmea.indexOf("$GPRMC");
				if (rmcPos>=0) {
					int nextPos = nmea.indexOf("$", rmcPos+1);
					if (nextPos==-1)nextPos = nmea.length()-1;
					String rmcString = nmea.substring(rmcPos, nextPos);				
					try {
						bufWriter.write(rmcString);
					} catch (IOException e) {
					}
				}
			}		
		}
	}
	
	public class MaptripBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Tracks registration because unregistering a receiver that is not registered throws
		 * IllegalArgumentException.
		 */
		public boolean isRegistered = false;
		@Override
		public void onReceive (Context context,Intent intent) {
			Log.i(MaptripBroadcastReceiver.class.getSimpleName(), "context " + context + " intent " + intent);

			if (intent!=null) {
				Bundle extras = intent.getExtras();
				String intentAction = intent.getAction();
				Log.i(MaptripBroadcastReceiver.class.getSimpleName(), "action " + intentAction);
				// Each minute tick passes day, week, month and year to the ranking statistics.
				if(intentAction.equals(Intent.ACTION_TIME_TICK)){
					Calendar cal = Calendar.getInstance();
					MaptripStatisticsManager.Instance().updateDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.WEEK_OF_YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
				}
				if (intentAction.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
						SoundHelper.showDebugToast("BroadcastRcvr, becoming noisy");
					}
				}
				// SCO state changes only produce debug toasts, and only with always-to-speaker on.
				if (intentAction.equals(android.media.AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
					if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
						switch (extras.getInt(android.media.AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
						case android.media.AudioManager.SCO_AUDIO_STATE_CONNECTED:
							SoundHelper.showDebugToast("BroadcastRcvr, state_connected");
							break;
						case android.media.AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
							SoundHelper.showDebugToast("BroadcastRcvr, state_disconnected");
							break;
						case android.media.AudioManager.SCO_AUDIO_STATE_CONNECTING:
							SoundHelper.showDebugToast("BroadcastRcvr, state_connecting");
							break;
						default:
							break;
	
						}
					}
				}
	
				// A call going off-hook mutes voice output temporarily, and idle lifts that mute.
				if (intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
					if(extras == null)
						return;
					String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
					Log.i(MaptripBroadcastReceiver.class.getSimpleName(), "PHONE_STATE " + state);
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
						SoundHelper.showDebugToast("Phone State Offhook");
						setTemporaryMute(true);
					}
	
					if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
						SoundHelper.showDebugToast("Phone State Idle");
						setTemporaryMute(false);
					}
				}
				
				// A change of location providers makes the location manager reinitialise its
				// provider.
				if (intentAction.equals(android.location.LocationManager.PROVIDERS_CHANGED_ACTION)
						&& ApiHelper.Instance() != null) {
					iwLocationManager locManager = ApiHelper.Instance().getLocationManager();
					if (locManager != null) {
						locManager.reInitLocationProvider();
					}
				}
			}
		}
	}
}
