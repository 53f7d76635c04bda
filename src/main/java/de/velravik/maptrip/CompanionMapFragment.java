package de.velravik.maptrip;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.extension.LaneInfoHelper;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.IconContextMenu;
import de.velravik.gui.LaneInfoBitmap;
import de.velravik.gui.NavigationDataDialog;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListenerIAP;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.util.Globals;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;

public class CompanionMapFragment extends CompanionFragment implements
        ApiListener, PoiSearcherManagerListener, NavigationStateListener,
        FollowMeStateListener, GpsHelper.IGpsStateListner,
        MapTripSpeechRecognizerListener {

	private static final String COMPANION_MAP_IS_MUTE = "COMPANION_MAP_IS_MUTE";

    public double SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK = 5.0f;

    private static boolean isAccessSchlender = false;

    private final int SPEECH_RECOGNIZER_ID = 123454;

    private TimeoutHandler debugViewTimeoutHandler;

	/** Followme */
    private FmrActionType fmrSelectedCollectionSide = FmrActionType.COLLECT_UNKNOWN;
	private static Drawable lastMapBackground;
    private boolean isFmrCollectionMode = true;
    private boolean isFmrRecordingMode = false;
    protected boolean isFollowmeRecorderViewShown = false;

    private FmrActionType currentFmrAction = null;

    private Waypoint mapCenter = null;
    private TimeoutHandler followMeArrowFlashingTimer = null;
    private final int FOLLOW_ME_FLASHINGTIMER_INTERVAL = 1000;
    private boolean isFollowMeArrowHighlited = false;
    private boolean exitApplication = false;
    private boolean actionMovedExectued = false;
    private boolean toggleRealityView = false;

    /**
     * Helper for lane guidance; declared here but set up outside the methods of this class.
     */
    private LaneInfoHelper laneInfoHelper;

    private String next_street_name = "";
    private String current_street_name = "";

    private boolean routeOverviewActive = false;
    private double speedLimit = -1f;
    private boolean doLogRouteCalculation = false;
    private boolean isSelectMapPosition = false;
    private boolean isSelectMapPositionForItinerary = false;
    private boolean isSelectMapPositionForFavorite = false;
    private boolean isSelectMapPositionForDestination = false;
    private boolean isRealityViewActive = false;
    private boolean firstStart = true;
    
    private boolean finshedActivity = false;
    
    private boolean showRouteOverview = false;
    private boolean startFollowMeRec = false;
    private boolean speedWarningColorHighlight = false;

	private TimeoutHandler guiElementHandler;
	private TimeoutHandler guiElementHeaderHandler;

	private LaneInfoBitmap laneInfoBitmap;

    private boolean messageButtonRed = false;

    private TimeoutHandler messageButtonTimeoutHandler;

    private TimeoutHandler backToOwnPositionHandler;

    private final int TIMEOUT_BACK_TO_OWN_POSITION = 30 * 1000;

    public static void reset() {
		Log.d("CompanionMapFragment", "reset");
    	isAccessSchlender = false;
    	lastMapBackground = null;
    }

    private boolean showingBlitzerWarning = true;

    private boolean showingBlitzerWarningBox = false;
    
    private int showingBlitzerWarningLevel = -1;
    
    private BlitzerType showingBlitzerWarningType = BlitzerType.UNDEFINED;

    private double showingBlitzerWarningSpeed = 0d;

    private boolean isGpsFixAvailable = false;

    private boolean prevIsBluelightZone = false;

    private TrafficMode trafficMode = TrafficMode.DISABLE;

    private String customFollowMeCollectString = null;

    private Task<Iterable<Waypoint>> singleTapTask;

    boolean accessInfoDownloadStarted = false;

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.MAPFRAGMENT;
	}
	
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
        if (ApiHelper.Instance() != null) {
            if (AppConfigManager.Instance().hasConfig(AppConfig.FOLLOWMECOLLECT)) {
                customFollowMeCollectString = AppConfigManager.Instance().getConfig(AppConfig.FOLLOWMECOLLECT).trim();
            }

            // A restored instance rebuilds the map configuration from the saved bundle under the
            // "CompanionMapFragment" key, so settings changed in the previous instance survive a
            // recreate instead of being reset from the app settings.
            if (savedInstanceState != null) {
                mapConfig = new MapviewerConfiguration(savedInstanceState, "CompanionMapFragment");
                // double-check for followme-action//fragment-restore
                int i = savedInstanceState.getInt("currentfmraction");
                // Bundle.getInt returns 0 for a missing key, so 0 means no follow-me action was
                // saved; any other value is mapped back to the action and its arrows are redrawn
                // on the UI thread.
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
                // Traffic flow is shown only in the VNAVI app version, and only when the live
                // service offers it and the user has it enabled; every other version starts with
                // traffic hidden.
                boolean trafficVisible = false;
                if (MaptripApplication.getAppVersion() == AppVersion.VNAVI) {
                    final boolean trafficflowAvailable = TrafficHelper.isLiveserviceTrafficflowAvailable();
                    final boolean trafficflowVisible = AppSettingsManager.Instance().isTrafficflowVisible();
                    trafficVisible = trafficflowVisible && trafficflowAvailable;
                }
                mapConfig = new MapviewerConfiguration(AppSettingsManager.Instance().getMapviewerMapPerspective(),
                    AppSettingsManager.Instance().isRealityViewEnabled(),
                    true, MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON,
                    trafficVisible,
                    AppSettingsManager.Instance().getMapColorProfile());
            }

            // The listener is added here and again in onStart, and removed only in onDestroy, so
            // addListener must tolerate the same listener being added twice.
            ApiHelper.Instance().addListener(this);

            // The map background saved in onDestroyView is handed to the new view once and then
            // cleared, so a later view does not pick up a stale image.
            if (getMapView() != null && lastMapBackground != null) {
                getMapView().setMapBackgroundImage(lastMapBackground);
                lastMapBackground = null;
            }
        }

	}
	 
	@Override
	public void onDestroyView() {
        // The background is captured before the view is torn down; it is kept in a static field so
        // the next instance of this fragment can reuse it.
        if (getMapView() != null) {
            lastMapBackground = getMapView().getMapBackgroundImage();
        }
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		
		// Without the settings manager the fragment skips all listener registration and view
		// setup; the rest of the lifecycle has to cope with that half-initialised state.
		if (AppSettingsManager.Instance() == null){
			Log.e("ERROR", "restart Activity");
		} else {
			Log.d("CompanionMapFragment", "onActivityCreated " + savedInstance);
			// Marks the next onStart as a first start, which runs the license start-up and
			// installs the in-app purchase listener.
			firstStart = true;
			FuelStationSearchManager.Instance().addListener(this);
			PreparkSearchManager.Instance().addListener(this);
			FollowMeController.Instance().addListener(this);
			GpsHelper.Instance().addListener(this);
			loadNavigationDataTypes();
	
			initViewsAndClickables();
	
			initHandler();


			// If follow-me route guidance is already running when the activity is recreated, the
			// follow-me view is shown again at once.
			if (FollowMeController.Instance().isRouteGuidanceActive()) {
				showFollowMeView(true);
			}
		}
	}

    /**
     * getActivity() is null while the fragment is detached, so this must only be called while the
     * fragment is attached.
     */
    private Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
	public void onNavigationStopped() {
		super.onNavigationStopped();
		// The stop callback may arrive off the UI thread; the view cleanup is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cleanupAfterNavigation();
			}
		});
	}
	
    private NavigationDataType navDataOne = NavigationDataType.ARRIVAL_TIME;
    private NavigationDataType navDataTwo = NavigationDataType.TIME_TO_DESTINATION;
    private NavigationDataType navDataThree = NavigationDataType.DISTANCE_TO_DESTINATION;

    private NavigationDataType navDataFour = NavigationDataType.SPEED;
    private NavigationDataType navDataFive = NavigationDataType.TIME;
    private NavigationDataType navDataSix = NavigationDataType.SPEED;
    
    /**
     * indexField picks which of the six navigation data slots (1 to 6) the chosen type goes to;
     * any other value changes no slot, but the settings are still saved and the panel redrawn.
     */
    private void initNavigationDataClickListener(final int textViewId, final int indexField) {
        if (findViewById(textViewId) != null) {
	        findViewById(textViewId).setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // The data fields cannot be changed while follow-me route guidance is active.
	                if (!FollowMeController.Instance().isRouteGuidanceActive()) {
	                    NavigationDataDialog.show(CompanionMapFragment.this.getActivity(), indexField,
	                            new IconContextMenu.IconContextMenuOnClickListener() {

	                                @Override
	                                public void onClick(int menuId) {
	                                    final NavigationDataType type = NavigationDataType.getByInt(menuId);
	                                    // A menu id that maps to no NavigationDataType is ignored,
	                                    // so nothing is saved or redrawn.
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

            // firstStart is never cleared in this class, so while it stays true the license
            // start-up runs and the IAP listener is replaced on every onStart.
            if (firstStart) {
                LicenseManager.Instance().onMapActivityStart();

                // show an IAP response message in a dialog
                LicenseManager.Instance().setIAPListener(new LicenseManagerListenerIAP() {

                    @Override
                    public boolean iapResponse(String message) {
                        // Returning false tells the license manager the message was not shown, so
                        // it can deliver it another way or later.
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
                                    // Showing a dialog can throw when the activity is in the
                                    // background or finishing; that case also counts as not shown.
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


    @Override
    public void onResume() {
        // Runs before super.onResume and before the finished-activity check, so the warning box
        // visibility is updated even when the rest of resume is skipped.
        updateBlitzerBoxVisibility();
        Log.i("CompanionMapFragment", "onResume");
        super.onResume();

        if(finshedActivity){
            return;
        }

        // The map configuration is refreshed from the settings only once the API is initialised,
        // so changes made on other screens take effect when the map comes back.
        if (ApiHelper.isInitialized()) {
            mapConfig.updateMapPerspective(AppSettingsManager.Instance().getMapviewerMapPerspective());
            mapConfig.updateColorProfile(AppSettingsManager.Instance().getMapColorProfile());
            mapConfig.updateRealityView(AppSettingsManager.Instance().isRealityViewEnabled());
        }
        loadNavigationDataTypes();
        // Clears the global "pick an address" modes so that returning to the map never leaves one
        // of them active.
        Globals.ADD_NEW_FAVORITE = false;
        Globals.ADD_NEW_STOPOVER = false;
        Globals.SET_HOME_ADDRESS = false;
        Globals.SET_WORK_ADDRESS = false;
        Globals.SET_EXPRESSFAV1_ADDRESS = false;
        Globals.SET_EXPRESSFAV2_ADDRESS = false;

    }

	@Override
	public void onExitApplication() {
        // Drops the saved background so a fresh start after exit does not show the old map image.
        lastMapBackground = null;
	}

    @Override
	public void onDestroy() {
		Log.i("CompanionMapFragment", "onDestroy");
    	
        // Listeners are removed in onDestroy, matching the registrations made in onStart,
        // onViewCreated and onActivityCreated; the speech recognizer listener added in onStart is
        // not removed here.
        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().removeListener(this);
    	}
        
		View center_car_icon_button;
		center_car_icon_button = findViewById(R.id.autozoom_button);
		if (center_car_icon_button != null)
			center_car_icon_button.setOnClickListener(null);
		
		// Pending timeouts are reset so none of them fires against a destroyed fragment.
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
        
        // Views attached to the map surface are removed so that they do not hold on to the
        // destroyed fragment.
        FrameLayout mapLayout = (FrameLayout) findViewById(R.id.map_surface);
        if (mapLayout != null) {
        	mapLayout.removeAllViews();
        }
        
        Statistics.Instance().onDestroy();
        FuelStationSearchManager.Instance().removeListener(this);
        PreparkSearchManager.Instance().removeListener(this);
        
        super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i("CompanionMapFragment", "onNewIntent");
		// Only the first matching extra in this order is acted on: a direct exit, then start, then
		// follow-me recording. The other extras are checked only when none of these is present.
		if (intent.getExtras() != null) {
			Log.i("CompanionMapFragment", "onNewIntent with extras");
			if (intent.hasExtra("exit_application_direct")) {
				exitApplication = true;
			} else if (intent.hasExtra("start")) {
				firstStart = true;
			} else if (intent.hasExtra("followme_rec")){
				startFollowMeRec = true;
			} else {
				// The position to show can come together with any one of the route-overview or
				// map-selection requests below.
				if (intent.hasExtra("show_position")) {
					mapCenter = (Waypoint) intent.getExtras().get("show_position");
				}

                // Route overview and the three map-selection modes exclude each other, and the SOS
                // and message buttons are enabled only when none of them is requested.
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

}
