/*
 * Runs the map page of the companion screen: it inflates the map layout, listens to API,
 * navigation, follow-me, GPS, POI-search and speech events, and turns them into visibility, text
 * and animation changes on the views over the map. Most callbacks post their work through
 * runOnUiThread, while the helpers that begin with BuildConfig.checkUIThread expect to be called
 * on the UI thread already. One callback writes shared fields such as the isSelectMapPosition*
 * flags, isFmrRecordingMode, isFollowmeRecorderViewShown and the blitzer warning fields, and later
 * callbacks read them, so the order of events matters. Listeners are registered in onViewCreated,
 * onActivityCreated and onStart and removed in onStop and onDestroy, and every click handler is
 * wired once in initViewsAndClickables before initHandler builds the timers. A follow-me recorder
 * mode writes GPS logs and actions through GpsHelper and takes over the map controls while it is
 * shown.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import de.velravik.android.api.Position;
import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.extension.LaneInfoHelper;
import de.velravik.android.api.location.iwLocationManagerLog;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Geocoder;
import de.velravik.android.maptripapi.Internal;
import de.velravik.android.maptripapi.MapContent;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.GpsFileType;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.android.mti.enums.FmrStopMode;
import de.velravik.config.BuildConfig;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.AnimationHelper;
import de.velravik.gui.FlowBarView;
import de.velravik.gui.IconContextMenu;
import de.velravik.gui.LaneInfoBitmap;
import de.velravik.gui.NavigationDataDialog;
import de.velravik.gui.OnSingleClickListener;
import de.velravik.gui.iwImageView;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListenerIAP;
import de.velravik.maptrip.access.AccessStreetInfoXMLHandler;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSearchMultipleTaskListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.FlowData;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.Direction;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.followme.FollowMeEventManager;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTIHandlerCustomFunction;
import de.velravik.mti.MTIHandlerFollowMeRoute;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;
import java.io.File;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.regex.Pattern;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fields used here but not declared in this class, such as mapConfig, isFragmentMute,
 * isGuiVisible, nextPictogram, distanceNextPictogram, useAlternativeTheme and isBluelightZone, and
 * the click handlers passed to setButtonClickListener, come from CompanionFragment or its
 * ancestors.
 */
public class CompanionMapFragment extends CompanionFragment implements
        ApiListener, PoiSearcherManagerListener, NavigationStateListener,
        FollowMeStateListener, GpsHelper.IGpsStateListner,
        MapTripSpeechRecognizerListener {

	private static final String COMPANION_MAP_IS_MUTE = "COMPANION_MAP_IS_MUTE";

    public double SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK = 5.0f;

	/**
	 * Static, so it outlives a single fragment instance. The access_schlender_button click toggles
	 * it, the access_button click sends it to AccessProfileActivity as an extra, and reset()
	 * clears it.
	 */
	private static boolean isAccessSchlender = false;

    /**
     * Request id passed to startSpeechRecognition; onRecognizerResults ignores any result that
     * carries a different id.
     */
    private final int SPEECH_RECOGNIZER_ID = 123454;

    /**
     * Re-arms itself every 2 s to print the native heap size into debug_view; initHandler starts
     * it only when the developer debug view setting is on.
     */
    private TimeoutHandler debugViewTimeoutHandler;

	/** Followme */
    private FmrActionType fmrSelectedCollectionSide = FmrActionType.COLLECT_UNKNOWN;
	/**
	 * Static hand-off of the map background between view instances: onDestroyView stores the
	 * current image, and the next onViewCreated puts it on the new map view and clears the field,
	 * so it is applied once. reset() and onExitApplication drop it.
	 */
	private static Drawable lastMapBackground;
    /**
     * True while the recorder is in collect mode rather than transfer mode. When recording starts
     * it decides which start action goes into the log first, and it decides whether the side
     * selectors are shown.
     */
    private boolean isFmrCollectionMode = true;
	/**
	 * Saved and restored with the instance state; while true, updateBlitzerBoxVisibility keeps the
	 * blitzer box hidden and acoustic blitzer warnings are dropped.
	 */
	private boolean isFmrRecordingMode; // RECORD vs STANDBY
    /**
     * Only showFollowMeRecorderViews sets it. While true, header, speed limit and traffic button
     * updates are held back, blitzer sounds are dropped, and doMapConfig reopens the recorder
     * views, for example after the fragment is recreated.
     */
    protected boolean isFollowmeRecorderViewShown = false;

    /**
     * Last action passed to updateFollowMeView. It is saved as its int value so that onViewCreated
     * can redraw the collection arrows after recreation; null means no action has arrived yet.
     */
    private FmrActionType currentFmrAction = null;

    /**
     * Position taken from a show_position intent extra. doMapConfig centers the map on it once,
     * clears the field and starts the return-to-own-position timer.
     */
    private Waypoint mapCenter = null;
    /**
     * Created on first use in startFlashingCollectionArrows and reused afterwards, so at most one
     * flashing cycle runs.
     */
    private TimeoutHandler followMeArrowFlashingTimer = null;
    private final int FOLLOW_ME_FLASHINGTIMER_INTERVAL = 1000;
    /**
     * Current phase of the arrow flashing; each timer tick flips it and sets the dark or light
     * backgrounds to match.
     */
    private boolean isFollowMeArrowHighlited = false;
    /**
     * Set from an exit_application_direct intent extra; doMapConfig then exits the activity
     * instead of configuring the map.
     */
    private boolean exitApplication = false;
	private boolean actionMovedExectued; // set once the finger moved after touching down
    /**
     * Set when a touch goes down while reality view is active. The matching ACTION_UP turns map
     * centering back on after 1 s and clears the flag.
     */
    private boolean toggleRealityView = false;

    /**
     * Built from the latest laneInfoReceived data and read by updateLaneInfo.
     * disableNavigationViews sets it to null, and updateLaneInfo then draws nothing.
     */
    private LaneInfoHelper laneInfoHelper;

    /**
     * Street names from the last crossingInfoReceived call; drawDestinationPanel writes them into
     * the text views, and both are saved with the instance state.
     */
    private String next_street_name = "";
    private String current_street_name = "";

    /**
     * True while showRouteOverview has put the map into route overview. returnToAutoZoomMode and
     * cleanupAfterNavigation clear it, and while it is set, signposts other than a clear request
     * are ignored and doMapConfig leaves the traffic button alone.
     */
    private boolean routeOverviewActive = false;
    /**
     * Last speed limit shown, -1 when there is none. updateSpeedLimit shows the box only for
     * values above 0.01.
     */
    private double speedLimit = -1f;
    /**
     * Set after a result for a main, non-alternative route. The next destination-info callback
     * with a positive distance logs the route length once to Statistics and clears the flag.
     */
    private boolean doLogRouteCalculation = false;
    /**
     * Armed by doSelectDestinationFromMap; a long press geocodes the pressed point only while it
     * is set. One long press clears it, and so do onPause, the cancel button of the map dialog and
     * opening the settings.
     */
    private boolean isSelectMapPosition = false;
    /**
     * These three flags record which flow asked for a map position. onNewIntent sets them from
     * intent extras, and the POI and map-click dialogs read them to pick the activity that
     * receives the chosen waypoint.
     */
    private boolean isSelectMapPositionForItinerary = false;
    private boolean isSelectMapPositionForFavorite = false;
    private boolean isSelectMapPositionForDestination = false;
    /**
     * Copied from Mapviewer in doMapConfig and handleRealityViewActive. While true, the header
     * stays hidden, a touch switches reality view off and on again, and new signposts are not made
     * visible.
     */
    private boolean isRealityViewActive = false;
    /**
     * True on creation and after a start intent; onStart registers the IAP response listener only
     * while it is true.
     */
    private boolean firstStart = true;
    
    /**
     * When true, onResume returns right after super and IAP responses are refused.
     */
    private boolean finshedActivity = false;
    
    /**
     * One-shot request from a route_overview intent extra, consumed and cleared in doMapConfig.
     */
    private boolean showRouteOverview = false;
    /**
     * One-shot request from a followme_rec intent extra. doMapConfig stops navigation, opens the
     * recorder views and clears the flag.
     */
    private boolean startFollowMeRec = false;
    private boolean speedWarningColorHighlight = false;

	/**
	 * Delayed animation jobs for the bottom and button area and for the header. Each job holds the
	 * requested visibility as its data, so a repeated request for the same state while the job
	 * waits is dropped and an opposite request replaces it.
	 */
	private TimeoutHandler guiElementHandler;
	private TimeoutHandler guiElementHeaderHandler;

	/**
	 * Builder of the current lane image; updateLaneInfo recycles it before making a new one, so
	 * only one is held at a time.
	 */
	private LaneInfoBitmap laneInfoBitmap;

    /**
     * Blink phase of the message button, flipped on each 2 s tick.
     */
    private boolean messageButtonRed = false;

    /**
     * Created in initHandler. enableMessageButton(true) and the message button's click handler use
     * it without a null check, so initHandler must have run first.
     */
    private TimeoutHandler messageButtonTimeoutHandler;

    /**
     * When it fires, the map is recentered on the own position and the route overview ends. It is
     * started with TIMEOUT_BACK_TO_OWN_POSITION after the user moves the map during guidance or
     * opens an overview, and with 1 ms from the click key.
     */
    private TimeoutHandler backToOwnPositionHandler;

    /**
     * 30 * 1000 = 30000 ms, the wait before the map returns to the own position.
     */
    private final int TIMEOUT_BACK_TO_OWN_POSITION = 30 * 1000;

    /**
     * Clears the two static fields that would otherwise outlive fragment instances, so a fresh
     * start sees neither an Access toggle nor a stored map background.
     */
    public static void reset() {
		Log.d("CompanionMapFragment", "reset");
    	isAccessSchlender = false;
    	lastMapBackground = null;
    }

    /**
     * While false during an active warning, updateBlitzerSymbol hides the large warning views;
     * onBlitzerWarningVisual derives it from the enabled state and the warning and blink flags.
     */
    private boolean showingBlitzerWarning = true;

    /**
     * False hides every blitzer view. updateBlitzerBoxVisibility and onBlitzerWarningVisual set it
     * from the recording mode and BlitzerWarner.isEnabled.
     */
    private boolean showingBlitzerWarningBox = false;
    
    /**
     * Warning level from onBlitzerWarningVisual. A value below 0 means no warning is active, and
     * the small status icon is shown in place of the large progress icon.
     */
    private int showingBlitzerWarningLevel = -1;
    
    private BlitzerType showingBlitzerWarningType = BlitzerType.UNDEFINED;

    private double showingBlitzerWarningSpeed = 0d;

    /**
     * Updated by apiGPSFix. Street names are written only while it is true, so a name from
     * crossing info does not overwrite the waiting-for-GPS text.
     */
    private boolean isGpsFixAvailable = false;

    /**
     * Zone flag seen by the previous setBlaulichtBlinking call, so the header color and car icon
     * are reset only once when the zone is left.
     */
    private boolean prevIsBluelightZone = false;

    /**
     * Cached Traffic handling mode; DISABLE keeps the traffic button hidden. The follow-me views
     * force it to DISABLE, and it is read again from Traffic when they close and in doMapConfig.
     */
    private TrafficMode trafficMode = TrafficMode.DISABLE;

    /**
     * Trimmed FOLLOWMECOLLECT config text, or null when that config is absent. When set, it
     * replaces the collect button label and starts each spoken collect message.
     */
    private String customFollowMeCollectString = null;

    /**
     * Latest POI search started by a single tap; its task listener compares finished tasks against
     * it, so only a task equal to this one opens a dialog.
     */
    private Task<Iterable<Waypoint>> singleTapTask;

    /**
     * True from downloadStarted until the download finishes or fails. While it is true, a further
     * Access tap only hides its new marker and starts no second download.
     */
    boolean accessInfoDownloadStarted = false;

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.MAPFRAGMENT;
	}
	
	/**
	 * Returns null when ResourceManager has no instance, so no layout is inflated. Otherwise the
	 * mute flag is read from settings only when the STOREMUTE config exists, the layout resource
	 * id comes from ResourceManager, and the map view gets the companion_map_dummy background.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		isFragmentMute = false;
		generateGLScreenshot = false;

        final View myView;
        if (ResourceManager.Instance() == null){
            myView = null;
        }
        else {


            if (AppConfigManager.Instance().hasConfig(AppConfig.STOREMUTE)) {
                isFragmentMute = AppSettingsManager.Instance().isMuteCompMap();
            }

            myView = inflater.inflate(ResourceManager.Instance().getMapViewLayoutResId(), container, false);

            SwitchableMapView mapView = (SwitchableMapView) myView.findViewById(R.id.map_view);
            mapView.setBackground(R.drawable.companion_map_dummy);
        }
        return myView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Everything below needs ApiHelper; without an instance no map configuration is built and
        // this fragment is not added as an API listener.
        if (ApiHelper.Instance() != null) {
            if (AppConfigManager.Instance().hasConfig(AppConfig.FOLLOWMECOLLECT)) {
                customFollowMeCollectString = AppConfigManager.Instance().getConfig(AppConfig.FOLLOWMECOLLECT).trim();
            }

            if (savedInstanceState != null) {
                // MapviewerConfiguration reads its own state under the "CompanionMapFragment" key,
                // the same key onSaveInstanceState writes with.
                mapConfig = new MapviewerConfiguration(savedInstanceState, "CompanionMapFragment");
                // double-check for followme-action//fragment-restore
                int i = savedInstanceState.getInt("currentfmraction");
                // getInt returns 0 when the key is absent, and onSaveInstanceState writes it only
                // for a non-null action, so 0 means nothing to redraw. The arrow update is posted
                // to the UI thread.
                if (i != 0) {
                    currentFmrAction = FmrActionType.getByInt(i);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateFollowMeViewArrows(currentFmrAction);
                        }
                    });
                }
            } else {
                // Traffic flow is drawn only in the VNAVI version, and only when the setting is on
                // and the live service offers it; for example, setting on and service unavailable
                // gives false.
                boolean trafficVisible = false;
                if (MaptripApplication.getAppVersion() == AppVersion.VNAVI) {
                    final boolean trafficflowAvailable = TrafficHelper.isLiveserviceTrafficflowAvailable();
                    final boolean trafficflowVisible = AppSettingsManager.Instance().isTrafficflowVisible();
                    trafficVisible = trafficflowVisible && trafficflowAvailable;
                }
                // Perspective, reality view and color profile come from the saved settings, and
                // the GPS action starts as CENTER_MAP_AND_SHOW_CAR_ICON.
                mapConfig = new MapviewerConfiguration(AppSettingsManager.Instance().getMapviewerMapPerspective(),
                    AppSettingsManager.Instance().isRealityViewEnabled(),
                    true, MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON,
                    trafficVisible,
                    AppSettingsManager.Instance().getMapColorProfile());
            }

            ApiHelper.Instance().addListener(this);

            // Puts back the background stored by the previous view's onDestroyView, then clears
            // the static so it is used only once.
            if (getMapView() != null && lastMapBackground != null) {
                getMapView().setMapBackgroundImage(lastMapBackground);
                lastMapBackground = null;
            }
        }

	}
	 
	/**
	 * Stores the current map background before super tears the view down, so the next
	 * onViewCreated can reuse it.
	 */
	@Override
	public void onDestroyView() {
        if (getMapView() != null) {
            lastMapBackground = getMapView().getMapBackgroundImage();
        }
		super.onDestroyView();
	}

	/**
	 * A missing AppSettingsManager only logs. Otherwise the listeners are registered, the saved
	 * data-type choices are loaded before initViewsAndClickables so the first draw uses them, and
	 * initHandler follows because the click handlers and enableMessageButton use the timers it
	 * creates.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		
		if (AppSettingsManager.Instance() == null){
			Log.e("ERROR", "restart Activity");
		} else {
			Log.d("CompanionMapFragment", "onActivityCreated " + savedInstance);
			firstStart = true;
			FuelStationSearchManager.Instance().addListener(this);
			PreparkSearchManager.Instance().addListener(this);
			FollowMeController.Instance().addListener(this);
			GpsHelper.Instance().addListener(this);
			loadNavigationDataTypes();
	
			initViewsAndClickables();
	
			initHandler();


			// If follow-me guidance is already running, for example after recreation, its view is
			// shown now because OnFollowMeStarted will not be called again.
			if (FollowMeController.Instance().isRouteGuidanceActive()) {
				showFollowMeView(true);
			}
		}
	}

    /**
     * Goes through getActivity, so it may only be called while the fragment is attached to an
     * activity.
     */
    private Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * cleanupAfterNavigation touches views, so it is posted to the UI thread.
     */
    @Override
	public void onNavigationStopped() {
		super.onNavigationStopped();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cleanupAfterNavigation();
			}
		});
	}
	
    /**
     * Data shown in the six navigation-data slots. These defaults stay until
     * loadNavigationDataTypes finds saved choices; slot indexes 1 to 6 belong to navDataOne to
     * navDataSix in that order.
     */
    private NavigationDataType navDataOne = NavigationDataType.ARRIVAL_TIME;
    private NavigationDataType navDataTwo = NavigationDataType.TIME_TO_DESTINATION;
    private NavigationDataType navDataThree = NavigationDataType.DISTANCE_TO_DESTINATION;

    private NavigationDataType navDataFour = NavigationDataType.SPEED;
    private NavigationDataType navDataFive = NavigationDataType.TIME;
    private NavigationDataType navDataSix = NavigationDataType.SPEED;
    
    /**
     * Makes a text view open the data-type chooser for one slot; the chooser is blocked during
     * follow-me guidance. A menu id that NavigationDataType.getByInt cannot map is ignored.
     * Otherwise the slot's field is set, all six choices are saved and the destination panel is
     * redrawn. An index outside 1 to 6 changes no field but still saves and redraws.
     */
    private void initNavigationDataClickListener(final int textViewId, final int indexField) {
        if (findViewById(textViewId) != null) {
	        findViewById(textViewId).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                if (!FollowMeController.Instance().isRouteGuidanceActive()) {
	                    NavigationDataDialog.show(CompanionMapFragment.this.getActivity(), indexField,
	                            new IconContextMenu.IconContextMenuOnClickListener() {

	                                @Override
	                                public void onClick(int menuId) {
	                                    final NavigationDataType type = NavigationDataType.getByInt(menuId);
	                                    if (type != null) {
	                                        switch (indexField) {
	                                            case 1:
	                                                navDataOne = type;
	                                                break;
	                                            case 2:
	                                                navDataTwo = type;
	                                                break;
	                                            case 3:
	                                                navDataThree = type;
	                                                break;
	                                            case 4:
	                                                navDataFour = type;
	                                                break;
	                                            case 5:
	                                                navDataFive = type;
	                                                break;
	                                            case 6:
	                                                navDataSix = type;
	                                                break;
												default:
													break;
	                                        }
	                                        saveNavigationDataTypes();
	                                        drawDestinationPanel();
	                                    }
	                                }

	                                @Override
	                                public void onCancel() {
	                                }
	                            }
	                    );
	                }
	            }
	        });
        }
    }

    /**
     * Registers for API and speech events on every start; onStop removes the speech listener
     * again. The IAP response listener is installed only while firstStart is true.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AppSettingsManager.Instance() == null) {
            Log.e("ERROR", "restart Activity");
        } else {
            if (ApiHelper.Instance() != null) {
                ApiHelper.Instance().addListener(this);
            }
            if (MapTripSpeechRecognizer.Instance() != null) {
                MapTripSpeechRecognizer.Instance().addListener(this);
            }

            Log.w("CompanionMapFragment", "onStart");

            if (firstStart) {
                LicenseManager.Instance().onMapActivityStart();

                // show an IAP response message in a dialog
                LicenseManager.Instance().setIAPListener(new LicenseManagerListenerIAP() {

                    @Override
                    public boolean iapResponse(String message) {
                        if (finshedActivity) {
                            return false;
                        } else {
                            if (message != null) {
                                final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
                                builder.setTitle(getString(R.string.info));
                                builder.setMessage(message);
                                builder.setNeutralButton(R.string.ok, null);
                                // if we are in background tell the license manager that we are not
                                // able to show the response!
                                try {
                                    builder.show();
                                } catch (Exception e) {
                                    return false;
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }

                });
            }

            Log.w("startup", "onStart");
        }

    }


    /**
     * The blitzer box is refreshed before super.onResume and before the finished check. Then
     * perspective, color profile and reality view are read again from settings, and the global add
     * and set flags are cleared, so coming back to the map ends any pending add-favorite,
     * add-stopover or set-address flow.
     */
    @Override
    public void onResume() {
        updateBlitzerBoxVisibility();
        Log.i("CompanionMapFragment", "onResume");
        super.onResume();

        if(finshedActivity){
            return;
        }

        if (ApiHelper.isInitialized()) {
            mapConfig.updateMapPerspective(AppSettingsManager.Instance().getMapviewerMapPerspective());
            mapConfig.updateColorProfile(AppSettingsManager.Instance().getMapColorProfile());
            mapConfig.updateRealityView(AppSettingsManager.Instance().isRealityViewEnabled());
        }
        loadNavigationDataTypes();
        Globals.ADD_NEW_FAVORITE = false;
        Globals.ADD_NEW_STOPOVER = false;
        Globals.SET_HOME_ADDRESS = false;
        Globals.SET_WORK_ADDRESS = false;
        Globals.SET_EXPRESSFAV1_ADDRESS = false;
        Globals.SET_EXPRESSFAV2_ADDRESS = false;

    }

	/**
	 * Drops the stored background so that it is not put on a map view after the application exits.
	 */
	@Override
	public void onExitApplication() {
        lastMapBackground = null;
	}

    /**
     * Tears down what setup built: the API listener is removed, the center button's click listener
     * is cleared, the message, back-to-position and both animation timers are reset, the remaining
     * listeners are removed and the map surface children are dropped. super.onDestroy runs last.
     */
    @Override
	public void onDestroy() {
		Log.i("CompanionMapFragment", "onDestroy");
    	
        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().removeListener(this);
    	}
        
		View center_car_icon_button;
		center_car_icon_button = findViewById(R.id.autozoom_button);
		if (center_car_icon_button != null)
			center_car_icon_button.setOnClickListener(null);
		
		if (messageButtonTimeoutHandler != null)
			messageButtonTimeoutHandler.reset();
		
		if (backToOwnPositionHandler != null)
			backToOwnPositionHandler.reset();

		if (guiElementHandler != null)
			guiElementHandler.reset();

		if (guiElementHeaderHandler != null)
			guiElementHeaderHandler.reset();

        GpsHelper.Instance().removeListener(this);
        FollowMeController.Instance().removeListener(this);
        
        FrameLayout mapLayout = (FrameLayout) findViewById(R.id.map_surface);
        if (mapLayout != null) {
        	mapLayout.removeAllViews();
        }
        
        Statistics.Instance().onDestroy();
        FuelStationSearchManager.Instance().removeListener(this);
        PreparkSearchManager.Instance().removeListener(this);
        
        super.onDestroy();
	}

	/**
	 * Only the first matching extra in the outer chain counts, so exit, start and followme_rec
	 * each exclude everything else. Otherwise show_position is read on its own, and then one of
	 * route_overview, the three select-destination extras, or the SOS and message buttons applies,
	 * in that priority. Except for the two buttons, the flags take effect later in doMapConfig.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.i("CompanionMapFragment", "onNewIntent");
		if (intent.getExtras() != null) {
			Log.i("CompanionMapFragment", "onNewIntent with extras");
			if (intent.hasExtra("exit_application_direct")) {
				exitApplication = true;
			} else if (intent.hasExtra("start")) {
				firstStart = true;
			} else if (intent.hasExtra("followme_rec")){
				startFollowMeRec = true;
			} else {
				if (intent.hasExtra("show_position")) {
					mapCenter = (Waypoint) intent.getExtras().get("show_position");
				}

                if (intent.hasExtra("route_overview")) {
                    showRouteOverview = true;
                }
                else if (intent.hasExtra("select_map_destination_itinerary")) {
                    isSelectMapPositionForItinerary = true;
                }
                else if (intent.hasExtra("select_map_destination_favorite")) {
                    isSelectMapPositionForFavorite = true;
                }
                else if (intent.hasExtra("select_map_destination")) {
                    isSelectMapPositionForDestination = true;
                }
                else {
                    if (intent.hasExtra("show_sos_button")) {
                        enableSOSButton(true);
                    }

                    if (intent.hasExtra("show_message_button")) {
                        enableMessageButton(true);
                    }
                }

			}
		}
	}

	private void initViewsAndClickables() {
		if(AppSettingsManager.Instance().isDevDebugView()) {
			setVisibilityById(R.id.debug_view, View.VISIBLE);
		}
		// Only with developer options on do the street text and the headline get this tap handler.
		if(AppSettingsManager.Instance().isDevOptionsEnabled()) {
			// TEST zum Debuggen
			if(findViewById(R.id.street_text) != null) {
				findViewById(R.id.street_text).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						iwLocationManagerLog.setJumpPos(60);
					}
				});
			}
			if(findViewById(R.id.headline) != null) {
				findViewById(R.id.headline).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						iwLocationManagerLog.setJumpPos(60);
					}
				});
			}
		}

		// When settings are reached from the main menu, the separate settings button is hidden.
		if(AppSettingsManager.Instance().isSettingsInsideMainMenu()) {
			setVisibilityById(R.id.btn_settings, View.INVISIBLE);
		}

		// Without touch input the on-screen buttons are hidden; the map is then driven through
		// dispatchKeyEvent.
		if(!AppSettingsManager.Instance().isTouchAvailable()) {
			setVisibilityById(R.id.button_layout, View.INVISIBLE);
			setVisibilityById(R.id.btn_settings, View.INVISIBLE);
			setVisibilityById(R.id.quick_menu_image, View.INVISIBLE);
		}

		if(ResourceManager.Instance().useTileLayout()) {
			if(findViewById(R.id.next_street_layout) != null) {
				findViewById(R.id.next_street_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getActivity(), ItineraryActivity.class));
					}
				});
			}
		}

		// Opening settings cancels any pending map-position pick, so a later long press or dialog
		// does not act on it.
		findViewById(R.id.full_settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isSelectMapPosition = false;
				isSelectMapPositionForItinerary = false;
				isSelectMapPositionForFavorite = false;
				isSelectMapPositionForDestination = false;
				startActivity(new Intent(getActivity(), SettingsStartActivity.class));
			}
		});

		// A long press on the quick menu starts voice control, after the audio permission check.
		findViewById(R.id.quick_menu_button).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				getRecordAudioPermissionAndStartSpeechRecognition();
				return true;
			}
		});

		// initialize navigator-data click listeners

		if(AppSettingsManager.Instance().changeNavigationDataTypeAllowed()) {
			// Each slot registers both its value text and its unit text, so tapping either opens
			// the same chooser. Slots four to six exist only in some layouts and are checked
			// before they are wired.
			initNavigationDataClickListener(R.id.navigation_data_one_text, 1);
			initNavigationDataClickListener(R.id.navigation_data_one_text_unit, 1);
			initNavigationDataClickListener(R.id.navigation_data_two_text, 2);
			initNavigationDataClickListener(R.id.navigation_data_two_text_unit, 2);
			initNavigationDataClickListener(R.id.navigation_data_three_text, 3);
			initNavigationDataClickListener(R.id.navigation_data_three_text_unit, 3);

			if(findViewById(R.id.navigation_data_four_text) != null) {
				initNavigationDataClickListener(R.id.navigation_data_four_text, 4);
				initNavigationDataClickListener(R.id.navigation_data_four_text_unit, 4);
			}

			if(findViewById(R.id.navigation_data_five_text) != null) {
				initNavigationDataClickListener(R.id.navigation_data_five_text, 5);
				initNavigationDataClickListener(R.id.navigation_data_five_text_unit, 5);
			}

			if(findViewById(R.id.navigation_data_six_text) != null) {
				// The sixth slot is registered with index 6, so it opens its own data-type
				// choice.
				initNavigationDataClickListener(R.id.navigation_data_six_text, 6);
				initNavigationDataClickListener(R.id.navigation_data_six_text_unit, 6);
			}
		}

		updateStandardLayout();

		// *************************
		// center car icon button
		// *************************

		View center_car_icon_button = findViewById(R.id.autozoom_button);
		// OnSingleClickListener is used for the center-car button; returnToAutoZoomMode recenters
		// the map and hides the button again.
		center_car_icon_button.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void onSingleClick(View v) {
				returnToAutoZoomMode();
			}
		});

		// The button starts hidden, and updateCenterCarIconButtonState shows it if the GPS action
		// is not already centering on the car.
		center_car_icon_button.setVisibility(View.GONE);

		updateCenterCarIconButtonState();

		// *************
		// MUTE Button
		// *************

		updateMuteButtonState();

		// ********************
		// Access "Button"
		// ********************
		View access_button = findViewById(R.id.access_button);
		// The button can exist in other layouts but is made visible only for VNAVI_ACCESS; a tap
		// passes the current isAccessSchlender value to AccessProfileActivity.
		if (access_button != null) {
			if (myActivity().appVersion == AppVersion.VNAVI_ACCESS) {
				access_button.setVisibility(View.VISIBLE);
			}
			access_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), AccessProfileActivity.class);
					intent.putExtra("is_access_schlender", isAccessSchlender);
					startActivity(intent);
				}
			});
		}

		// ********************
		// "Schlenderführung"
		// ********************
		View access_schlender_button = findViewById(R.id.access_schlender_button);
		if (access_schlender_button != null) {
			if (myActivity().appVersion == AppVersion.VNAVI_ACCESS) {
				access_schlender_button.setVisibility(View.VISIBLE);
			}
			access_schlender_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The background and the Internal.function1 code are chosen from the state
					// before the toggle, and the flag is flipped afterwards.
					if (isAccessSchlender) {
						v.setBackgroundResource(R.drawable.button_access_schlender_off);
						Internal.function1(1001, "");
					} else {
						v.setBackgroundResource(R.drawable.button_access_schlender_on);
						Internal.function1(1000, "");
					}
					isAccessSchlender = !isAccessSchlender;
				}
			});

		}

		// ********************
		// SOS Button
		// ********************
		final View sos_button = findViewById(R.id.sos_button);
		if (sos_button != null) {
			sos_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When MTIHandlerCustomFunction returns no intent, the tap does nothing.
					Intent SOSIntent = MTIHandlerCustomFunction.getSOSButtonIntent();
					if (SOSIntent != null) {
						startActivity(SOSIntent);
					}
				}
			});
		}

		// ********************
		// Message Button
		// ********************
		final View message_button = findViewById(R.id.message_button);
		if (message_button != null) {
			message_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap stops the blink timer and hides the button before the message intent,
					// if there is one, is started.
					messageButtonTimeoutHandler.stop();
					v.setVisibility(View.GONE);
					Intent MessageIntent = MTIHandlerCustomFunction.getMessageButtonIntent();
					if (MessageIntent != null) {
						startActivity(MessageIntent);
					}
				}
			});
		}

		// ********************
		// FollowMe Recorder Buttons
		// ********************

		// stop
		final ImageView imageViewFollowMeRecorderStop = (ImageView) findViewById(R.id.imageview_followme_recorder_stop);
		if (imageViewFollowMeRecorderStop != null) {
			imageViewFollowMeRecorderStop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While recording, the button asks for a file name and stops the recording on
					// OK; outside recording it only closes the recorder views.
					if (isFmrRecordingMode) {

						AlertDialog.Builder alertDialogGPS = AlertDialogBuilderFactory.createAlertDialog(v.getContext());
						alertDialogGPS.setTitle(R.string.map_fmr_rec_title);

						final EditText input = new EditText(getActivity());
						input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						input.setSingleLine();
						// The recording path is kept without the .nmea ending, which is appended
						// when the file is renamed, so the proposed name is the bare last path
						// part, such as Route_ followed by the timestamp.
						File logTarget = new File(GpsHelper.getRecordingFile());

						String fileNameWithoutEnding = logTarget.getName();
						input.setText(fileNameWithoutEnding);
						alertDialogGPS.setView(input);

						alertDialogGPS.setNegativeButton(R.string.cancel,
								null);

						alertDialogGPS.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setVisibilityById(R.id.button_followme_events, View.GONE);

										String recordedFileName = GpsHelper.getRecordingFile();
										String fileName = input.getText().toString().trim();

										// A name that is empty after trimming only hides the
										// events button; the recording keeps running.
										if (fileName.length() != 0) {
											String userPath = ApiHelper.getUserDataPath();
											String routesPath = userPath + "routes/";
											// Util.encodeFilename turns the typed name into a file
											// name under <user data>/routes/ with the .nmea
											// ending.
											File newFile = new File(routesPath + Util.encodeFilename(fileName) + ".nmea");

											// An existing file counts as a conflict only when it
											// is not the recording's own file, so keeping the
											// proposed name is allowed. The conflict message is
											// set as a red error on the input field.
											if (newFile.exists() && (newFile.getAbsolutePath().compareTo(recordedFileName + ".nmea") != 0)) {
												// Error
												String estring = getString(R.string.file_exists);
												ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
												SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
												ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
												input.setError(ssbuilder);
											} else {
												// Stop order: the GPS log and the follow-me
												// recording end, blitzer warnings are enabled again,
												// state and views reset, listeners get the original
												// .nmea path, and only then is the file renamed to
												// the chosen name and the itinerary folders
												// rescanned.
												GpsHelper.stopGpsRecording();
												GpsHelper.stopFollowMeRecording();
												// re-enable speed camera warnings after recording
												BlitzerWarner.setEnabled(true);

												fmrSelectedCollectionSide = FmrActionType.COLLECT_UNKNOWN;
												isFmrRecordingMode = false;
												showFollowMeRecorderViews(false);
												updateBlitzerBoxVisibility();

												MTIHandlerFollowMeRoute.notifyRecordingStopped(recordedFileName + ".nmea");

												File recordedFile = new File(recordedFileName + ".nmea");
												if (recordedFile.exists()) {
													recordedFile.renameTo(newFile);
												}

												ItineraryHelper.rescanItinerayDirs();

											}
										}
									}
								});
						updateBlitzerBoxVisibility();
						Dialog dialogGPS = AlertDialogBuilderFactory
								.createDialog(alertDialogGPS);
						try {
							dialogGPS.show();
						} catch (Exception e1) {
						}
					} else {
						showFollowMeRecorderViews(false);
					}
				}
			});
		}


		// transfer / collect
		final TextView    buttonFollowMeRecorderModeTransfer   = (TextView)    findViewById(R.id.button_followme_recorder_transfer_mode);
		final TextView    buttonFollowMeRecorderModeCollect    = (TextView)    findViewById(R.id.button_followme_recorder_collect_mode);
		final View        buttonFollowMeRecorderModeCollectTransfer = findViewById(R.id.imageview_followme_collect_transfer_image);


		// Shared by the transfer label, the collect label and the combined image; nothing happens
		// without a running follow-me recording. In collect mode, every view but the collect label
		// switches to transfer. Otherwise every view but the transfer label logs COLLECT_START, so
		// the collect label logs it even when already collecting. Views change only when GpsHelper
		// accepts the action.
		View.OnClickListener fmrOnClickMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView iv = (ImageView)findViewById(R.id.imageview_followme_collect_transfer_image);

				if ( GpsHelper.isFollowmeRecording() && isFmrCollectionMode &&
					(v.getId() != R.id.button_followme_recorder_collect_mode)) {
					if (GpsHelper.addActionToLog(FmrActionType.TRANSFER_START, getApplicationContext())) {
						setFmrCollectionMode(false);
						if (iv != null) {
							iv.setImageResource(R.drawable.button_fmr_transfer);
						}
						buttonFollowMeRecorderModeCollect.setTextColor(getResources().getColor(R.color.black));
						buttonFollowMeRecorderModeTransfer.setTextColor(getResources().getColor(R.color.orange));
					}
				}
				else if ( GpsHelper.isFollowmeRecording()  &&
						(v.getId() != R.id.button_followme_recorder_transfer_mode)) {
					if (GpsHelper.addActionToLog(FmrActionType.COLLECT_START, getApplicationContext())) {
						isFmrCollectionMode = true;
						if (iv != null) {
							iv.setImageResource(R.drawable.button_fmr_collect);
						}
						showFmrDirectionArrows(true);

						buttonFollowMeRecorderModeCollect.setTextColor(getResources().getColor(R.color.green));
						buttonFollowMeRecorderModeTransfer.setTextColor(getResources().getColor(R.color.black));
						}
					}
			}
		};
		if (buttonFollowMeRecorderModeTransfer != null )
			buttonFollowMeRecorderModeTransfer.setOnClickListener(fmrOnClickMode);
		if (buttonFollowMeRecorderModeCollect != null )
			buttonFollowMeRecorderModeCollect.setOnClickListener(fmrOnClickMode);
		if (buttonFollowMeRecorderModeCollectTransfer != null ) {
			buttonFollowMeRecorderModeCollectTransfer.setOnClickListener(fmrOnClickMode);
		}
		// onroad / offRoad
		final TextView    tvOnRoad   = (TextView)    findViewById(R.id.button_followme_recorder_onroad);
		final TextView    tvOffRoad  = (TextView)    findViewById(R.id.button_followme_recorder_offroad);
		final ImageView   imageViewOnroadOffroad  = (ImageView)    findViewById(R.id.imageview_followme_recorder_onroad_offroad);

		// Works like the mode toggle: when offroad, every view but the offroad label logs ONROAD;
		// when onroad, every view but the onroad label logs OFFROAD. The views change whatever
		// addActionToLog returns.
		View.OnClickListener fmrOnroadOffroadOnClickMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( GpsHelper.isFollowMeRecordingOffroad() &&
						(v.getId() != R.id.button_followme_recorder_offroad)) {
					GpsHelper.addActionToLog(FmrActionType.ONROAD, getApplicationContext());
					imageViewOnroadOffroad.setImageResource(R.drawable.button_fmr_street_onroad);
					tvOnRoad.setTextColor(getResources().getColor(R.color.green));
					tvOffRoad.setTextColor(getResources().getColor(R.color.black));
					}
				else if ( GpsHelper.isFollowMeRecordingOnroad()  &&
						(v.getId() != R.id.button_followme_recorder_onroad)){
					GpsHelper.addActionToLog(FmrActionType.OFFROAD, getApplicationContext());
					imageViewOnroadOffroad.setImageResource(R.drawable.button_fmr_street_offroad);
					tvOnRoad.setTextColor(getResources().getColor(R.color.black));
					tvOffRoad.setTextColor(getResources().getColor(R.color.red));
					}
			}
		};
		if (imageViewOnroadOffroad != null )
			imageViewOnroadOffroad.setOnClickListener(fmrOnroadOffroadOnClickMode);
		if (tvOnRoad != null )
			tvOnRoad.setOnClickListener(fmrOnroadOffroadOnClickMode);
		if (tvOffRoad != null )
			tvOffRoad.setOnClickListener(fmrOnroadOffroadOnClickMode);

		// record / standby
		isFmrRecordingMode = false;
		// The recorder starts in standby each time the views are wired.
		final ImageView   imageViewFollowMeRecorderRecord  = (ImageView)    findViewById(R.id.imageview_followme_recorder_record);
		if (imageViewFollowMeRecorderRecord != null ) {
			final View    finalButtonFollowMeEvents = findViewById(R.id.button_followme_events);
			imageViewFollowMeRecorderRecord.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ignored while already recording. The routes folder is created if missing
					// (mkdir makes only that last folder), and the log is named Route_ plus a
					// yyyy_MM_dd_HHmmss timestamp under it.
					if (!isFmrRecordingMode) {
						finalButtonFollowMeEvents.setVisibility(View.VISIBLE);
						String userPath = ApiHelper.getUserDataPath();
						Calendar cal = Calendar.getInstance();
						String routesPath = userPath + "routes/";
						File folder = new File(routesPath);
						if (!folder.exists()) {
							folder.mkdir();
						}
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
						String tempRouteFile = String.format("Route_%s", sdf.format(cal.getTime()));
						// The first log entries state the mode: COLLECT_START followed by the side
						// picked so far, or TRANSFER_START.
						GpsHelper.startGpsRecording(routesPath + tempRouteFile, GpsFileType.FILE_TYPE_FOLLOW_ME_LOG);

						// disable speed camera warnings while recording
						BlitzerWarner.setEnabled(false);

						// initial collecting direction
						if (isFmrCollectionMode) {
							GpsHelper.addActionToLog(FmrActionType.COLLECT_START, getApplicationContext());
							GpsHelper.addActionToLog(fmrSelectedCollectionSide, getApplicationContext());
						}
						else {
							GpsHelper.addActionToLog(FmrActionType.TRANSFER_START, getApplicationContext());
						}

						// onroad / offroad
						setVisibilityById(R.id.container_followme_recorder_onroad_offroad, View.VISIBLE);
						setVisibilityById(R.id.imageview_followme_recorder_onroad_offroad, View.VISIBLE);

						// startFollowMeRecording runs after the GPS log and the initial actions
						// exist; showFollowMeRecorderViews then sees a running recording and
						// switches the buttons to their recording state.
						GpsHelper.startFollowMeRecording();
						isFmrRecordingMode = true;
						showFollowMeRecorderViews(true);
						updateBlitzerBoxVisibility();
						MTIHandlerFollowMeRoute.notifyRecordingStarted();
					}
				}
			});
		}
		// events
		View buttonFollowMeEvents = findViewById(R.id.button_followme_events);
		if (buttonFollowMeEvents != null ) {
			buttonFollowMeEvents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newIntent = new Intent(getActivity(), FollowMeEventActivity.class);
					startActivity(newIntent);
				}
			});
		}
		// select left
		View imageViewFollowMeRecorderSelectLeft = findViewById(R.id.imageview_followme_select_left);
		// The three side buttons all go through setFmrCollectionDirection, which treats a second
		// press on the selected side as clearing it.
		if (imageViewFollowMeRecorderSelectLeft != null ) {
			imageViewFollowMeRecorderSelectLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFmrCollectionDirection(FmrActionType.COLLECT_LEFT);
				}
			});
		}
		// select both
		View imageViewFollowMeRecorderSelectBoth = findViewById(R.id.imageview_followme_select_both);
		if (imageViewFollowMeRecorderSelectBoth != null ) {
			imageViewFollowMeRecorderSelectBoth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFmrCollectionDirection(FmrActionType.COLLECT_BOTH);
				}
			});
		}
		// select right
		View imageViewFollowMeRecorderSelectRight = findViewById(R.id.imageview_followme_select_right);
		if (imageViewFollowMeRecorderSelectRight != null ) {
			imageViewFollowMeRecorderSelectRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFmrCollectionDirection(FmrActionType.COLLECT_RIGHT);
				}
			});
		}
		/////////////
		// set button click listeners
		setButtonClickListener(R.id.direction_view_image,  clickSwitchToTraffic);
		// The quick menu gets its tap handler only without the EVACUATION feature, and its icon is
		// hidden when the feature is present.
		setButtonClickListener(R.id.direction_view,  clickSwitchToTraffic);
		setButtonClickListener(R.id.traffic_button, clickOpenTraffic);
		setButtonClickListener(R.id.mute_button,    clickDoMute);
		if(!FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
			setButtonClickListener(R.id.quick_menu_button, clickOpenMenu);
		}
		setButtonClickListener(R.id.speed_box,     clickOpenBlitzer);


		if(FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
			View quick_menu_image = findViewById(R.id.quick_menu_image);
			if (quick_menu_image != null) {
				quick_menu_image.setVisibility(View.INVISIBLE);
			}
		}

		// At wiring time the bluelight button is visible only with the BLAULICHT feature;
		// onApiInitialized decides again and also allows the developer-option case.
		final iwImageView blaulichtbutton = (iwImageView)findViewById(R.id.blaulicht_button);
		if (blaulichtbutton != null) {
			setButtonClickListener(R.id.blaulicht_button, clickBlaulichtRoute);

			if (FeatureManager.Instance().hasFeature(Feature.BLAULICHT)) {
				blaulichtbutton.setVisibility(View.VISIBLE);
			}
			else {
				blaulichtbutton.setVisibility(View.GONE);
			}
		}

		updateBlitzerBoxVisibility();
	}

	/**
	 * Puts the map back on the own position, resets the API gesture listeners, hides the center
	 * button and ends the route overview.
	 */
	public void returnToAutoZoomMode() {
		mapConfig.setMapCenterToOwnPosition();
		if (ApiHelper.Instance() != null) {
			ApiHelper.Instance().resetAPIGestureListeners();
		}
		View autozoom_button = findViewById(R.id.autozoom_button);
		if (autozoom_button != null) {
			autozoom_button.setVisibility(View.GONE);
		}
		routeOverviewActive = false;
	}

	/**
	 * The button is shown whenever the GPS action is anything other than
	 * CENTER_MAP_AND_SHOW_CAR_ICON. The view is looked up on the calling thread, and only the
	 * visibility change is posted to the UI thread.
	 */
	private void updateCenterCarIconButtonState() {
		if (!isFragmentActive())
			return;

		MapviewerActionOnGps mov = GpsHelper.Instance().getMapviewerActionOnGps();
		int visibility = View.GONE;
		if (mov != MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON) {
			visibility = View.VISIBLE;
		}
		final View center_car_icon_button = findViewById(R.id.autozoom_button);
		final int buttonVisibility = visibility;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != center_car_icon_button)
					center_car_icon_button.setVisibility(buttonVisibility);
			}
		});
	}
	
	/**
	 * Builds the timers used later. The message button and debug timers re-arm themselves inside
	 * timeout, which gives a repeating 2 s cycle until they are stopped or reset.
	 */
	private void initHandler() {
		final ImageView message_button = (ImageView) findViewById(R.id.message_button);
		messageButtonTimeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				message_button.setVisibility(View.VISIBLE);
				// Each tick shows the button and swaps its image between the normal and the red
				// drawable, so it blinks with a 2 s period per image.
				message_button.setImageResource(messageButtonRed ? R.drawable.button_message : R.drawable.button_message_red);
				messageButtonRed = !messageButtonRed;
				messageButtonTimeoutHandler.start(2 * 1000);
			}
		});

		
		debugViewTimeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				DecimalFormat df = new DecimalFormat("0.000");
				// Native heap bytes divided by 1,000,000: 12,345,678 bytes shows as "Memory:
				// 12.346 MB".
				String memory = df.format((double) Debug.getNativeHeapAllocatedSize() / 1000000);
								
				setTextById(R.id.debug_view, String.format("Memory: %s MB", memory));
				debugViewTimeoutHandler.start(2 * 1000);
			}
		});
		
		if (AppSettingsManager.Instance().isDevDebugView()) debugViewTimeoutHandler.start(0);

		backToOwnPositionHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				// Acts only when GUI updates are allowed and the API is initialized; otherwise
				// this timeout passes without effect and is not re-armed.
				if (isGuiUpdateAllowed()) {
					Log.d("CompanionMapFragment", "backToOwnPositionHandler");
					if (ApiHelper.Instance() != null) {
						if (ApiHelper.isInitialized()) {
							mapConfig.setMapCenterToOwnPosition();
							showRouteOverview(false);
						}
					}
				}
			}
		});

	}


	
	
	/**
	 * Stopping the timer keeps the map from recentering while another page is shown.
	 */
	@Override
	public void onUnselected() {
		if (this.backToOwnPositionHandler != null)
			this.backToOwnPositionHandler.stop();
		super.onUnselected();
	}

	/**
	 * Marks this page as the active companion, refreshes the blitzer symbol and both navigation
	 * panels, and passes -1 as the camera speed limit to SpeedWarner.
	 */
	@Override
	public void onSelected() {
		super.onSelected();
		AppSettingsManager.Instance().setActiveCompanion(FragmentType.MAPFRAGMENT);		
		updateBlitzerSymbol();
		drawDestinationPanel();
		drawDirectionPanel();
		
		SpeedWarner.Instance().setCameraSpeedlimit(-1);
	}
	
	@Override
	public void onStop() {
		Log.i("CompanionMapFragment", "onStop");
		if (MapTripSpeechRecognizer.Instance() != null) {
			MapTripSpeechRecognizer.Instance().removeListener(this);
		}
		super.onStop();
	}
	
	/**
	 * Leaving the page cancels any pending map-position pick.
	 */
	@Override
	public void onPause() {
		Log.i("CompanionMapFragment", "onPause");		
		super.onPause();
		isSelectMapPosition = false;
		isSelectMapPositionForItinerary = false;
		isSelectMapPositionForFavorite = false;
		isSelectMapPositionForDestination = false;
	}
	
	private void showGeocodingErrorDialog() {
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(
				getActivity())
				.setMessage(R.string.map_no_destination)
				.setTitle(R.string.destination)
				.setCancelable(false)
				.setNeutralButton(R.string.ok,
						null);
		try {
			builder.show();
		}
		catch (Exception e) {
			
		}
	}

	
	/**
	 * Runs on the UI thread and stops if Util.checkApiValid rejects the activity. The Access
	 * version gets a minimum zoom height of 10.0, the map starts centering on the car, and the
	 * bluelight button shows with BLAULICHT, or with API_BLUELIGHT_ROUTING together with developer
	 * options, since && binds tighter than || in the condition.
	 */
	@Override
	public void onApiInitialized() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!Util.checkApiValid(getActivity())) {
					return;
				}
				
				updateBlitzerBoxVisibility();

				if (myActivity().appVersion == AppVersion.VNAVI_ACCESS)
					Mapviewer.setMinZoomHeight(10.0);
				
				GpsHelper.Instance().setMapviewerActionOnGps(
					MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
				
				Log.i("CompanionActivity", "apiInitialized");

				if (FeatureManager.Instance().hasFeature(Feature.BLAULICHT) || 
					FeatureManager.Instance().hasFeature(Feature.API_BLUELIGHT_ROUTING) && AppSettingsManager.Instance().isDevOptionsEnabled()) {
					setVisibilityById(R.id.blaulicht_button, View.VISIBLE);
				} else {
					setVisibilityById(R.id.blaulicht_button, View.GONE);
				}
			}
		});		
	}

	/**
	 * Left empty: these API error, uninit and license events change nothing on this page.
	 */
	@Override
	public void onApiInitError(ApiError err, String description) {


	}

	@Override
	public void onApiUninitialized(boolean doReinit) {

	}

	@Override
	public void onApiLicenseError(ApiError error) {
	}

	@Override
	public void onApiLicenseChanged() {

	}

	

	@Override
	public void onMapviewCreated() {
		super.onMapviewCreated();
	}


	/**
	 * Runs the one-shot requests collected from intents. An exit request wins over everything
	 * else. Otherwise, and only while the API is initialized and not uninitializing, POIs are
	 * shown again, the traffic mode is read, and in order a requested position is centered, a
	 * destination pick is armed, the route overview is opened and the recorder views are restored;
	 * then reality view, the car icon and the overlay are refreshed.
	 */
	@Override
	protected void doMapConfig() {
		Log.i("CompanionMapFragment", "doMapConfig");
		
		
		if (exitApplication) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myActivity().exitApplication();
				}
			});
		}
		else if (ApiHelper.isInitialized() && !ApiHelper.Instance().isDoingUninit()) {
		
			MapviewerHelper.hideAllPoisTemporary(false);
			
			
			try {
				// An exception from Traffic.getHandlingMode leaves the previous trafficMode in
				// place.
				trafficMode = Traffic.getHandlingMode();
			}
			catch (Exception e) {
				
			}
			
			if (mapCenter != null) {
				
				// The current map setup is stored first so that applyCompleteConfig can restore it
				// later. The GPS action then changes from centering to SHOW_CAR_ICON, and the map
				// turns 2D north-up at viewing distance 2000 around the requested point.
				mapConfig.storeCurrentConfig();
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				Mapviewer.setCenterPoint(mapCenter.getPosition());
				Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
				Mapviewer.setViewingDistance(2000);
				mapCenter =  null;
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startBackToOwnPositionTimeout();
					}
				});
								
			}
			
			if (isSelectMapPositionForFavorite || isSelectMapPositionForItinerary || isSelectMapPositionForDestination) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doSelectDestinationFromMap();
					}
				});
				
			}
			
			// Cleared here, on the calling thread, so a later doMapConfig does not repeat the
			// overview even before the posted work has run.
			if (showRouteOverview) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRouteOverview(true);
						startBackToOwnPositionTimeout();
					}
				});
				showRouteOverview = false;
			}
				
			// The recorder views are reopened whenever they were shown before, for example after
			// recreation restored isFollowmeRecorderViewShown; this also stops any running
			// navigation.
			if (startFollowMeRec || isFollowmeRecorderViewShown) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopNavigationByUser();
						FollowMeController.Instance().showRemainingCollectionPoints(false);
						showFollowMeRecorderViews(true);
						isFmrCollectionMode = true;
					}
				});
				startFollowMeRec = false;
			}
			
			isRealityViewActive = Mapviewer.isRealityViewActive();	
				
			Mapviewer.disableViewingCenterTimeout();
			MapviewerHelper.updateCarIcon(getActivity());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateCenterCarIconButtonState();
					try {
						// The traffic button is offered unless the route overview or the recorder
						// views are up; exceptions here are swallowed.
						if (!routeOverviewActive && !isFollowmeRecorderViewShown) {
							setTrafficButtonIfAvailable(true);
						}
					} catch (Exception e) {
						
					}
					
					// The header shows only outside reality view and outside recorder mode.
					if (isGuiVisible) {
						showHeader(!isRealityViewActive && !isFollowmeRecorderViewShown);
					}
					
					updateSpeedLimit();
					setTrafficButtonIfAvailable(true);
					// During follow-me guidance, swiping between pages is blocked.
					if (FollowMeController.Instance().isRouteGuidanceActive()) {
						setSwipeEventsDisabled(true);
					}
				}	
			});
		}
		
		
	}

	@Override
	public void onSwitchingMapview(boolean switchActive) {
		super.onSwitchingMapview(switchActive);
		
	}

	

	
	
	@Override
	public void onApiNativeException(ApiException exc) {
		
	}
	
	
	/**
	 * Tracks one touch gesture. ACTION_DOWN either switches reality view off and on or stops
	 * centering on the car and shows the center button; ACTION_MOVE marks the gesture as a drag.
	 * ACTION_UP either restores centering 1 s after a reality-view touch, or during guidance
	 * starts the 30 s return timer (not in the Access version). In the Access version, a tap
	 * without movement queries path info at that point.
	 */
	@Override
	public void onMapTouchEvent(MotionEvent event) {
		if (!isGuiUpdateAllowed()) {
			return;
		}
		
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_DOWN) {
			if (isRealityViewActive) {
				Mapviewer.disableRealityView();
				Mapviewer.enableRealityView();
				toggleRealityView = true;
			}
			else {
				GpsHelper.Instance().setMapviewerActionOnGps(
						MapviewerActionOnGps.SHOW_CAR_ICON);

				final View center_car_icon_button = findViewById(R.id.autozoom_button);
				if (null != center_car_icon_button)
					center_car_icon_button.setVisibility(View.VISIBLE);
			}				
			
			actionMovedExectued = false;
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			actionMovedExectued = true;
		}
		else if (action == MotionEvent.ACTION_UP) {
			if (toggleRealityView) {					 
			    // A main-looper Handler, so the GPS action changes on the UI thread 1000 ms after
			    // the finger is lifted.
			    Handler handler = new Handler(Looper.getMainLooper());
			    handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
						GpsHelper.Instance().setMapviewerActionOnGps(
								MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
					}
				}, 1000);
			    
			    toggleRealityView = false;
			}
			else if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
				if (myActivity().appVersion != AppVersion.VNAVI_ACCESS) {
					if (isGuiUpdateAllowed())
						startBackToOwnPositionTimeout();
					
				}

				GpsHelper.Instance().setMapviewerActionOnGps(
						MapviewerActionOnGps.SHOW_CAR_ICON);									
			}

			if (myActivity().appVersion == AppVersion.VNAVI_ACCESS) {
				if (actionMovedExectued == false) {
					identifyAccessPoi(new Position(event.getX(), event.getY()));
				}
			}
		}

	}

	/**
	 * Acts only after doSelectDestinationFromMap armed isSelectMapPosition. It converts the screen
	 * point to map coordinates, waits for the single nearest address, builds a second waypoint for
	 * the raw position, disarms the pick and offers both in showMapClickedDialog.
	 */
	@Override
	public void onMapLongPressEvent(float x, float y) {						

		if (!isGuiUpdateAllowed()) {
			return;
		}
		
		
		if (!isSelectMapPosition) {
			return;
		}
		
		Position mapPos = Mapviewer.getGeoCoordFromFrameCoord(new Position(x, y));
		
		Log.i("CompanionMapFragment", "onLongPress " + mapPos.toString());
		Waypoint wpt = null;

		Task<Iterable<Waypoint>> gecoTask = Geocoder.getNearestAddressByCount(mapPos, 1);
		if (gecoTask != null) {
			// join() blocks the calling thread until the geocoder finishes. A null task or an
			// empty result leaves wpt null, and the dialog then shows only the position button.
			gecoTask.join();
			Iterable<Waypoint> it = gecoTask.getResult();
			if ((it != null) && (it.iterator().hasNext()))
				wpt = it.iterator().next();
		}

		final Waypoint mapWpt = new Waypoint();
		mapWpt.setPosition(mapPos);
		mapWpt.setName(getResources().getString(R.string.position_from_map));

		Statistics.Instance().trackActivity("QM_SelectMapPosition_longpress");
		isSelectMapPosition = false;

		showMapClickedDialog(wpt, mapWpt);

	}
	
	
	/**
	 * Searches POIs around the tapped point within ground resolution times 100, truncated to int,
	 * so 0.537 gives 53. The search is limited to the currently visible category, or gets an empty
	 * list when none is visible. The listener is registered before the search starts; on the
	 * matching finished task it unregisters itself and opens the first hit's dialog on the UI
	 * thread.
	 */
	@Override
	public void onMapSingleTapEvent(float x, float y) {
		if (!isGuiUpdateAllowed()) {
			return;
		}


		final Position pos = Mapviewer.getGeoCoordFromFrameCoord(new Position(x, y));
		
		final TaskListener waypointListener = new TaskListener() {
			@Override
			public void taskProgress(BaseTask task) {
				
			}

			@Override
			public void taskFinished(BaseTask task) {
				// Only a task equal to the current singleTapTask is handled; other finished tasks
				// leave the listener registered.
				if (task.equals(singleTapTask) == true) {
					PoiSearchMultipleTaskListener.removeTaskListener(this);
					@SuppressWarnings("unchecked")
					Task<Iterable<Waypoint>> poiTask = (Task<Iterable<Waypoint>>) task;
					Iterable<Waypoint> it = poiTask.getResult();
					if ((it != null) && (it.iterator().hasNext())) {
						final Waypoint wpt = it.iterator().next(); 
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showPoiClickedDialog(wpt);
							}
						});
						
					}
				}
				
			}
		};
		PoiSearchMultipleTaskListener.registerTaskListener(waypointListener );
					
		ArrayList<PoiCategory> list = new ArrayList<PoiCategory>();
		PoiCategory currentlyVisible = PoiCategory.getCurrentlyVisibleCategory();
		if (currentlyVisible != null) list.add(currentlyVisible);

		singleTapTask = PoiSearch.searchPoisAroundPoint(pos, (int)(Mapviewer.getGroundResolution() * 100), list, "");
	}
	
	/**
	 * Marks the tapped point with an icon at half the display density factor, so 2.0 gives 1.0 and
	 * the 1.5 fallback gives 0.75. It then requests info for a box given as mapdx/mapdy 20 and
	 * width/height 200 around that point. If a download is already running, the new marker is
	 * hidden again and no request is made.
	 */
	private void identifyAccessPoi(Position pos) {

		Position mapPos = Mapviewer.getGeoCoordFromFrameCoord(pos);
		
		final Waypoint clickPos = new Waypoint();
		clickPos.setPoiIcon("gps_point_left.png");
		float iconScale = 1.5f;
		if (SystemManager.Instance()!=null) iconScale = SystemManager.Instance().getDisplayDensityFactor();
		WaypointHelper.setPoiIconScale(clickPos, iconScale * 0.5);
		clickPos.setPosition(mapPos);
		Mapviewer.showWaypoint(clickPos);

		String mapWidthMeter = "20";
		String mapHeightMeter = "20";
		
		String mapPixelWidth = "200";
		String mapPixelHeight = "200";
		
		String downloadConfigUrl = "http://identify.example/Navi/MapserverProxy.jsp?cmd=GetIdentifyInfo&mapcx=" + clickPos.getPosition().getXCoord() +  "&mapcy=" + clickPos.getPosition().getYCoord() +  "&mapdx=" + mapWidthMeter + "&mapdy=" + mapHeightMeter + "&width=" + mapPixelWidth + "&height=" + mapPixelHeight + "&idflayer1=footwaysForIdentify";

		// Success opens the info dialog and an error shows a short toast; both paths clear
		// accessInfoDownloadStarted so the next tap can query again.
		final DownloadListener downloadTaskListener = new DownloadListener() {
			
			@Override
			public void downloadStarted() {
				accessInfoDownloadStarted = true;
			}
			
			@Override
			public void downloadProgress(long currentBytes, long maxBytes) {
			}
			
			@Override
			public void downloadFinished(String httpResponse, Object data) {
				showAccessInfo(httpResponse, clickPos);
				accessInfoDownloadStarted = false;
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				Toast.makeText(getApplicationContext(), getString(R.string.network_message_geocoding), 
						Toast.LENGTH_SHORT).show();
				accessInfoDownloadStarted = false;
			}
		};
		
		
		DownloadTask dl = new DownloadTask(downloadTaskListener);		
		if (!accessInfoDownloadStarted) {
			dl.startDownload(null, downloadConfigUrl);
		}
		else {
			Mapviewer.hideWaypoint(clickPos);
		}		
	}
	
	/**
	 * Parses the response with SAX through AccessStreetInfoXMLHandler into six strings. If parsing
	 * throws, the error is printed and all six stay empty, so the dialog still opens with blanks.
	 * The name becomes the message, the rest fill access_street_info_view, and the record button
	 * opens AccessRecordBarrierActivity with the tapped position.
	 */
	private void showAccessInfo(String httpResponse, final Waypoint clickPos) {
		String highway = "";
		String name = "";
		String width = "";
		String incline = "";
		String smoothness = "";
		String surface = "";
		
		try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
 
            XMLReader xr = sp.getXMLReader();

            // keep the parser from resolving external entities where it supports that
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
 
            AccessStreetInfoXMLHandler handler = new AccessStreetInfoXMLHandler();
            xr.setContentHandler(handler);
 
            StringReader sReader = new StringReader(httpResponse);
            InputSource is = new InputSource(sReader);
            xr.parse(is);
 
            highway = handler.getHighway();
            name = handler.getName();
            width = handler.getWidth();
            incline = handler.getIncline();
            smoothness = handler.getSmoothness();
            surface = handler.getSurface();
        } catch (Exception e) {
            e.printStackTrace();
        }		
		
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
		
		builder.setMessage(name);
        builder.setCancelable(true);        
        
        // Any key event hides the marker; returning false lets the dialog handle the key as usual.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				Mapviewer.hideWaypoint(clickPos);
				return false;
			}
		});
        
        builder.setPositiveButton(getString(R.string.access_record),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                    	
                    	Mapviewer.hideWaypoint(clickPos);
                		
                		Intent intent = new Intent(getActivity(), AccessRecordBarrierActivity.class);
                		
                		intent.putExtra("position", new Position(clickPos.getPosition().getXCoord(), clickPos.getPosition().getYCoord()));
                		
                		startActivity(intent);
                		
                    }                    
                });
        
        builder.setNegativeButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {                    	
                    	Mapviewer.hideWaypoint(clickPos);
                    	dialog.dismiss();
                    }                    
                });
        
        View accessInfoView = getActivity().getLayoutInflater().inflate(R.layout.access_street_info_view, null);
        builder.setView(accessInfoView);
        
        TextView textViewHighway = (TextView) accessInfoView.findViewById(R.id.acces_info_highwayValue);
        TextView textViewWidth = (TextView) accessInfoView.findViewById(R.id.acces_info_widthValue);
        TextView textViewIncline = (TextView) accessInfoView.findViewById(R.id.acces_info_inclineValue);
        TextView textViewSmoothness = (TextView) accessInfoView.findViewById(R.id.acces_info_smoothnessValue);
        TextView textViewSurface = (TextView) accessInfoView.findViewById(R.id.acces_info_pavementValue);
        
        textViewHighway.setText(highway);
        textViewWidth.setText(width);
        textViewIncline.setText(incline);
        textViewSmoothness.setText(smoothness);
        textViewSurface.setText(surface);
        
        try {
        	AlertDialogBuilderFactory.createDialog(builder).show();
        }
        catch (Exception e) { }            
	}

	/**
	 * Forwards follow-me route calculation progress to the street text on the UI thread.
	 */
	@Override
	public void followMeRouteProgress(final double progress) {
		if (isFragmentActive()) {
			Log.i("CompanionMapFragment", "followMeRouteProgress " + progress);
			runOnUiThread(new Runnable() {
				public void run() {
					updateRouteProgress(progress);
				}
			});
		}
	}
	
	/**
	 * Skipped in follow-me lite mode. The text is spoken unless the page is muted, then shown for
	 * the configured duration, which displayFollowMeEventText scales.
	 */
	@Override
	public void followMeEvent(int id, final String shortDescription) {
		if (isFragmentActive() && !AppSettingsManager.Instance().isFollowMeLite()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFragmentMute) {
						MaptripTTSManager.Instance().speak(shortDescription, false, true);
					}
					displayFollowMeEventText(shortDescription, 
							AppSettingsManager.Instance().getDisplayFollowMeEventsDuration());
				}
			});
		}
	}
	
	/**
	 * Skipped in lite mode, and checked again on the UI thread because the page can go inactive
	 * before the post runs. updateFollowMeView draws the arrows and may speak its own sentence;
	 * this adds a second message: a fixed phrase per action, or with a custom collect label that
	 * label plus a space and a side word. Actions with no case keep an empty text or the bare
	 * label.
	 */
	@Override
	public void followMeAction(final FmrActionType action, String event) {
		if (isFragmentActive() && !AppSettingsManager.Instance().isFollowMeLite()) {
			// FollowMe-Recorder
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isFragmentActive()) {
						updateFollowMeView(action);
						if (!isFragmentMute) {
							String sayString = "";
							switch (action) {
							
							case COLLECT_BOTH:
								sayString = getString(R.string.map_fmr_event_collect_bothsides);
								break;
							case COLLECT_RIGHT:
								sayString = getString(R.string.map_fmr_event_collect_rightside);
								break;
							case COLLECT_LEFT:
								sayString = getString(R.string.map_fmr_event_collect_leftside);
								break;
							case COLLECT_UNKNOWN:
								sayString = getString(R.string.map_fmr_event_collect_noside);
								break;
							case COLLECT_START:
								sayString = getString(R.string.map_fmr_event_collect_start);
								break;
							case TRANSFER_START:
								sayString = getString(R.string.map_fmr_event_transfer_start);
								break;
								
							}
							if (customFollowMeCollectString != null) {
								sayString = customFollowMeCollectString + " ";
								switch (action) {
								
								case COLLECT_BOTH:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_bothsides);
									break;
								case COLLECT_RIGHT:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_rightside);
									break;
								case COLLECT_LEFT:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_leftside);
									break;
								case COLLECT_UNKNOWN:
									sayString += CompanionMapFragment.this.getString(R.string.map_fmr_event_noside);
									break;
								case COLLECT_START:
									sayString += CompanionMapFragment.this.getString(R.string.start);
									break;
								}
							}
							if (!isFragmentMute) {
								MaptripTTSManager.Instance().speak(sayString, false);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * The traffic button is re-evaluated once live services report, and only while the API is
	 * initialized.
	 */
	@Override
	public void apiLiveServicesReady(ApiError status) {
		if (isFragmentActive()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (ApiHelper.isInitialized()) {
						setTrafficButtonIfAvailable(true);
					}
				}
			});
		}
	}

	/**
	 * Redraws the destination panel. Once per new main route it logs the length in whole km,
	 * truncated, so 12,800 m logs 12, together with whether the route was computed onboard.
	 */
	@Override
	public void apiNavigationDestinationInfoReceived(final double secondsToDestination, final double metersToDestination, double energyToDestination) {
		if (isGuiUpdateAllowed()) {
			runOnUiThread(new Runnable() {
				public void run() {
					drawDestinationPanel();
					if (doLogRouteCalculation && metersToDestination > 0) {
						if (ApiHelper.Instance() != null) {
							Statistics.Instance().trackRouteLength(
									ApiHelper.Instance().getNavigationInit().equals(ComputationSite.ONBOARD), 
									(int) (metersToDestination / 1000.0));
						}
						doLogRouteCalculation = false;
					}
				}
			});
		}
	}
	
	/**
	 * Reality view state is refreshed on the calling thread first. Street texts are written only
	 * while no route is being calculated and a GPS fix exists, so progress and waiting texts are
	 * not overwritten; the names are stored in any case and both panels redrawn. Layouts with only
	 * next_street_text show the current street there, outside guidance only.
	 */
	@Override
	public void crossingInfoReceived(final String actualStreetName,
			final String nextStreetName, final String pictoFileName,
			CrosswayStreetType streetType, double metersToCrossing) {
		super.crossingInfoReceived(actualStreetName, nextStreetName, pictoFileName, streetType, metersToCrossing);
		if (isGuiUpdateAllowed()) {
			handleRealityViewActive(Mapviewer.isRealityViewActive());
			Log.v("CompanionMapFragment", "crossingInfoReceived nextstreet: " + nextStreetName +
					" metersToCrossing: " + metersToCrossing +
					" pictoFileName: " + pictoFileName + 
					" actualStreetName: " + actualStreetName);
			runOnUiThread(new Runnable() {
				public void run() {
					if (!NavigationController.Instance().isRouteCalculating()
							&& !FollowMeController.Instance().isRouteCalculating() 
							&& isGpsFixAvailable) {
						
						// Set the new street names
						setStreetTextView(actualStreetName);
						TextView streetText = (TextView) findViewById(R.id.street_text);
						TextView nextStreetText = (TextView) findViewById(R.id.next_street_text);
						
						if (streetText == null && nextStreetText != null) {
							if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
								nextStreetText.setText(actualStreetName);
							}
						}
					}

					current_street_name = actualStreetName;
					next_street_name = nextStreetName;
					
					drawDirectionPanel();
					drawDestinationPanel();
				}
			});
		}
	}

	/**
	 * Every GPS location refreshes slots five and six of the default layout on the UI thread.
	 */
	@Override
	public void apiGPSLocation(final Location location) {
		if (location!=null && isGuiUpdateAllowed()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateStandardLayout();
				}
			});
		}
	}
	
	/**
	 * The fix state is stored first so that later crossing updates see it. The waiting text
	 * replaces street text only in real guidance, not in simulation; it goes to street_text, or to
	 * next_street_text in layouts without street_text.
	 */
	@Override
	public void apiGPSFix(final boolean gpsFixAvailable) {
		isGpsFixAvailable = gpsFixAvailable;
		if (isFragmentActive()) {
			updateNavigationData();
			// show wait msg while waiting for a fix during real route guidance
			if (!gpsFixAvailable && RouteGuidanceManager.Instance().isRouteGuidanceActive() && 
				!RouteGuidanceManager.Instance().isSimulation()) {
				TextView streetText = (TextView) findViewById(R.id.street_text);
				TextView nextStreetText = (TextView) findViewById(R.id.next_street_text);
				if (streetText != null) {
					streetText.setText(R.string.map_waiting_gps);
				} else if (nextStreetText != null) {
					nextStreetText.setText(R.string.map_waiting_gps);
				}
			}
		}
	}
	
	@Override
	public void apiMapviewerMapZoomed() {
	}

	@Override
	public void apiMapviewerMapCenterChange(int offsetX, int offsetY) {
	}
	
	@Override
	public void apiMapviewerNoObliqueData() {
	}
	
	@Override
	public void apiMapviewerMapContent(Iterable<MapContent> mapContentList) {
	}
	
	/**
	 * The header is handled through showHeader unless the recorder view is up. Above API level 11
	 * and while active, the bottom and button area animate; a request equal to one still waiting
	 * is dropped and an opposite one resets it. Showing waits 700 ms and hiding starts at once,
	 * both animating for 700 ms. Shown views become visible at animation start, hidden ones go
	 * GONE at the end, and cancel ends the same way.
	 */
	@Override
	public void setAllGuiElementsVisible(final boolean visible) {
		super.setAllGuiElementsVisible(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		if (!isFollowmeRecorderViewShown) {
			showHeader(visible);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isFragmentActive()) {
			if (guiElementHandler != null && guiElementHandler.isWaiting()) {
				// The data is the visible flag stored by setData when the job was created.
				Boolean lastSettingDoShow = (Boolean) guiElementHandler.getData();
				if (lastSettingDoShow != null && lastSettingDoShow.booleanValue() != visible) {
					guiElementHandler.reset();
				} else {
					// dont do anything if the setting already rendert
					return;
				}
			}

			guiElementHandler = new TimeoutHandler(new TimeoutHandlerListener() {
				@Override
				public void timeout() {
					// Checked when the timer fires, not when it is requested, so nothing animates
					// if the bottom area already has the wanted state.
					if (visible != isBottomVisible()) {
						ArrayList<Animator> animList = new ArrayList<Animator>();
						final boolean isNavigationActive = RouteGuidanceManager.Instance().isRouteGuidanceActive();
						if (visible) {
							if (isNavigationActive) {
								animList.add(AnimationHelper.bottomIn(findViewById(R.id.bottom_layout)));
							}
							animList.add(AnimationHelper.rightIn(findViewById(R.id.button_layout)));
						} else {
							if (isNavigationActive) {
								animList.add(AnimationHelper.bottomOut(findViewById(R.id.bottom_layout)));
							}
							animList.add(AnimationHelper.rightOut(findViewById(R.id.button_layout)));
						}
						
						// Filter out null references of missing views
						animList.removeAll(Collections.singleton(null));
						
						AnimatorSet animSet = new AnimatorSet();
						animSet.playTogether(animList);
						animSet.addListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
								if (visible) {
									setVisibilityById(R.id.bottom_layout, visibility);
									setVisibilityById(R.id.direction_view_image, visibility);
									if (AppSettingsManager.Instance().isTouchAvailable()) {
										setVisibilityById(R.id.button_layout, visibility);
									}
								}
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (!visible) {
									setVisibilityById(R.id.bottom_layout, visibility);
									setVisibilityById(R.id.direction_view_image, visibility);
									setVisibilityById(R.id.button_layout, visibility);
								}
								if (visible) {
									AnimationHelper.resetTranslation(findViewById(R.id.bottom_layout));
									AnimationHelper.resetTranslation(findViewById(R.id.direction_view_image));
									AnimationHelper.resetTranslation(findViewById(R.id.button_layout));
								}
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								onAnimationEnd(animation);
							}
						});
						animSet.setDuration(700);
						animSet.start();
					}
				}
			});
			guiElementHandler.setData(visible);
			guiElementHandler.start(visible ? 700 : 0);
		} else {
			setVisibilityById(R.id.bottom_layout, visibility);
			setVisibilityById(R.id.direction_view_image, visibility);
			if (AppSettingsManager.Instance() != null && AppSettingsManager.Instance().isTouchAvailable()) {
				setVisibilityById(R.id.button_layout, visibility);
			}
			if (visible) {
				AnimationHelper.resetTranslation(findViewById(R.id.bottom_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.direction_view_image));
				AnimationHelper.resetTranslation(findViewById(R.id.button_layout));
			}
		}
	}
	
	/**
	 * Turns progress into text: 100 or more clears it, offboard calculation shows a fixed message,
	 * and onboard shows the percent format, with its "%d%%" removed when progress is -1. For
	 * example, 42.6 is rounded to 43 before formatting.
	 */
	private void updateRouteProgress(double progress) {
		if (ApiHelper.Instance() != null && isFragmentActive()) {
			String txt;
			if (progress >= 100) {
				txt = "";
			} else if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD) {
				txt = getString(R.string.map_calc_route);
			} else {
				if (progress == -1) {
					txt = getString(R.string.map_calc_route_percent).replace("%d%%", "");
				} else {
					txt = String.format(getString(R.string.map_calc_route_percent),
							(int)Math.round(progress));
				}
			}
			Log.i("CompanionMapFragment", "updateRouteProgress " + progress);
			setStreetTextView(txt);
			
			TextView streetText = (TextView) findViewById(R.id.street_text);
			TextView nextStreetText = (TextView) findViewById(R.id.next_street_text);
			
			if (streetText == null && nextStreetText != null) {
				nextStreetText.setText(txt);
			}
		}
	}

	/**
	 * Stores the flag on the calling thread; the header is changed on the UI thread only when its
	 * visibility disagrees with the reality-view state and the GUI is visible.
	 */
	private void handleRealityViewActive(boolean active) {
		if (isFragmentActive()) {
			isRealityViewActive = active;
			runOnUiThread(new Runnable() {
				public void run() {
					if (isHeaderVisible() != !isRealityViewActive && isGuiVisible) {
						showHeader(!(isRealityViewActive || isFollowmeRecorderViewShown));
					}
				}
			});
		}
	}
	
	public boolean isRouteOverviewEnabled() {
		return routeOverviewActive;
	}
	
	/**
	 * Must run on the UI thread; does nothing without the API, on an inactive page or with a map
	 * dialog open. With a calculated follow-me route and show true, the map is stored, turned 2D
	 * north-up and shows that route. Otherwise hiding always proceeds while showing needs a
	 * navigation: the GPS action becomes NO_OP, the traffic button takes the opposite of show, and
	 * a failed overview resets the flag. Hiding restores the stored map setup.
	 */
	public void showRouteOverview(boolean show) {
		BuildConfig.checkUIThread();
		if (ApiHelper.Instance() != null && isFragmentActive() && !isDialogWithMapActive()) {
			if (FollowMeController.Instance().isFollowMeRouteCalculated() && show) {
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				mapConfig.storeCurrentConfig();
				Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
				FollowMeController.Instance().showOnMapFollowMeRoute();
				this.routeOverviewActive = show;
			} else {
				Navigation nav = NavigationController.Instance().getNavigation();
				if (nav != null || !show) {
					this.routeOverviewActive = show;
					GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.NO_OP);
					setTrafficButtonIfAvailable(!show);
					if (show) {
						boolean success = MapviewerHelper.showRouteOverview(nav);
						if (success) {
							startBackToOwnPositionTimeout();
							if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
								// During guidance the street text is hidden while the overview is
								// up.
								setVisibilityById(R.id.street_text, View.GONE);
							}
						} else {
							this.routeOverviewActive = false;
						}
					} else {
						mapConfig.applyCompleteConfig();
					}
				}
			}
		}
	}

	public void startBackToOwnPositionTimeout() {
		if (backToOwnPositionHandler != null) {
			backToOwnPositionHandler.start(TIMEOUT_BACK_TO_OWN_POSITION);
		}
	}

	private void updateSpeedLimit(double speedLimit) {
		this.speedLimit = speedLimit;
		updateSpeedLimit();
	}
	
	/**
	 * Skipped in recorder mode. The box shows only for limits above 0.01, so 0 and the default -1
	 * hide it; the text has no decimals, so 49.6 shows as 50.
	 */
	private void updateSpeedLimit() {
		BuildConfig.checkUIThread();
		if (isGuiUpdateAllowed()) {
			if (!isFollowmeRecorderViewShown) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.speedlimit_box);
				TextView speedview = (TextView) findViewById(R.id.speedlimit_text);
				ImageView imageview = (ImageView) findViewById(R.id.speedlimit_view);
				if (speedLimit > 0.01) {
					if (speedview != null) {
						speedview.setText(String.format("%.0f", speedLimit));
						speedview.setVisibility(View.VISIBLE);
					}
					if (rl!=null) {
						rl.setVisibility(View.VISIBLE);
					}
					if (imageview != null) {
						imageview.setVisibility(View.VISIBLE);
					}
				} else {
					if (speedview != null) {
						speedview.setVisibility(View.INVISIBLE);
					}
					if (imageview != null) {
						imageview.setVisibility(View.INVISIBLE);
					}
					if (rl!=null) {
						rl.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * All four views must exist, else nothing happens. Outside guidance the maneuver views are
	 * hidden. In guidance the pictogram is set when ResourceManager returns a positive id, a
	 * negative distance clears both distance texts, and the image itself is made visible only
	 * while the GUI is visible.
	 */
	private void drawDirectionPanel() {
		BuildConfig.checkUIThread();
		View directionView = findViewById(R.id.direction_view);
		View directionViewImage = findViewById(R.id.direction_view_image);
		TextView directionText = (TextView) findViewById(R.id.direction_text);
		TextView directionTextUnit = (TextView) findViewById(R.id.direction_text_unit);
		
		if (directionView != null && directionViewImage != null && directionText != null && directionTextUnit != null) {
			if (isGuiUpdateAllowed()) {
				if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
					directionView.setVisibility(View.GONE);
					directionViewImage.setVisibility(View.GONE);
				} else {
					directionView.setVisibility(View.VISIBLE);
					if (isGuiVisible) {
						setVisibilityById(R.id.bottom_bar, View.VISIBLE);
						directionViewImage.setVisibility(View.VISIBLE);
					}
					int resId = ResourceManager.Instance().getPictogramResource(nextPictogram, useAlternativeTheme);
					if (resId > 0) {
						((ImageView)directionViewImage).setImageResource(resId);
					}
					
					// Set upcoming distance and unit
					if (distanceNextPictogram >= 0.0) {
						directionText.setText(Util.formatLengthWithoutUnit(distanceNextPictogram));
						directionTextUnit.setText(Util.getLengthUnit(distanceNextPictogram));
					} else {
						directionText.setText("");
						directionTextUnit.setText("");
				}
				
				}
			}
		}
	}
	
	/**
	 * Fills slots five and six of the default journey layout when it exists; apiGPSLocation calls
	 * this for every location.
	 */
	private void updateStandardLayout() {
		BuildConfig.checkUIThread();
		if (isFragmentActive() && findViewById(R.id.journey_layout_default) != null) {
			if (findViewById(R.id.navigation_data_five_text) != null) {
				updateNavigationDataLayout(navDataFive,
						(TextView) findViewById(R.id.navigation_data_five_text),
						(TextView) findViewById(R.id.navigation_data_five_text_unit),
						null, null);
			}
			if (findViewById(R.id.navigation_data_six_text) != null) {
				updateNavigationDataLayout(navDataSix,
						(TextView) findViewById(R.id.navigation_data_six_text),
						(TextView) findViewById(R.id.navigation_data_six_text_unit),
						null, null);
			}
		}
	}
	
	/**
	 * Lane info is redrawn on the UI thread after the base class updates its layout elements.
	 */
	@Override
	public void updateLayoutElements() {
		super.updateLayoutElements();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLaneInfo();
			}
		});
	}

    /**
     * Acts only during guidance on an active page. Shows the journey layouts and fills slots one
     * to four. In follow-me guidance with no next pictogram it shows the route-left text and stops
     * the arrows, also in street_text when not in portrait. Otherwise it flashes the arrows during
     * follow-me and writes the stored street names.
     */
    private void drawDestinationPanel() {
        BuildConfig.checkUIThread();
        if (isFragmentActive() && RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
            if (!isFragmentActive()) {
                return;
            }
            if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
                setVisibilityById(R.id.journey_layout, View.GONE);
                setVisibilityById(R.id.journey_layout_1, View.GONE);
                setVisibilityById(R.id.journey_layout_2, View.GONE);
                setVisibilityById(R.id.journey_layout_default, View.VISIBLE);
            } else {
                setVisibilityById(R.id.journey_layout, View.VISIBLE);
                setVisibilityById(R.id.journey_layout_1, View.VISIBLE);

                // journey_layout_2 is made visible only from GONE, so the INVISIBLE state set by
                // updateLaneInfo while lane arrows are drawn is kept.
                if (findViewById(R.id.journey_layout_2) != null
                        && findViewById(R.id.journey_layout_2).getVisibility() == View.GONE) {
                    setVisibilityById(R.id.journey_layout_2, View.VISIBLE);
                }

                setVisibilityById(R.id.journey_layout_default, View.GONE);

                updateNavigationDataLayout(navDataOne, (TextView) findViewById(R.id.navigation_data_one_text),
                        (TextView) findViewById(R.id.navigation_data_one_text_unit),
                        (iwImageView) findViewById(R.id.navigation_data_one_image),
                        findViewById(R.id.navigation_data_one));
                updateNavigationDataLayout(navDataTwo, (TextView) findViewById(R.id.navigation_data_two_text),
                        (TextView) findViewById(R.id.navigation_data_two_text_unit),
                        (iwImageView) findViewById(R.id.navigation_data_two_image), findViewById(R.id.navigation_data_two));
                updateNavigationDataLayout(navDataThree, (TextView) findViewById(R.id.navigation_data_three_text),
                        (TextView) findViewById(R.id.navigation_data_three_text_unit),
                        (iwImageView) findViewById(R.id.navigation_data_three_image),
                        findViewById(R.id.navigation_data_three));
                if (findViewById(R.id.navigation_data_four_text) != null)
                    updateNavigationDataLayout(navDataFour, (TextView) findViewById(R.id.navigation_data_four_text),
                            (TextView) findViewById(R.id.navigation_data_four_text_unit), null, null);

                setVisibilityById(R.id.next_street_layout, View.VISIBLE);
                setVisibilityById(R.id.shadowViewBottom, View.VISIBLE);
                setVisibilityById(R.id.bottom_bg, View.VISIBLE);

                setVisibilityById(R.id.navigation_layout, View.VISIBLE);

                // follow-me guidance without a next pictogram: show the route-left hint and stop the arrows
                if ( ( FollowMeController.Instance().isRouteGuidanceActive() ) && nextPictogram.isEmpty() ) {
                    setTextById(R.id.next_street_text, R.string.map_fmr_route_left);

                    if (currentOrientation != Orientation.PORTRAIT && currentOrientation != Orientation.PORTRAIT_UPSIDEDOWN) {
                        setTextById(R.id.street_text, R.string.map_fmr_route_left);
                    }
                    startFlashingCollectionArrows(false);
                } else {
                    if (FollowMeController.Instance().isRouteGuidanceActive() ) {
                        startFlashingCollectionArrows(true);
                    }

                    // Set Current Street Name in street textview
                    // Only set this text, if a GPS fix is available
                    if (isGpsFixAvailable) {
                        setStreetTextView(current_street_name);
                    }

                    setTextById(R.id.next_street_text, next_street_name);
                }
            }
        }
    }

    /**
     * Refreshes all six slots; slots four to six are filled only in layouts that contain them.
     */
    private void updateNavigationData() {
        BuildConfig.checkUIThread();
        if (isFragmentActive()) {
            updateNavigationDataLayout(navDataOne, (TextView) findViewById(R.id.navigation_data_one_text),
                    (TextView) findViewById(R.id.navigation_data_one_text_unit),
                    (iwImageView) findViewById(R.id.navigation_data_one_image), findViewById(R.id.navigation_data_one));
            updateNavigationDataLayout(navDataTwo, (TextView) findViewById(R.id.navigation_data_two_text),
                    (TextView) findViewById(R.id.navigation_data_two_text_unit),
                    (iwImageView) findViewById(R.id.navigation_data_two_image), findViewById(R.id.navigation_data_two));
            updateNavigationDataLayout(navDataThree, (TextView) findViewById(R.id.navigation_data_three_text),
                    (TextView) findViewById(R.id.navigation_data_three_text_unit),
                    (iwImageView) findViewById(R.id.navigation_data_three_image),
                    findViewById(R.id.navigation_data_three));
            if (findViewById(R.id.navigation_data_four_text) != null)
                updateNavigationDataLayout(navDataFour, (TextView) findViewById(R.id.navigation_data_four_text),
                        (TextView) findViewById(R.id.navigation_data_four_text_unit), null, null);
            if (findViewById(R.id.navigation_data_five_text) != null)
                updateNavigationDataLayout(navDataFive, (TextView) findViewById(R.id.navigation_data_five_text),
                        (TextView) findViewById(R.id.navigation_data_five_text_unit), null, null);
            if (findViewById(R.id.navigation_data_six_text) != null)
                updateNavigationDataLayout(navDataSix, (TextView) findViewById(R.id.navigation_data_six_text),
                        (TextView) findViewById(R.id.navigation_data_six_text_unit), null, null);
        }
    }

    /**
     * Writes the values that onRestoreInstanceState and onViewCreated read back, together with the
     * map configuration under the "CompanionMapFragment" key.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i("CompanionMapFragment", "onSaveInstanceState");

        savedInstanceState.putDouble("speed_limit", speedLimit);
        savedInstanceState.putCharSequence("street_name", next_street_name);
        savedInstanceState.putCharSequence("current_street_name", current_street_name);
        savedInstanceState.putBoolean("routeoverview_active", routeOverviewActive);
        savedInstanceState.putBoolean("COMPANION_MAP_IS_MUTE", isFragmentMute);
        savedInstanceState.putBoolean("fmrrecordingmode", isFmrRecordingMode);
        savedInstanceState.putBoolean("fmrshown", isFollowmeRecorderViewShown);

        View directionView = findViewById(R.id.direction_view);
        if (directionView != null) {
            savedInstanceState.putInt("direction_view_visibility", directionView.getVisibility());
        }
        View nextStreetLayout = findViewById(R.id.next_street_layout);
        if (nextStreetLayout != null) {
            savedInstanceState.putInt("next_street_layout_visibility", nextStreetLayout.getVisibility());
        }

        ImageView signPostView = (ImageView) findViewById(R.id.signpostview);
        if (signPostView != null) {
            savedInstanceState.putInt("spot_name_visibility", signPostView.getVisibility());
        }

        super.onSaveInstanceState(savedInstanceState);
        setUserVisibleHint(true);

        if (mapConfig != null)
            mapConfig.saveInstanceState(savedInstanceState, "CompanionMapFragment");

        // Written only for a non-null action, matching the 0 check in onViewCreated.
        if (currentFmrAction != null) {
            savedInstanceState.putInt("currentfmraction", currentFmrAction.getIntVal());
        }
    }

    /**
     * Restores the current street, mute flag, speed limit and recorder flags before super runs;
     * doMapConfig later reopens the recorder views when fmrshown was true.
     */
    @Override
    public void onRestoreInstanceState(Bundle inState) {
        Log.d("COMPANION", "restore Map");
        current_street_name = inState.getString("current_street_name");
        isFragmentMute = inState.getBoolean("COMPANION_MAP_IS_MUTE");

        speedLimit = inState.getDouble("speed_limit");
        isFmrRecordingMode = inState.getBoolean("fmrrecordingmode");
        isFollowmeRecorderViewShown = inState.getBoolean("fmrshown");

        super.onRestoreInstanceState(inState);
    }

    /**
     * Returns whether the key was consumed. With key events enabled, releasing the settings, menu
     * or click key opens settings, opens the menu, or fires the back-to-position timer after 1 ms,
     * and pressing the turn-left or turn-right key zooms in or out. Every other release is
     * consumed too. A back press in recorder mode clicks the stop button, which asks for a name or
     * closes the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean handled = false;
        if (isFragmentActive()) {
            Log.i("CompanionMapFragment", "dispatchKeyEvent code " + e.getKeyCode() + " event " + e.getAction());

            int keyCode = e.getKeyCode();

            if (AppSettingsManager.Instance().useKeyEvents()) {

                if (keyCode == KeyHandling.keycode_settings && e.getAction() == KeyEvent.ACTION_UP) {
                    startActivity(new Intent(getActivity(), SettingsStartActivity.class));
                    return true;
                } else if (keyCode == KeyHandling.keycode_menu && e.getAction() == KeyEvent.ACTION_UP) {
                    startActivity(new Intent(getActivity(), MenuActivity.class));
                    return true;
                } else if (keyCode == KeyHandling.keycode_click && e.getAction() == KeyEvent.ACTION_UP) {
                    if (backToOwnPositionHandler != null)
                        backToOwnPositionHandler.start(1);
                    return true;
                }
            }

            if( e.getAction() == KeyEvent.ACTION_UP ) {
                handled = true;
            } else {
                if (AppSettingsManager.Instance().useKeyEvents()) {
                    if (e.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyHandling.keycode_turn_left) {
                            MapviewerHelper.zoomIn();
                            return true;
                        }

                        else if (keyCode == KeyHandling.keycode_turn_right) {
                            MapviewerHelper.zoomOut();
                            return true;
                        }
                    }
                }

                if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.i("CompanionMapFragment", "Back Button pressed");
                    if (isFollowmeRecorderViewShown) {
                        ImageView imageViewFollowMeRecorderStop = (ImageView) findViewById(R.id.imageview_followme_recorder_stop);
                        if (imageViewFollowMeRecorderStop != null)
                            imageViewFollowMeRecorderStop.performClick();
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Needs initHandler to have run, since true starts the blink timer at once; false hides the
     * button.
     */
    public void enableMessageButton(boolean enable) {
        if (!enable)
            setVisibilityById(R.id.message_button, View.GONE);
        else
            messageButtonTimeoutHandler.start(0);
    }

    public void enableSOSButton( boolean enable ) {
        setVisibilityById(R.id.sos_button, enable ? View.VISIBLE : View.GONE);
    }

    /**
     * When FollowMeEventManager reports no events, the button is left as it was.
     */
    public void showFollowMeEventButton(boolean visible) {
        View buttonFollowMeEvents = this.findViewById(R.id.button_followme_events);

        if (buttonFollowMeEvents != null && FollowMeEventManager.Instance().hasEvents()) {
            buttonFollowMeEvents.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops guidance and sets the map back to centering on the car.
     */
    public void stopNavigationByUser() {
        stopNavigation();
        GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
    }

    /**
     * Follow-me guidance stops first, then any navigation, then the itinerary folders are
     * rescanned.
     */
    public void stopFollowMe() {
        FollowMeController.Instance().stopRouteGuidance();

        stopNavigationByUser();

        ItineraryHelper.rescanItinerayDirs();
    }

    /**
     *  Stops route guidance
     */
    private void stopNavigation() {
        // NavigationController.Instance() is checked for null before guidance is stopped.
        Log.d("CompanionMapFragment", "stopNavigation");

        if (NavigationController.Instance() != null) {
            NavigationController.Instance().stopRouteGuidance();
        }
    }

    /**
     *  Handling of traffic button
     */
    private void setTrafficButtonIfAvailable( boolean visible ) {
        BuildConfig.checkUIThread();

        if (isFragmentActive()) {
            // check if traffic button is present in layout
            View traffic_button = findViewById(R.id.traffic_button);

            if (traffic_button != null) {
                // The button shows only when the cached trafficMode is not DISABLE, the caller
                // asks for it, the traffic live service is available and the TRAFFIC_EVENTS
                // feature is present; if any of these fails it is GONE.
                boolean trafficEnabled = (trafficMode != TrafficMode.DISABLE);
                boolean trafficAvailable = (LiveServiceHelpers.isTrafficLiveServiceAvailable() && FeatureManager
                        .Instance().hasFeature(Feature.TRAFFIC_EVENTS));

                // show traffic button if enabled, requested and available
                if (trafficEnabled && visible && trafficAvailable) {
                    traffic_button.setVisibility(View.VISIBLE);
                } else {
                    traffic_button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Arms a long-press pick: shows a prompt toast, sets the flag, stops centering on the car,
     * stores the map setup and turns it 2D north-up. Skipped without the API, on an inactive page
     * or with a map dialog open.
     */
    public void doSelectDestinationFromMap() {
        BuildConfig.checkUIThread();

        if (ApiHelper.Instance() != null && isFragmentActive() && !isDialogWithMapActive()) {
            Toast.makeText(getApplicationContext(), R.string.map_toast_select_map_position, Toast.LENGTH_LONG).show();
            isSelectMapPosition = true;
            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
            mapConfig.storeCurrentConfig();
            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
        }
    }

    /**
     * Returns early for null, for blitzer POIs without developer options, and for POIs with a
     * non-empty DESTINATION attribute. The use-as-destination button exists only when the license
     * allows guidance; outside every pick mode it starts navigation to the POI, otherwise it sends
     * the POI to the itinerary, favorites or map activity.
     */
    private void showPoiClickedDialog(Waypoint wpt) {
        if (wpt == null) return;

        // check, if poi is blitzer
        // blitzer pois are only clickable with dev options enabled
        PoiCategory poiCat = wpt.getPoiCategory();

        boolean isBlitzerPoi = false;
        if (poiCat != null) {
            PoiType type = PoiCategoryHelper.getPoiType(poiCat);
            if (type != null) {
                switch (type) {
                    case BLITZER_STATIC:
                    case BLITZER_MOBILE:
                        isBlitzerPoi = true;
                        break;

                    default:
                        break;
                }
            }
        }

        if (!AppSettingsManager.Instance().isDevOptionsEnabled() && isBlitzerPoi)
            return;

        // pois with a DESTINATION attribute are not clickable
        if (wpt.getUserAttribute("DESTINATION").length() > 0) {
            return;
        }

        // Refreshes the dynamic attributes and reports whether this is a dynamic POI, which
        // together with isDynamicPOIWithHTML picks a Details button over a Back button.
        boolean isDynamicPOI = WaypointHelper.updatePOIDynamicAttributes(wpt);

        AlertDialog.Builder dialog = AlertDialogBuilderFactory.createAlertDialog(getActivity());

        String title = "";
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.poiclicked_view, null);

        if (wpt.getName() != null) {
            title = wpt.getName();
        }

        if (LicenseManager.Instance().isGuidanceAllowed()) {
            dialog.setPositiveButton(R.string.poi_use_as_destination, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The viewing distance is read when the button is pressed and passed along as
                    // viewing_distance.
                    final double currentViewingDistance = Mapviewer.getViewingDistance();
                    if (!isSelectMapPositionForItinerary && !isSelectMapPositionForFavorite && !isSelectMapPositionForDestination) {
                        // Street and house number are split inside the waypoint before it goes to
                        // the map activity.
                        WaypointHelper.splitStreetAndHousenumber(wpt);

                        Intent intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
                        intent.putExtra("waypoint", wpt);

                        startActivity(intent);
                    } else {

                        if (wpt != null) {
                            Intent intent = null;
                            // The mode flags are checked one after another, so with several set
                            // the later intent replaces the earlier one. Destination mode starts
                            // the map activity with the waypoint below.
                            if (isSelectMapPositionForItinerary) {
                                Globals.ADD_NEW_STOPOVER = true;
                                intent = new Intent(getActivity(), ItineraryActivity.class);
                            }
                            if (isSelectMapPositionForFavorite) {
                                Globals.ADD_NEW_FAVORITE = true;
                                intent = new Intent(getActivity(), FavoritesSaveActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            }
                            if ( isSelectMapPositionForDestination ) {
                                intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
                            }
                            if( intent != null ) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("waypoint", wpt);
                                intent.putExtra("viewing_distance", currentViewingDistance);
                                startActivity(intent);
                            }
                        }

                        isSelectMapPositionForFavorite = false;
                        isSelectMapPositionForItinerary = false;
                    }
                }
            });
        }

        if( isDynamicPOI || WaypointHelper.isDynamicPOIWithHTML(wpt) ) {
            dialog.setNeutralButton(R.string.map_details, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // the details' start button adds the stop or favourite being picked on the map
                    Globals.ADD_NEW_STOPOVER = isSelectMapPositionForItinerary;
                    Globals.ADD_NEW_FAVORITE = isSelectMapPositionForFavorite;
                    Intent intent = new Intent(getActivity(), PoiDetailContainerActivity.class);
                    intent.putExtra("waypoint", wpt);

                    startActivity(intent);
                }
            });
        } else {
            dialog.setNegativeButton(R.string.back, null);
        }

        // For POIs with a category, the name moves into the info line and the title becomes the
        // category's display name.
        if (wpt.getPoiCategory() != null) {
            TextView category = (TextView)view.findViewById(R.id.detail_view_info);
            category.setText(wpt.getName());
            title = PoiCategoryHelper.getPoiCategoryName(wpt.getPoiCategory());
        }

        TextView address = (TextView)view.findViewById(R.id.detail_view_address);
        // Street and house number form one line, ZIP and city another, each joined by a single
        // space.
        address.setText(new Formatter().format("%s %s", wpt.getStreet(), wpt.getHouseNo()).toString());

        TextView addressCity = (TextView)view.findViewById(R.id.detail_view_address_city);
        addressCity.setText(new Formatter().format("%s %s", wpt.getZIP(), wpt.getCity()).toString());

        // TELNUMBER
        String poiTel = UserAttributeHelper.getString(wpt, "TELNUMBER");
        if ((poiTel != null) && (poiTel.length() > 0)) {
            TextView tel = (TextView)view.findViewById(R.id.detail_view_telephone);
            tel.setVisibility(View.VISIBLE);
            tel.setText(poiTel);
            // The pattern links runs of digits, hyphens, parentheses and plus signs as tel: links,
            // so "+1-555-0100" becomes one link while a space splits a number into separate links.
            Pattern pattern = Pattern.compile("[0-9\\-\\(\\)\\+]+");
            Linkify.addLinks(tel, pattern, "tel:");
        }
        // EMAIL
        String poiEmail = UserAttributeHelper.getString(wpt, "EMAIL");
        if ((poiEmail != null) && (poiEmail.length() > 0)) {
            TextView email = (TextView)view.findViewById(R.id.detail_view_email);
            email.setVisibility(View.VISIBLE);
            email.setText(poiEmail);
            Linkify.addLinks(email, Linkify.EMAIL_ADDRESSES);
        }

        // HTTP / Blitzer
        String url = "";

        // The HTTP attribute is used as link text. For blitzer POIs it is replaced by the speed
        // limit and direction, so SPEEDLIM 50 and DIRECTION 90 show "50 km/h dir: 90".
        final String poiHttp = UserAttributeHelper.getString(wpt, "HTTP");
        if (poiHttp.length() > 0) {
            url = poiHttp;
        }

        if (isBlitzerPoi) {
            url = UserAttributeHelper.getString(wpt,"SPEEDLIM") + " km/h";
            url += " dir: " + UserAttributeHelper.getString(wpt,"DIRECTION");
        }

        if( url.length() > 0 ) {
            TextView http = (TextView)view.findViewById(R.id.detail_view_http);
            http.setVisibility(View.VISIBLE);
            http.setText(url);
            Linkify.addLinks(http, Linkify.WEB_URLS);
        }

        dialog.setTitle(title);
        dialog.setView(view);
        // Releasing back closes the dialog; other keys are left to the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled;
                if (event != null && event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    handled = true;
                } else
                    handled = false;

                return handled;
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Needs guidance allowed by the license and at least one waypoint. Both buttons share one
     * handler that tells them apart by view id; each carries the dialog in its tag so the handler
     * can close it. In an itinerary or favorite pick the chosen waypoint goes to that screen;
     * otherwise the map activity starts with it. Cancel clears all pick flags.
     */
    private void showMapClickedDialog(Waypoint wpt, Waypoint mapWpt) {
        if (LicenseManager.Instance().isGuidanceAllowed() && (wpt != null || mapWpt != null)) {
            AlertDialog.Builder dialog = AlertDialogBuilderFactory.createAlertDialog(getActivity());
            String title = getString(R.string.destination_from_map);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.mapclicked_view, null);
            Button addressButton = (Button) view.findViewById(R.id.address_button);
            Button positionButton = (Button) view.findViewById(R.id.position_button);
            // Button background from ResourceManager for index 6; -1 keeps the layout's own
            // background.
            int buttonColor = ResourceManager.Instance().getButtonBackgroundDrawableRes(6);

            if (buttonColor != -1) {
                addressButton.setBackgroundResource(buttonColor);
                positionButton.setBackgroundResource(buttonColor);
            }

            if (wpt == null) {
                addressButton.setVisibility(View.GONE);
            } else {
                addressButton.setText(WaypointHelper.getAddressStringWithName(wpt));
                if (wpt.getPoiCategory() != null) {
                    TextView category = (TextView) view.findViewById(R.id.detail_view_info);
                    category.setText(wpt.getName());
                    title = wpt.getPoiCategory().getName();
                }
            }
            positionButton.setText(WaypointHelper.getAddressStringWithName(mapWpt));

            View.OnClickListener clickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dlg = (Dialog) view.getTag();
                    dlg.dismiss();
                    Waypoint newWpt;
                    if (view.getId() == R.id.address_button) {
                        newWpt = wpt;
                    } else {
                        newWpt = mapWpt;
                    }

                    double currentViewingDistance = Mapviewer.getViewingDistance();

                    if (isSelectMapPositionForItinerary || isSelectMapPositionForFavorite) {
                        if (newWpt != null) {
                            Intent intent = null;

                            if (isSelectMapPositionForItinerary) {
                                Globals.ADD_NEW_STOPOVER = true;
                                intent = new Intent(getActivity(), ItineraryActivity.class);
                            }
                            if (isSelectMapPositionForFavorite) {
                                Globals.ADD_NEW_FAVORITE = true;
                                intent = new Intent(getActivity(), FavoritesSaveActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            }

                            if (intent != null) {
                                intent.putExtra("waypoint", newWpt);
                                intent.putExtra("viewing_distance", currentViewingDistance);
                                startActivity(intent);
                            }
                        }
                        isSelectMapPositionForFavorite = false;
                        isSelectMapPositionForItinerary = false;
                    } else {
                        Intent intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
                        intent.putExtra("waypoint", newWpt);
                        startActivity(intent);
                    }

                }
            };
            addressButton.setOnClickListener(clickHandler);
            positionButton.setOnClickListener(clickHandler);

            dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isSelectMapPosition = false;
                    isSelectMapPositionForFavorite = false;
                    isSelectMapPositionForItinerary = false;
                    isSelectMapPositionForDestination = false;

                    dialog.dismiss();
                }
            });

            dialog.setTitle(title);
            dialog.setView(view);
            Dialog dlg = AlertDialogBuilderFactory.createDialog(dialog);
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean exit = false;
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                dialog.dismiss();
                                exit = true;
                                break;
                        }
                    }
                    return exit;
                }
            });
            // The tags are set once the dialog exists, because the click handler takes the dialog
            // from the view's tag.
            addressButton.setTag(dlg);
            positionButton.setTag(dlg);
            try {
                dlg.show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The traffic button turns to its red image while traffic is reported on the route.
     */
    @Override
    public void onCheckTrafficOnRoute(final boolean trafficOnRoute) {
        final View traffic_button = findViewById(R.id.traffic_button);
        if (traffic_button != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    int drawableRes = trafficOnRoute ? R.drawable.button_tmc_red : R.drawable.button_tmc;
                    traffic_button.setBackgroundResource(drawableRes);
                }
            });
        }
    }

    /**
     * Returns the overlay to its no-guidance state: lane and signpost images are dropped, the
     * guidance panels hidden, the default journey layout shown, street texts emptied and the mute
     * button hidden.
     */
    public void disableNavigationViews() {
        BuildConfig.checkUIThread();
        laneInfoHelper = null;

        setVisibilityById(R.id.signpostview, View.GONE);
        ImageView signpostView = (ImageView) findViewById(R.id.signpostview);
        if (signpostView != null) {
            signpostView.setImageBitmap(null);
        }

        setVisibilityById(R.id.laneinfo_view, View.GONE);
        setVisibilityById(R.id.laneinfo_background_view, View.GONE);
        setVisibilityById(R.id.next_street_layout, View.GONE);
        setVisibilityById(R.id.shadowViewBottom, View.GONE);
        setVisibilityById(R.id.bottom_bg, View.GONE);
        setVisibilityById(R.id.journey_layout, View.GONE);
        setVisibilityById(R.id.journey_layout_1, View.GONE);
        setVisibilityById(R.id.journey_layout_2, View.GONE);
        setVisibilityById(R.id.navigation_layout, View.GONE);
        setVisibilityById(R.id.journey_layout_default, View.VISIBLE);
        setVisibilityById(R.id.direction_view, View.GONE);
        setVisibilityById(R.id.direction_view_image, View.GONE);
        setVisibilityById(R.id.layout_followme_event_text, View.GONE);

        setStreetTextView("");
        setTextById(R.id.next_street_text, "");
        setVisibilityById(R.id.mute_button, View.GONE);

        ImageView iv = (ImageView) findViewById(R.id.direction_view_image);
        if (iv != null) {
            iv.setImageDrawable(null);
        }
    }

    /**
     * Ends the route overview, forgets the next street, clears the guidance views, stops the
     * return timer and shows the header again while the GUI is visible.
     */
    private void cleanupAfterNavigation() {
        routeOverviewActive = false;
        next_street_name = "";
        disableNavigationViews();

        if (backToOwnPositionHandler != null) {
            backToOwnPositionHandler.stop();
        }

        if (isGuiVisible) {
            showHeader(true);
        }
    }

    private void setStreetTextView(String text) {
        setTextById(R.id.street_text, text);
    }


    /**
     * All six slots are written, even when only one changed.
     */
    private void saveNavigationDataTypes() {

        AppSettingsManager.Instance().setNavigationDataType(1, navDataOne);
        AppSettingsManager.Instance().setNavigationDataType(2, navDataTwo);
        AppSettingsManager.Instance().setNavigationDataType(3, navDataThree);
        AppSettingsManager.Instance().setNavigationDataType(4, navDataFour);
        AppSettingsManager.Instance().setNavigationDataType(5, navDataFive);
        AppSettingsManager.Instance().setNavigationDataType(6, navDataSix);

    }

    /**
     * A null from settings keeps the field's current value, so the defaults stay until a choice
     * has been stored.
     */
    private void loadNavigationDataTypes() {

        NavigationDataType type = AppSettingsManager.Instance().getNavigationDataType(1);
        if (type != null) {
            navDataOne = type;
        }

        type = AppSettingsManager.Instance().getNavigationDataType(2);
        if (type != null) {
            navDataTwo = type;
        }

        type = AppSettingsManager.Instance().getNavigationDataType(3);
        if (type != null) {
            navDataThree = type;
        }

        type = AppSettingsManager.Instance().getNavigationDataType(4);
        if (type != null) {
            navDataFour = type;
        }

        type = AppSettingsManager.Instance().getNavigationDataType(5);
        if (type != null) {
            navDataFive = type;
        }

        type = AppSettingsManager.Instance().getNavigationDataType(6);
        if (type != null) {
            navDataSix = type;
        }

    }

    /**
     * Enters or leaves recorder mode. A running follow-me recording forces showing and recording
     * mode, so the views cannot be closed while it runs. Showing disables map touch and swipes,
     * hides the header, stores the map setup, turns it 2D north-up at viewing distance 800 and
     * sets every recorder control from GpsHelper's state. Hiding restores the setup and reads the
     * traffic mode again. Lite mode hides the collect, transfer, direction and events controls.
     */
    public void showFollowMeRecorderViews(boolean doShow) {

        Log.i("CompanionMapFragment", "showFollowMeRecorderViews " + doShow);

        if (GpsHelper.isFollowmeRecording()) {
            // while a recording runs, the recorder views always stay shown
            doShow = true;
            isFmrRecordingMode = true;
        }

        isFollowmeRecorderViewShown = doShow;

        // ApiHelper.Instance() must exist here; map touch stays off for as long as the recorder
        // views are shown.
        ApiHelper.Instance().setMapTouchEnabled(!doShow);
        showHeader(!doShow);
        setSwipeEventsDisabled(doShow);

        int viewVisibility = View.GONE;

        if (doShow) {

            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
            mapConfig.storeCurrentConfig();

            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
            Mapviewer.setViewingDistance(800);
            viewVisibility = View.VISIBLE;
            // Also shows or hides the side selectors, depending on whether the recording collects.
            setFmrCollectionMode(GpsHelper.isFollowMeRecordingCollect());

            if (customFollowMeCollectString != null) {
                setTextById(R.id.button_followme_recorder_collect_mode, customFollowMeCollectString);
            }

            ImageView buttonViewFollowMeRecorderModeCollectTransfer = (ImageView) findViewById(R.id.imageview_followme_collect_transfer_image);
            if (buttonViewFollowMeRecorderModeCollectTransfer != null) {
                if (GpsHelper.isFollowMeRecordingTransfer()) {
                    buttonViewFollowMeRecorderModeCollectTransfer.setImageResource(R.drawable.button_fmr_transfer);
                } else {
                    buttonViewFollowMeRecorderModeCollectTransfer.setImageResource(R.drawable.button_fmr_collect);
                }
            }

            ImageView imageViewFollowMeRecorderStop = (ImageView) findViewById(R.id.imageview_followme_recorder_stop);
            if (imageViewFollowMeRecorderStop != null) {
                if (GpsHelper.isFollowmeRecording()) {
                    imageViewFollowMeRecorderStop.setImageResource(R.drawable.button_fmr_stop);
                } else {
                    imageViewFollowMeRecorderStop.setImageResource(R.drawable.button_fmr_abort);
                }
                imageViewFollowMeRecorderStop.setVisibility(View.VISIBLE);
            }

            ImageView imageViewFollowMeRecorderRecord = (ImageView) findViewById(R.id.imageview_followme_recorder_record);
            if (imageViewFollowMeRecorderRecord != null) {
                if (!GpsHelper.isFollowmeRecording()) {
                    imageViewFollowMeRecorderRecord.setImageResource(R.drawable.button_fmr_record);
                    imageViewFollowMeRecorderRecord.setVisibility(View.VISIBLE);
                } else {
                    imageViewFollowMeRecorderRecord.setVisibility(View.GONE);
                }
            }

            ImageView imageViewFmrEvent = (ImageView) findViewById(R.id.button_followme_events);
            if (imageViewFmrEvent != null) {
                if (GpsHelper.isFollowmeRecording()) {
                    imageViewFmrEvent.setVisibility(View.VISIBLE);
                } else {
                    imageViewFmrEvent.setVisibility(View.GONE);
                }
            }

            ImageView imageViewOnroadOffroad = (ImageView) findViewById(R.id.imageview_followme_recorder_onroad_offroad);
            TextView tvOnRoad = (TextView) findViewById(R.id.button_followme_recorder_onroad);
            TextView tvOffRoad = (TextView) findViewById(R.id.button_followme_recorder_offroad);
            if (imageViewOnroadOffroad != null) {
                if (GpsHelper.isFollowMeRecordingOffroad()) {
                    imageViewOnroadOffroad.setVisibility(View.VISIBLE);
                    imageViewOnroadOffroad.setImageResource(R.drawable.button_fmr_street_offroad);
                    tvOnRoad.setTextColor(getResources().getColor(R.color.black));
                    tvOffRoad.setTextColor(getResources().getColor(R.color.red));
                    setVisibilityById(R.id.container_followme_recorder_onroad_offroad, View.VISIBLE);
                } else if (GpsHelper.isFollowMeRecordingOnroad()) {
                    imageViewOnroadOffroad.setVisibility(View.VISIBLE);
                    imageViewOnroadOffroad.setImageResource(R.drawable.button_fmr_street_onroad);
                    tvOnRoad.setTextColor(getResources().getColor(R.color.green));
                    tvOffRoad.setTextColor(getResources().getColor(R.color.black));
                    setVisibilityById(R.id.container_followme_recorder_onroad_offroad, View.VISIBLE);
                } else {
                    imageViewOnroadOffroad.setVisibility(View.GONE);
                    setVisibilityById(R.id.container_followme_recorder_onroad_offroad, View.GONE);
                }
            }

            // Traffic is set to DISABLE while the recorder views are up, so the traffic button
            // stays hidden; hiding the views reads the real mode back.
            trafficMode = TrafficMode.DISABLE;
            setVisibilityById(R.id.mute_button, View.GONE);
            setTrafficButtonIfAvailable(false);
        } else {
            mapConfig.applyCompleteConfig();
            try {
                trafficMode = Traffic.getHandlingMode();
            } catch (Exception e) {
            }
            setTrafficButtonIfAvailable(true);
            setVisibilityById(R.id.mute_button, View.GONE);
            showGpxRecordingButton(false);
        }

        View fmrRecorderView = findViewById(R.id.layout_followme_recorder);
        if (fmrRecorderView != null) {
            fmrRecorderView.setVisibility(viewVisibility);
        }

        // In lite mode these four views must exist in the layout, since they are used without a
        // null check.
        if (AppSettingsManager.Instance().isFollowMeLite()) {
            findViewById(R.id.layout_followme_recorder_collect_direction).setVisibility(View.GONE);
            findViewById(R.id.button_followme_recorder_transfer_mode).setVisibility(View.GONE);
            findViewById(R.id.button_followme_recorder_collect_mode).setVisibility(View.GONE);
            findViewById(R.id.followme_events_layout).setVisibility(View.GONE);
        } else {
            MapviewerHelper.updateCarIcon(getActivity());
        }

    }

    /**
     * Same scheme as setAllGuiElementsVisible, for the header, speed box, signpost and the
     * settings and quick-menu buttons. A waiting job is kept if it asks for the same state or has
     * no data; only an opposite request resets it. Showing is delayed 700 ms, hiding is immediate,
     * and both animate for 700 ms. With EVACUATION the quick-menu button stays GONE.
     */
    private void showHeader(boolean doShow) {
        BuildConfig.checkUIThread();

        Log.i("CompanionMapFragment", "showHeader " + doShow);

        int visibility = doShow ? View.VISIBLE : View.GONE;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isFragmentActive()) {
            if (guiElementHeaderHandler != null && guiElementHeaderHandler.isWaiting()) {
                Boolean lastSettingDoShow = (Boolean) guiElementHeaderHandler.getData();

                if (lastSettingDoShow == null || lastSettingDoShow == doShow) {
                    return;
                } else {
                    guiElementHeaderHandler.reset();
                }
            }

            Log.i("CompanionMapFragment", "showHeader " + doShow + " execute");

            guiElementHeaderHandler = new TimeoutHandler(new TimeoutHandlerListener() {

                @Override
                public void timeout() {
                    // Compared when the timer fires, so a header already in the wanted state is
                    // not animated again.
                    if(isHeaderVisible() != doShow) {
                        ArrayList<Animator> animList = new ArrayList<Animator>();

                        if (doShow) {
                            animList.add(AnimationHelper.topIn(findViewById(R.id.header_layout)));
                            animList.add(AnimationHelper.rightIn(findViewById(R.id.speed_box)));
                            animList.add(AnimationHelper.leftIn(findViewById(R.id.signpostview)));
                        } else {
                            animList.add(AnimationHelper.topOut(findViewById(R.id.header_layout)));
                            animList.add(AnimationHelper.rightOut(findViewById(R.id.speed_box)));
                            animList.add(AnimationHelper.leftOut(findViewById(R.id.signpostview)));
                        }

                        animList.removeAll(Collections.singleton(null));

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animList);

                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                if (doShow) {
                                    setVisibilityById(R.id.header_layout, visibility);
                                    setVisibilityById(R.id.speed_box, visibility);
                                    setVisibilityById(R.id.signpostview, visibility);
                                    setVisibilityById(R.id.full_settings_button, visibility);
                                    setVisibilityById(R.id.quick_menu_button, FeatureManager.Instance().hasFeature(Feature.EVACUATION) ? View.GONE : visibility);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!doShow) {
                                    setVisibilityById(R.id.header_layout, visibility);
                                    setVisibilityById(R.id.speed_box, visibility);
                                    setVisibilityById(R.id.signpostview, visibility);
                                    setVisibilityById(R.id.full_settings_button, visibility);
                                    setVisibilityById(R.id.quick_menu_button, FeatureManager.Instance().hasFeature(Feature.EVACUATION) ? View.GONE : visibility);
                                } else {
                                    AnimationHelper.resetTranslation(findViewById(R.id.header_layout));
                                    AnimationHelper.resetTranslation(findViewById(R.id.speed_box));
                                    AnimationHelper.resetTranslation(findViewById(R.id.signpostview));
                                    AnimationHelper.resetTranslation(findViewById(R.id.full_settings_button));
                                    AnimationHelper.resetTranslation(findViewById(R.id.quick_menu_button));
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                onAnimationEnd(animation);
                            }
                        });

                        set.setDuration(700);
                        set.start();
                    }
                }
            });

            guiElementHeaderHandler.setData(doShow);
            guiElementHeaderHandler.start(doShow ? 700 : 0);
        } else {
            setVisibilityById(R.id.header_layout, visibility);
            setVisibilityById(R.id.speed_box, visibility);
            setVisibilityById(R.id.signpostview, visibility);
            setVisibilityById(R.id.full_settings_button, visibility);
            setVisibilityById(R.id.quick_menu_button, FeatureManager.Instance().hasFeature(Feature.EVACUATION) ? View.GONE : visibility);
            if (doShow) {
                AnimationHelper.resetTranslation(findViewById(R.id.header_layout));
                AnimationHelper.resetTranslation(findViewById(R.id.speed_box));
                AnimationHelper.resetTranslation(findViewById(R.id.signpostview));
                AnimationHelper.resetTranslation(findViewById(R.id.full_settings_button));
                AnimationHelper.resetTranslation(findViewById(R.id.quick_menu_button));
            }
        }
    }

    /**
     * Shows the left, both and right selectors with the current side dark: both when left and
     * right are collected, left or right when only that side is. Lite mode always hides them.
     */
    private void showFmrDirectionArrows(boolean doShow) {
        LinearLayout directionArrows = (LinearLayout) findViewById(R.id.layout_followme_recorder_collect_direction);

        if (AppSettingsManager.Instance().isFollowMeLite()) {
            doShow = false;
        }

        if (directionArrows != null) {
            if (doShow) {
                ImageView imageViewFollowMeRecorderSelectBoth = (ImageView) findViewById(R.id.imageview_followme_select_both); 
                if (imageViewFollowMeRecorderSelectBoth != null) {
                    if (GpsHelper.isFollowMeRecordingCollectLeft() && GpsHelper.isFollowMeRecordingCollectRight()) {
                        imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_dark);
                    } else {
                        imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_light);
                    }
                }

                ImageView imageViewFollowMeRecorderSelectLeft = (ImageView) findViewById(R.id.imageview_followme_select_left); 
                if (imageViewFollowMeRecorderSelectLeft != null) {
                    if (GpsHelper.isFollowMeRecordingCollectLeft() && !GpsHelper.isFollowMeRecordingCollectRight()) {
                        imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_dark); 
                    } else {
                        imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_light);
                    }
                }

                ImageView imageViewFollowMeRecorderSelectRight = (ImageView) findViewById(R.id.imageview_followme_select_right);
                if (imageViewFollowMeRecorderSelectRight != null) {
                    if (!GpsHelper.isFollowMeRecordingCollectLeft() && GpsHelper.isFollowMeRecordingCollectRight()) {
                        imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_dark); 
                    } else {
                        imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_light);
                    }
                }

                directionArrows.setVisibility(View.VISIBLE);
            } else {
                directionArrows.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pressing the side that is already selected sends COLLECT_UNKNOWN, so LEFT then LEFT again
     * clears it. Images and the stored side change only when GpsHelper accepts the action, so a
     * rejected action keeps the old state. One image goes dark, or none for COLLECT_UNKNOWN.
     */
    private void setFmrCollectionDirection(FmrActionType direction) {
        if (direction == fmrSelectedCollectionSide) {
            direction = FmrActionType.COLLECT_UNKNOWN;
        }

        if (GpsHelper.addActionToLog(direction, getApplicationContext())) {

            ImageView imageViewFollowMeRecorderSelectLeft = (ImageView) findViewById(R.id.imageview_followme_select_left);
            if (imageViewFollowMeRecorderSelectLeft != null) {
                if (direction == FmrActionType.COLLECT_LEFT) {
                    imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_dark); 
                } else {
                    imageViewFollowMeRecorderSelectLeft.setImageResource(R.drawable.button_fmr_select_left_light); 
                }
            }

            ImageView imageViewFollowMeRecorderSelectRight = (ImageView) findViewById(R.id.imageview_followme_select_right);
            if (imageViewFollowMeRecorderSelectRight != null) {
                if (direction == FmrActionType.COLLECT_RIGHT) {
                    imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_dark);
                } else {
                    imageViewFollowMeRecorderSelectRight.setImageResource(R.drawable.button_fmr_select_right_light);
                }
            }

            ImageView imageViewFollowMeRecorderSelectBoth = (ImageView) findViewById(R.id.imageview_followme_select_both);
            if (imageViewFollowMeRecorderSelectBoth != null) {
                if (direction == FmrActionType.COLLECT_BOTH) {
                    imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_dark);
                } else {
                    imageViewFollowMeRecorderSelectBoth.setImageResource(R.drawable.button_fmr_select_both_light);
                }
            }

            if (direction == FmrActionType.COLLECT_UNKNOWN) {
            }
            
            fmrSelectedCollectionSide = direction;
        }
    }

    /**
     * Stores the mode and shows the side selectors only in collect mode.
     */
    private void setFmrCollectionMode(boolean mode) {
        isFmrCollectionMode = mode;
        showFmrDirectionArrows(mode);
    }

    /**
     * Duration 0 shows nothing, a negative value keeps the text until it is tapped, and a positive
     * one hides it after duration * 5000 ms, so 3 gives 15 s. Tapping always hides it, and lite
     * mode shows nothing.
     */
    private void displayFollowMeEventText(String text, int duration){
        if (!isFragmentActive()) return;

        if (duration == 0) return;

        if (AppSettingsManager.Instance().isFollowMeLite()) return;

        final View followMeEventView = findViewById(R.id.layout_followme_event_text);

        if (followMeEventView != null) {

            // strip an escape sequence running from "{ESC}" up to the next backslash
            if (text.contains("{ESC}")) {
                // Only the first "{ESC}" is removed, and the search for the closing backslash
                // starts right after the 5-char marker. If no backslash follows, the text is
                // left as it is.
                int start = text.indexOf("{ESC}");
                int end = text.indexOf("\\", start+5);
                if (end >= 0) {
                    // replace removes every copy of the exact matched sequence, so "A{ESC}12\B"
                    // becomes "AB", and an identical second sequence would go as well.
                    String specialText = text.substring(start, end+1);
                    text = text.replace(specialText, "");
                }
            }

            followMeEventView.setVisibility(View.VISIBLE);
            followMeEventView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    followMeEventView.setVisibility(View.GONE);
                }

            });

            TextView eventTextView = (TextView) findViewById(R.id.followme_event_text);

            eventTextView.setText(text);

            if (duration > 0) {
                new TimeoutHandler(new TimeoutHandlerListener() {

                    @Override
                    public void timeout() {
                        followMeEventView.setVisibility(View.GONE);
                    }
                }).start(duration * 5000);
            }
        }
    }

    /**
     * Showing makes the mute button and collection arrows visible (not in lite mode), sets traffic
     * to DISABLE and hides the speed box. Hiding clears the navigation views and both arrows and
     * shows the speed box again. In lite mode the visibility stays GONE even when showing.
     */
    public void showFollowMeView(final boolean doShow) {
        updateMuteButtonState();

        int visibility = View.GONE;
        if (doShow) {
            visibility = AppSettingsManager.Instance().isFollowMeLite() ? visibility : View.VISIBLE;
            trafficMode = TrafficMode.DISABLE;
        } else {
            disableNavigationViews();
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
        }
        setTrafficButtonIfAvailable(!doShow);
        setVisibilityById(R.id.mute_button, visibility);
        setVisibilityById(R.id.speed_box, doShow ? View.GONE : View.VISIBLE);

        activateFollowMeCollectionArrows(visibility);

        if (!AppSettingsManager.Instance().isFollowMeLite()) {
            MapviewerHelper.updateCarIcon(getActivity());
        }
    }

    /**
     * Acts only when the visibility really changes, so repeated calls do not restart the flashing;
     * VISIBLE starts flashing and any other value stops it.
     */
    public void activateFollowMeCollectionArrows(final int visibility) {
        RelativeLayout layoutFmrCollectionArrows = (RelativeLayout) findViewById(R.id.layout_followme);
        if (layoutFmrCollectionArrows != null && layoutFmrCollectionArrows.getVisibility() != visibility) {
            layoutFmrCollectionArrows.setVisibility(visibility);
            startFlashingCollectionArrows(visibility == View.VISIBLE);
        }
    }

    /**
     * Sets the arrows for a collect or transfer action and returns the sentence for it.
     * COLLECT_START shows the arrow layout without touching single arrows, TRANSFER_START hides
     * everything, and COLLECT or any other action returns an empty sentence.
     */
    public String updateFollowMeViewArrows(final FmrActionType action) {
        String sentence = "";
        if (action == FmrActionType.COLLECT_LEFT) {
            showFmrCollectionArrow(true, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_left);
        } else if (action == FmrActionType.COLLECT_RIGHT) {
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(true, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_right);
        } else if (action == FmrActionType.COLLECT_BOTH) {
            showFmrCollectionArrow(true, Direction.LEFT);
            showFmrCollectionArrow(true, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_both);
        } else if (action == FmrActionType.COLLECT_UNKNOWN) {
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
            sentence = getResources().getString(R.string.followme_event_collect_none);
        } else if (action == FmrActionType.COLLECT_START) {
            sentence = getResources().getString(R.string.followme_event_collect_mode);
            activateFollowMeCollectionArrows(View.VISIBLE);
        } else if (action == FmrActionType.TRANSFER_START) {
            sentence = getResources().getString(R.string.followme_event_transfer_mode);
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
            activateFollowMeCollectionArrows(View.GONE);
        } else if (action == FmrActionType.COLLECT) {
            showFmrCollectionArrow(false, Direction.LEFT);
            showFmrCollectionArrow(false, Direction.RIGHT);
        }
        return sentence;
    }

    /**
     * Stores the action for onSaveInstanceState and speaks a non-empty sentence unless the page is
     * muted.
     */
    public void updateFollowMeView(final FmrActionType action) {
        currentFmrAction = action;
        String sentence = updateFollowMeViewArrows(action);

        if (!sentence.isEmpty() && !isFragmentMute) {
            MaptripTTSManager.Instance().speak(sentence, true);
        }
    }

    /**
     * Hidden arrows use INVISIBLE, not GONE, so they keep their space in the layout; any direction
     * other than RIGHT selects the left arrow.
     */
    private void showFmrCollectionArrow(boolean doShow, final Direction direction) {
        doShow = AppSettingsManager.Instance().isFollowMeLite() ? false : doShow;

        final int visibility = doShow ? View.VISIBLE : View.INVISIBLE;

        View arrowToShow;
        if (direction == Direction.RIGHT) {
            arrowToShow = (ImageView) findViewById(R.id.imageview_followme_collect_right);
        } else {
            arrowToShow = (ImageView) findViewById(R.id.imageview_followme_collect_left);
        }

        if (arrowToShow != null) {
            arrowToShow.setVisibility(visibility);
        }
    }

    /**
     * Creates the flashing timer once, holding the two arrow views found on that first call.
     * Showing starts it only when it is not already waiting, so repeat calls do not stack; hiding
     * stops it and sets both arrows light. Lite mode always hides, and the result is always true.
     */
    private boolean startFlashingCollectionArrows(boolean doShow) {
        boolean result = true;

        doShow = AppSettingsManager.Instance().isFollowMeLite() ? false : doShow;

        final ImageView imageViewFollowMeCollectLeft = (ImageView) findViewById(R.id.imageview_followme_collect_left);
        final ImageView imageViewFollowMeCollectRight = (ImageView) findViewById(R.id.imageview_followme_collect_right);

        if (followMeArrowFlashingTimer == null) {
            followMeArrowFlashingTimer = new TimeoutHandler(new TimeoutHandlerListener() {

                @Override
                public void timeout() {
                    if (isFollowMeArrowHighlited) {
                        if (imageViewFollowMeCollectRight != null) {
                            imageViewFollowMeCollectRight.setBackgroundResource(R.drawable.button_fmr_collect_right_light);
                        }
                        if (imageViewFollowMeCollectLeft != null) {
                            imageViewFollowMeCollectLeft.setBackgroundResource(R.drawable.button_fmr_collect_left_light);
                        }
                        isFollowMeArrowHighlited = false;
                    } else {
                        if (imageViewFollowMeCollectRight != null) {
                            imageViewFollowMeCollectRight.setBackgroundResource(R.drawable.button_fmr_collect_right_dark);
                        }
                        if (imageViewFollowMeCollectLeft != null) {
                            imageViewFollowMeCollectLeft.setBackgroundResource(R.drawable.button_fmr_collect_left_dark);
                        }
                        isFollowMeArrowHighlited = true;
                    }

                    // The timer restarts itself each time, so the arrows switch between dark and
                    // light every FOLLOW_ME_FLASHINGTIMER_INTERVAL ms until stop() is called.
                    followMeArrowFlashingTimer.start(FOLLOW_ME_FLASHINGTIMER_INTERVAL);
                }
            });
        }

        if (doShow) {
            if (!followMeArrowFlashingTimer.isWaiting()) {
                followMeArrowFlashingTimer.start(FOLLOW_ME_FLASHINGTIMER_INTERVAL);
            }
        } else {
            followMeArrowFlashingTimer.stop();
            if (imageViewFollowMeCollectRight != null) {
                imageViewFollowMeCollectRight.setBackgroundResource(R.drawable.button_fmr_collect_right_light);
            }
            if (imageViewFollowMeCollectLeft != null) {
                imageViewFollowMeCollectLeft.setBackgroundResource(R.drawable.button_fmr_collect_left_light);
            }
        }

        return result;
    }

    private void toggleSpeedLimitTextColor(boolean setDefault) {
        TextView speedLimitText = (TextView) findViewById(R.id.speedlimit_text);
        if (speedLimitText != null) {
            if (setDefault) {
                speedLimitText.setTextColor(getResources().getColor(R.color.black));
            } else {
                if (speedWarningColorHighlight) {
                    speedLimitText.setTextColor(getResources().getColor(R.color.white));
                } else {
                    speedLimitText.setTextColor(getResources().getColor(R.color.red));
                }
                speedWarningColorHighlight = !speedWarningColorHighlight;
            }
        }
    }

    @Override
    public void onNewPois(boolean alongRoute, PoiCategory cat) {
        super.onNewPois(alongRoute, cat);
    }

    @Override
    public void onPoiSearchStarted() {
    }

    @Override
    public void onPoiSearchError(ApiError retVal) {
    }

    /**
     * The box is shown only outside recording mode and while BlitzerWarner is enabled.
     */
    private void updateBlitzerBoxVisibility() {
        showingBlitzerWarningBox = !isFmrRecordingMode && BlitzerWarner.isEnabled();
        updateBlitzerSymbol();
    }

    /**
     * Three states: with the box off, all views are hidden. With no warning (level below 0), the
     * small icon shows green when blitzer categories exist and mobile data is up to date, and the
     * no-radar icon otherwise. With a warning, the small views hide and the large icon shows the
     * level, unless showingBlitzerWarning is false, which hides the large views.
     */
    private void updateBlitzerSymbol(){
        BuildConfig.checkUIThread();

        final ImageView ivg=(ImageView)findViewById(R.id.trafficam_view_grand);
        final ImageView ivp=(ImageView)findViewById(R.id.trafficam_view_petit);
        final ImageView ivrfs=(ImageView)findViewById(R.id.trafficam_radar_fixed_symbol);
        final RelativeLayout rlg=(RelativeLayout)findViewById(R.id.trafficam_box_grand);
        final RelativeLayout rlp=(RelativeLayout)findViewById(R.id.trafficam_box_petit);

        if(!showingBlitzerWarningBox){
            if(rlg!= null)
                rlg.setVisibility(View.INVISIBLE);
            if(rlp!= null)
                rlp.setVisibility(View.GONE);
            if(ivg!= null)
                ivg.setVisibility(View.INVISIBLE);
            if(ivp!= null)
                ivp.setVisibility(View.GONE);
            if(ivrfs!= null)
                ivrfs.setVisibility(View.INVISIBLE);
            return;
        }

        if(showingBlitzerWarningLevel < 0) {
            if(rlg!= null)
                rlg.setVisibility(View.INVISIBLE);
            if(ivg!= null)
                ivg.setVisibility(View.INVISIBLE);
            if(rlp!= null){
                rlp.setVisibility(View.VISIBLE);
            }
            if(ivp!= null) {
                if(BlitzerWarner.Instance().hasBlitzerPoiCategories() && BlitzerWarner.Instance().isMobileBlitzerUp2Date())
                    ivp.setImageResource(R.drawable.ic_map_radar_gn_fixed);
                else
                    ivp.setImageResource(R.drawable.ic_map_no_radar);
                ivp.setVisibility(View.VISIBLE);
            }
            if(ivrfs!= null)
                ivrfs.setVisibility(View.INVISIBLE);
            return;
        }

        if(!showingBlitzerWarning){
            if(ivg!= null)
                ivg.setVisibility(View.INVISIBLE);
            if(ivrfs!= null)
                ivrfs.setVisibility(View.INVISIBLE);
            if(rlg!= null)
                rlg.setVisibility(View.INVISIBLE);
            return;
        }
        if(rlp!= null)
            rlp.setVisibility(View.GONE);
        if(ivp!= null)
            ivp.setVisibility(View.GONE);
        if(ivrfs!= null) {
            // The fixed-radar symbol comes with levels 0 to 11; level 12 has its own image and no
            // symbol.
            if (showingBlitzerWarningLevel >= 0 && showingBlitzerWarningLevel <= 11)
                ivrfs.setVisibility(View.VISIBLE);
            else
                ivrfs.setVisibility(View.INVISIBLE);
        }
        if(ivg!= null) {

            // Level 0 uses progress_0, levels 1 to 11 use the image one number higher (level 5
            // gives progress_6), and 12 uses the fixed image; any other level keeps the image
            // already set.
            switch (showingBlitzerWarningLevel) {
                case 0:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_0);

                    break;
                case 12:
                        ivg.setImageResource(R.drawable.ic_map_radar_fixed_ro);

                    break;
                case 1:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_2);
                    break;
                case 2:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_3);
                    break;
                case 3:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_4);
                    break;
                case 4:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_5);
                    break;
                case 5:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_6);
                    break;
                case 6:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_7);
                    break;
                case 7:
                        ivg.setImageResource(R.drawable.ic_map_radar_progress_8);
                    break;
                case 8:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_9);
                    break;
                case 9:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_10);
                    break;
                case 10:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_11);
                    break;
                case 11:
                    ivg.setImageResource(R.drawable.ic_map_radar_progress_12);
                    break;
            }
            ivg.setVisibility(View.VISIBLE);
        }


        if(rlg!= null)
            rlg.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the state on the calling thread and redraws on the UI thread. The large icon stays on
     * while BlitzerWarner is enabled and either no warning is requested or the blink flag is set;
     * showWarning true with blinkWarning false hides it.
     */
    @Override
    public void onBlitzerWarningVisual(boolean showWarning, boolean blinkWarning,
                                       int warninglevel, BlitzerType type, double speed) {
        final boolean showbox=BlitzerWarner.isEnabled();
        showingBlitzerWarning = showbox && (!showWarning || blinkWarning);
        showingBlitzerWarningBox = showbox;
        showingBlitzerWarningLevel = warninglevel;
        showingBlitzerWarningType = type;
        showingBlitzerWarningSpeed = speed;

        runOnUiThread(new Runnable() {
            public void run() {
                if(!isFragmentActive()) return;
                updateBlitzerSymbol();
            }
        });
    }

    /**
     * Blitzer sounds are dropped while recording or while the recorder views are shown.
     */
    @Override
    public void onBlitzerWarnerAcoustic(boolean startWarning, AssetFileDescriptor afd) {
        if (isFmrRecordingMode || isFollowmeRecorderViewShown) return;
        super.onBlitzerWarnerAcoustic(startWarning, afd);
    }

    /**
     * With a single page, this page draws the limit box itself: black text without a warning, red
     * while blinking and white otherwise. A limit of 0 or less hides the box and returns early
     * when speedlimit_view exists. With more pages only the value goes to updateSpeedLimit.
     * speedLimit is stored even when inactive or in recorder mode.
     */
    @Override
    public void onSpeedWarning(final boolean isWarning, final boolean isBlinking, final double currentSpeed, final double limitSpeed) {
        if(myActivity()==null)
            return;

        if (myActivity().getViewPageCount() == 1) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    speedLimit = limitSpeed;

                    if (!isFragmentActive() || isFollowmeRecorderViewShown) return;

                    RelativeLayout speedLimitBox = (RelativeLayout) findViewById(R.id.speedlimit_box);
                    if(speedLimitBox!=null) {
                        if (limitSpeed > 0)
                            speedLimitBox.setVisibility(View.VISIBLE);
                        else
                            speedLimitBox.setVisibility(View.GONE);
                    }

                    View speedLimitView = findViewById(R.id.speedlimit_view);
                    if(speedLimitView != null) {
                        if (limitSpeed <= 0) {
                            if (speedLimitView != null)
                                speedLimitView.setVisibility(View.GONE);
                            return;
                        } else {
                            speedLimitView.setVisibility(View.VISIBLE);
                        }
                    }

                    TextView speedtext = (TextView) findViewById(R.id.speedlimit_text);
                    if (speedtext != null) {
                        if (limitSpeed > 0) {
                            speedtext.setVisibility(View.VISIBLE);
                            if (!isWarning)
                                speedtext.setTextColor(getResources().getColor(R.color.black));
                            else {
                                if (isBlinking) {
                                    speedtext.setTextColor(getResources().getColor(R.color.red));
                                } else {
                                    speedtext.setTextColor(getResources().getColor(R.color.white));
                                }
                            }

                            speedtext.setText(String.format("%.0f", limitSpeed));
                        } else {
                            speedtext.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSpeedLimit(limitSpeed);
                }
            });
        }
    }

    /**
     * The sound plays only on an active page when there is at most one page.
     */
    @Override
    public void onSpeedWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
        if (!isFragmentActive()) return;
        if (myActivity().getViewPageCount() <= 1) {
            super.onSpeedWarningAcoustic(startSound, afd);
        }
    }

    /**
     * Swipes stay blocked while the recorder views are shown.
     */
    @Override
    public void onBeforeMapviewBecomesVisible() {
        if (!isFragmentActive()) return;

        if (isFollowmeRecorderViewShown) {
            setSwipeEventsDisabled(true);
        }
    }

    /**
     * Recenters on the own position when guidance starts, unless a map dialog is open.
     */
    @Override
    public void navigationStarted() {
        super.navigationStarted();
        Log.i("CompanionMapFragment", "navigationStarted ");

        if (isFragmentActive() && !isDialogWithMapActive()) {
            mapConfig.setMapCenterToOwnPosition();
        }
    }

    /**
     * Any reached destination ends running follow-me guidance; the overlay is cleaned only when no
     * further destination remains.
     */
    @Override
    public void destinationReached(final int curDestinationIndex) {
        super.destinationReached(curDestinationIndex);

        runOnUiThread(new Runnable() {
            public void run() {
                if (FollowMeController.Instance().isRouteGuidanceActive()) {
                    stopFollowMe();
                }
                if (NavigationController.Instance().getCurrentDestination() == null) {
                    cleanupAfterNavigation();
                }
            }
        });

    }

    /**
     * Nothing is drawn when Mapviewer.isSignPostEnabled() is true, and during route overview only
     * clear requests get through. Empty text counts as no signpost, which hides the view and drops
     * its bitmap; otherwise the bitmap is set and shown unless reality view is active.
     */
    @Override
    public void signpostReceived(final String text, final SignpostType type,
            final Bitmap bm) {
        Log.v("CompanionMapFragment", "signpostReceived text: " + text + " type: " + type + " isRealityViewActive: " + isRealityViewActive);
        if (Mapviewer.isSignPostEnabled()) {
            return;
        }
        if (isRouteOverviewEnabled()) {
            if (type != SignpostType.NO_SIGNPOST) {
                return;
            }
        }

        runOnUiThread(new Runnable() {
            public void run() {
                SignpostType sType = type;
                ImageView signPostView = (ImageView) findViewById(R.id.signpostview);
				if (signPostView != null) {
                	if (text.equals("")) {
                	    sType = SignpostType.NO_SIGNPOST;
                	}

                	if (sType == SignpostType.NO_SIGNPOST) {
                		signPostView.setVisibility(View.GONE);
                		signPostView.setImageBitmap(null);
                	} else {
                		signPostView.setImageBitmap(bm);
                		if ( ! isRealityViewActive) {
                		    signPostView.setVisibility(View.VISIBLE);
                		}
                	}
				}
            }
        });
    }

    @Override
    public void speedLimitReceived(final double limit) {
        super.speedLimitReceived(limit);
    }

    /**
     * The helper is rebuilt on the UI thread; it is drawn now only while the page is active, and
     * otherwise kept for updateLayoutElements.
     */
    @Override
    public void laneInfoReceived(final String allArrows, final String divider, final String relevantArrows) {
        super.laneInfoReceived(allArrows, divider, relevantArrows);
        runOnUiThread(new Runnable() {
            public void run() {
                laneInfoHelper = new LaneInfoHelper(allArrows, divider, relevantArrows);
                if (isFragmentActive()) {
                    updateLaneInfo();
                }
            }
        });
    }

    /**
     * A failed alternative route during overview shows a toast, and success clears the progress
     * text from the street view. Every main-route result, failed or not, arms the route-length
     * logging.
     */
    @Override
    public void routeCalculationResult(final boolean alternative,
            final ApiError errorcode) {
        super.routeCalculationResult(alternative, errorcode);
        if (isFragmentActive()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("CompanionMapFragment", "routeCalculationResult alternative "
                            + alternative + " error " + String.valueOf(errorcode)
                            + " overview: " + routeOverviewActive);
                    if (!NavigationController.isRouteOK(errorcode)) {

                        if (routeOverviewActive && alternative) {
                            Toast.makeText(getActivity(),
                                    R.string.map_toast_no_alternative_route, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        setStreetTextView("");
                    }

                    if (alternative == false) {
                        doLogRouteCalculation = true;
                    }

                }
            });
        }
    }

    @Override
    public void rerouting(Task<Void> task) {
        super.rerouting(task);
    }

    /**
     * Progress from the base class's task is shown in the street text on the UI thread while the
     * page is active.
     */
    @Override
    public void routeProgress(BaseTask task) {
        super.routeProgress(task);

        final double progress = task.getProgress();
    	if (isFragmentActive()) {
    		runOnUiThread(new Runnable() {
    			public void run() {
    				Log.d("CompanionMapFragment", "routeCalculation " + progress);
    				updateRouteProgress(progress);
    			}
    		});

    		Log.d("CompanionMapFragment", "Task progress " + progress);
    	}
    }

    @Override
    public void onBeforeNavigationIsStarted(boolean isSimulation) { }

    /**
     * The mute button appears once this route has started with OK.
     */
    @Override
    public void openLRRouteStarted(final ApiError result) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(result == ApiError.OK){
                    setVisibilityById(R.id.mute_button, View.VISIBLE);
                }
            }
        });
    }
    /**
     * The button image follows onoff and the theme. Inside a bluelight zone the headline turns
     * blue when on and back to the theme background when off, and the car icon switches to the
     * alternative one while on. Leaving the zone resets the headline and car icon once, detected
     * by comparing with prevIsBluelightZone.
     */
    @Override
    public void setBlaulichtBlinking(boolean onoff) {
        iwImageView blaulichtview = (iwImageView) findViewById(R.id.blaulicht_button);
        if (blaulichtview != null) {
            if (onoff == true) {
                if(useAlternativeTheme){
                    blaulichtview.setImageResource(R.drawable.button_bluelight_on_alt);
                } else {
                    blaulichtview.setImageResource(R.drawable.button_bluelight_on);
                }
            } else {
                if(useAlternativeTheme){
                    blaulichtview.setImageResource(R.drawable.button_bluelight_off_alt);
                } else {
                    blaulichtview.setImageResource(R.drawable.button_bluelight_off);
                }
            }
        }

        if (isBluelightZone) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.headline);
            if (vg != null) {
                int i = useAlternativeTheme ? getResources().getColor(R.color.background_2) : getResources().getColor(R.color.background);
                vg.setBackgroundColor(onoff ? getResources().getColor(R.color.blue) : i);
            }
            if (onoff == true) {
                // set icon in alternative colors
                MapviewerHelper.setCarIcon(getApplicationContext(), ResourceManager.Instance().getAlternativeCarIconName());
            } else {
                // use default colors
                MapviewerHelper.setCarIcon(getApplicationContext(), ResourceManager.Instance().getCarIconName());
            }
        } else if (prevIsBluelightZone != isBluelightZone) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.headline);
            if (vg != null) {
                vg.setBackgroundColor(useAlternativeTheme ? getResources().getColor(R.color.background_2) : getResources().getColor(R.color.background));
            }
            // set default car icon
            MapviewerHelper.setCarIcon(getApplicationContext(), ResourceManager.Instance().getCarIconName());
        }
        prevIsBluelightZone = isBluelightZone;
    }

    /**
     * Same as openLRRouteStarted: the mute button appears when the start result is OK.
     */
    @Override
    public void referenceRouteStarted(final ApiError result) {
        runOnUiThread(new Runnable() {
            public void run() {
                if(result == ApiError.OK){
                    setVisibilityById(R.id.mute_button, View.VISIBLE);
                }
            }
        });
    }

    /**
     * Blitzer warnings are turned off at once, the view changes run on the UI thread, and TTS is
     * switched on when the settings have it off.
     */
    @Override
    public void OnFollowMeStarted() {
        BlitzerWarner.setEnabled(false);
        runOnUiThread(new Runnable() {
            public void run() {
                mapConfig.setMapCenterToOwnPosition();
                showFollowMeView(true);
                updateMuteButtonState();
                ItineraryHelper.rescanItinerayDirs();

                if (!AppSettingsManager.Instance().isTTSEnabled()) {
                    MaptripTTSManager.Instance().enableTTS(getApplicationContext());
                }
            }
        });
    }

    /**
     * A simulation cleans up at once. In a real run with collection points left, the stop mode
     * decides: DISCARD hides the points and cleans up, COLLECT cleans up, and any other or missing
     * mode asks. Yes keeps points and panels; No hides the points and cleans up.
     */
    @Override
    public void OnFollowMeStopped() {
        BlitzerWarner.setEnabled(true);
        runOnUiThread(new Runnable() {
            public void run() {
                showFollowMeView(false);
                setTrafficButtonIfAvailable(true);

                final FmrStopMode stopMode = MTIHandlerFollowMeRoute.getFmrStopMode();

                if (FollowMeController.Instance().isSimulation()) {
                    FollowMeController.Instance().showRemainingCollectionPoints(false);
                    cleanupAfterNavigation();
                } else {
                    boolean askuser = false;
                    if (FollowMeController.Instance().getRemainingCollectionPointsNum() > 0) {
                        if (stopMode != null) {
                            if (stopMode == FmrStopMode.DISCARD) {
                                FollowMeController.Instance().showRemainingCollectionPoints(false);
                            } else if(stopMode != FmrStopMode.COLLECT) {
                                askuser = true;
                            }
                        } else {
                            askuser = true;
                        }
                    }
                    if (askuser) {
                        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
                        builder.setMessage(getResources().getString(R.string.followme_not_all_points_collected_msg, FollowMeController.Instance().getRemainingCollectionPointsNum()));
                        builder.setTitle(R.string.followme_not_all_points_collected_title);

                        builder.setPositiveButton(R.string.yes, null);
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FollowMeController.Instance().showRemainingCollectionPoints(false);
                                cleanupAfterNavigation();
                            }
                        });
                        try {
                            builder.show();
                        } catch (Exception e) {
                            // the dialog could not be shown; nothing else to do
                        }
                    } else {
                        cleanupAfterNavigation();
                    }
                }
            }
        });
    }

    /**
     * Must be called on the UI thread; warnings return, the follow-me view closes and the traffic
     * button may show again.
     */
    @Override
    public void OnFollowMePaused() {
        BlitzerWarner.setEnabled(true);
        BuildConfig.checkUIThread();
        showFollowMeView(false);

        setTrafficButtonIfAvailable(true);
    }

    /**
     * Must be called on the UI thread; warnings are turned off and the follow-me view shows again.
     */
    @Override
    public void OnFollowMeContinued() {
        BlitzerWarner.setEnabled(false);
        BuildConfig.checkUIThread();
        showFollowMeView(true);
    }

    /**
     * Blitzer warnings are turned back on and an error dialog is shown while an activity is
     * attached.
     */
    @Override
    public void OnStartFollowMeError(ApiError err) {
        BlitzerWarner.setEnabled(true);
        runOnUiThread(new Runnable() {
            public void run() {
                if (getActivity() !=  null) {
                    CommonDialogs.showFollowStartedErrorDialog(getActivity());
                }
            }
        });
    }

    /**
     * Only with the developer flow-bar option. It passes the flow data and its length, or null and
     * -1 without route data, together with the configured maximum length.
     */
    @Override
    public void onRouteDataUpdate(RouteData routeData, double curDistanceToDestination, boolean newData) {
        super.onRouteDataUpdate(routeData, curDistanceToDestination, newData);
        if (isFragmentActive() && !isDialogWithMapActive() && AppSettingsManager.Instance().isDevFlowBarEverywhere()) {
            final List<FlowData> list = routeData != null ? routeData.flowData : null;
            final double len = routeData != null ? routeData.flowDataLength : -1.0;
            runOnUiThread(new Runnable() {
                public void run() {
                    FlowBarView flowBarView = (FlowBarView) findViewById(R.id.flow_bar);
                    if (flowBarView != null) {
                        flowBarView.setFlowData(list, len, AppSettingsManager.Instance().getFlowDataMaxLength());
                        flowBarView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onRouteDataUpdateStarted() { }

    /**
     * A change in location processing can change the GPS action, so the center button is
     * re-evaluated.
     */
    @Override
    public void onLocationProcessingModeChanged() {
        updateCenterCarIconButtonState();
    }

    /**
     * Categories that become available can change the small status icon, so the box is redrawn.
     */
    @Override
    public void onBlitzerCategoryAvailable() {
        if (isFragmentActive()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    updateBlitzerBoxVisibility();
                }
            });
        }
    }

    @Override
    public void onBlitzerPassed(String blitzerId, String blitzerStreet, BlitzerType selectedBlitzerType) { }

    /**
     * Does nothing without a helper. A non-empty helper recycles the old builder and creates one
     * with the current theme. A drawn bitmap shows the lane views and makes journey_layout_2
     * INVISIBLE; otherwise the lane views hide and journey_layout_2 returns. Without a context the
     * bitmap stays null and takes the hiding path.
     */
    private void updateLaneInfo() {
        Bitmap liBitmap = null;

        if (laneInfoHelper != null) {
            if (! laneInfoHelper.isEmpty()) {
                // get rid of the previous Bitmap before getting a new one
                if (laneInfoBitmap != null) {
                    laneInfoBitmap.recycle();
                }

                Context context = getActivity();
                if (context != null) {
                    laneInfoBitmap = new LaneInfoBitmap(context);
                    laneInfoBitmap.setAlternativeIcons(useAlternativeTheme);
                    liBitmap = laneInfoBitmap.getLaneInfoBitmap(laneInfoHelper.getLaneObjects());
                }
            }

            if (liBitmap != null) {
                ImageView imgview = (ImageView) findViewById(R.id.laneinfo_image);
                imgview.setImageBitmap(liBitmap);
                setVisibilityById(R.id.laneinfo_view, View.VISIBLE);
                setVisibilityById(R.id.laneinfo_background_view, View.VISIBLE);
                setVisibilityById(R.id.journey_layout_2, View.INVISIBLE);
            } else {
                ImageView imgview = (ImageView) findViewById(R.id.laneinfo_image);
                if (imgview != null) {
                    setVisibilityById(R.id.laneinfo_view, View.GONE);
                    setVisibilityById(R.id.laneinfo_background_view, View.GONE);
                    setVisibilityById(R.id.journey_layout_2, View.VISIBLE);
                }
            }
        }
    }

    /**
     * Below API 23 runtime permissions do not exist, so recognition starts at once; otherwise it
     * starts when the permission is already granted, else it is requested with the code that
     * onRequestPermissionsResult checks.
     */
    private void getRecordAudioPermissionAndStartSpeechRecognition() {
        final String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startSpeechRecognitionPermitted();
        } else if (getActivity().checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            startSpeechRecognitionPermitted();
        } else {
            getActivity().requestPermissions(permissions, CompanionActivity.RECORD_AUDIO_FOR_SPEECH_RECOGNITION_REQUEST_CODE);
        }
    }

    /**
     * The result counts as granted only if RECORD_AUDIO is in the returned list with
     * PERMISSION_GRANTED at the same index, and the request code is
     * RECORD_AUDIO_FOR_SPEECH_RECOGNITION_REQUEST_CODE. Any other request code is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantedResults)
    {
        // grantedResults is read at the same index i as permissions, and i advances for every
        // entry.
        boolean hasRecordAudio = false;
        int i = 0;
        for (String s : permissions) {
            if (s.equals(Manifest.permission.RECORD_AUDIO)) {
                if (grantedResults[i] == PackageManager.PERMISSION_GRANTED) {
                    hasRecordAudio = true;
                }
            }
            i++;
        }
        if (hasRecordAudio) {
            if(requestCode == CompanionActivity.RECORD_AUDIO_FOR_SPEECH_RECOGNITION_REQUEST_CODE) {
                startSpeechRecognitionPermitted();
            }
        }
    }

    /**
     * Uses SPEECH_RECOGNIZER_ID so onRecognizerResults can tell its own results apart.
     */
    private void startSpeechRecognitionPermitted(){
        MapTripSpeechRecognizer.Instance().startSpeechRecognition(SPEECH_RECOGNIZER_ID);
    }

    /**
     * Checks each candidate lower-cased and acts on the first command match, then returns: "karte
     * 2d" and "karte 3d" switch the perspective with spoken feedback. A phrase starting with
     * "navigation" geocodes the rest online and, when a list arrives, starts the map activity with
     * its first hit. Other phrases are only logged.
     */
    @Override
    // check result
    public void onRecognizerResults(int ID, ArrayList<String> data) {
        if (data != null) {
            if (SPEECH_RECOGNIZER_ID == ID) {
                String str = "";
                for (int i = 0; i < data.size(); i++) {
                    String stri = data.get(i).toLowerCase();
                    Log.d("SpeechRecognizer", "result " + data.get(i));
                    str = str + data.get(i);

                    if (stri.equals("karte 2d")) {
                        MaptripTTSManager.Instance().speak("karte 2d", false);
                        Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_DRIVING_DIRECTION);

                        return;
                    }
                    else if (stri.equals("karte 3d")) {
                        MaptripTTSManager.Instance().speak("karte 3d", false);
                        Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_3D);

                        return;
                    }

                    else if (stri.startsWith("navigation")) {
                        // Only the word is removed, so "navigation main street" leaves " main
                        // street" with its leading space as the query.
                        final String exp = stri.replace("navigation", "");

                        Toast.makeText(getApplicationContext(), "Navigation nach "+ exp, Toast.LENGTH_SHORT).show();
                        Waypoint wpt = new Waypoint();
                        wpt.setUserAttribute("EXPRESSION", exp);
                        OnlineGeocoder geocoder = new OnlineGeocoder(wpt, new OnlineGeocodingFinishedListener() {
                            @Override
                            public void onGeocodingFinished(List<Waypoint> waypoint) {
                                if (waypoint != null) {
                                    MaptripTTSManager.Instance().speak("starte navigation", false);
                                    Intent intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
                                    intent.putExtra("waypoint", waypoint.get(0));
                                    startActivity(intent);
                                }
                            }
                        }, getActivity());
                        geocoder.doQuery();

                        return;
                    }


                }
            }

        }
    }
}
