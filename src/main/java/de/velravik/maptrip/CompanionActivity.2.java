package de.velravik.maptrip;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.bluetooth.BluetoothA2dpConnection42;
import de.velravik.bluetooth.BluetoothInfoSender;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.config.BuildConfig;
import de.velravik.config.BuildConfigAPI;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.http.DownloadTask;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.apihelper.FavoriteHelper;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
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
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptripapplib.R;
import de.velravik.playservices.PlayServicesClient;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.Util;
import de.velravik.util.WakeLockManager;

import mobi.valterex.sdk.Valterex;

/**
 * Main companion screen: a view pager of camera, map and traffic fragments, and the hub that
 * registers this activity as listener on the warners, controllers and API helpers it implements.
 */
public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener,
														ViewPager.OnPageChangeListener, SpeedWarnerListener,VehicleWarnerListener,
														RouteDataListener, NavigationStateListener,FollowMeStateListener, GpsHelper.IGpsStateListner,
                                                        BlitzerWarnerListener, ICameraReportConfirmListener
														,iwLocationListener,ANRWatchDog.ANRListener,IDialogFragmentListener, HorizontListener,
														PlayServicesClientListener, IBluetoothReconfigureListener{


	/**
	 * Last created instance; set at the start of every onCreate so static accessors see the newest
	 * activity even if an older one is not yet destroyed.
	 */
	private static CompanionActivity singleton = null;
	/**
	 * Static so the selected page survives recreation of the activity; -1 is possible when neither
	 * a map nor a traffic fragment was added.
	 */
	private static int currentViewPagerIndex = 0;
	private static int nextViewpagerIndex = 0;
	/**
	 * When true, the launching intent is not replayed in onCreate; it is cleared again right after
	 * that check.
	 */
	private static boolean reInit = false;
	/**
	 * Static so only the first API initialisation per process shows the map loader and picks the
	 * start page.
	 */
	private static boolean firstApiInit = true;
	private static boolean glInitialized = false;
	/**
	 * When set, the next onCreate does no setup and only finishes the activity, clearing this flag
	 * and requesting a restart after destroy.
	 */
	private static boolean appWasClosed = false;

    private static boolean skipDispatcherActivity = false;   //this is true if the app is activated by intent
	/**
	 * Set when a core manager singleton is null during onCreate, after which the activity finishes
	 * at once.
	 */
	private static boolean processWasLost = false;

	/**
	 * Set when Valterex is started, which keeps its background work tied to the process.
	 */
	private boolean doNotKillProcess = false;
    private boolean firstStart = true;
    private boolean doRestartAfterDestroy = false;
	private boolean isDestroyed  = false;


	private Handler handlerCallingApp;
	private Handler handlerIntentProcessor;

	private BezelSwipeViewPager  viewPager;
	private CompanionPagerAdapter viewPagerAdapter;

	private ANRWatchDog anrWatchDog;
	public AppVersion appVersion;

	private double savingPerLiterOnFuelstop = 0.0;
	private double originalPricePerLiter = 0.0;
	private String fuelstationbrand = "";

	private NotificationManager notificationManager;
    private IntentFilter broadCastIntentfilter;
    private boolean boschInitProblem = false;

    private MaptripBroadcastReceiver broadcastReceiver = null;

	/**
	 * Builds the whole companion screen; with no settings manager, or after the app was marked
	 * closed, it only finishes the activity.
	 */
	@Override
   public void onCreate(Bundle savedInstance)  {

		super.onCreate(savedInstance);
		Log.i("CompanionActivity", "onCreate");


		singleton = this;
        isDestroyed = false;

		BluetoothA2dpConnection42.setBluetoothReconfigureListener(this);
		if(AppSettingsManager.Instance() != null && !appWasClosed) {

            if (AppConfigManager.Instance().hasConfig(AppConfig.DEBUGALL)) {

                BuildConfig.setDebugAll();
                BuildConfigAPI.setDebugAll();

            }

            FeatureManager.Instance().applyDevOptionFeatures();

        	// A null bundle means a fresh start, not a restore after the system recreated the
        	// activity.
        	firstStart = (savedInstance == null);

            if (firstStart) {
                // The orientation lock is taken only on a fresh start, so a recreated activity
                // keeps its current orientation.
                SystemManager.Instance().lockOrientation(this);
            }

            setContentView(R.layout.viewpager_companion);

            showMapLoaderDialog(true);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (firstApiInit) {
                findViewById(R.id.maploader).setVisibility(View.VISIBLE);
            }

            // Must run before the fragment list is built, since a failed init sets
            // boschInitProblem and that suppresses the camera fragment.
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
            	Log.d("COMPANION", "Add new MapFragment");
    			// The camera fragment is added only for a Bosch feature or config, while no MySpin
    			// connection is active and the SDK init did not fail.
    			if ((FeatureManager.Instance().hasFeature(Feature.BOSCH) || AppConfigManager.Instance().hasConfig(AppConfig.BOSCH)) && !MySpinHelper.Instance().isConnected() && (!boschInitProblem)) {
    					viewPagerAdapter.add(new CompanionCameraFragment());
    			}

				if (FeatureManager.Instance().hasFeature(Feature.COMP_MAP)) {
					viewPagerAdapter.add(new CompanionMapFragment());
				}

    			if (FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC)) {
    				viewPagerAdapter.add(new CompanionTrafficFragment());
    			}


    			// Start on the map page, or on the traffic page when the map feature is off; the
    			// value stays -1 if both are missing.
    			currentViewPagerIndex = viewPagerAdapter.getItemIndex(FragmentType.MAPFRAGMENT);
    			if(currentViewPagerIndex == -1){
    				currentViewPagerIndex = viewPagerAdapter.getItemIndex(FragmentType.TRAFFICFRAGMENT);
    			}
    			nextViewpagerIndex = currentViewPagerIndex;

    			// The ANR watchdog runs only in release builds, because stopping at a breakpoint
    			// would look like a hang.
    			if(!BuildConfig.isDebug()){
    				anrWatchDog = new ANRWatchDog();
    			}

    			// Swiping is off until it is enabled elsewhere, so the user cannot leave the map
    			// page while it loads.
    			setSwipeEventsDisabled(true);

    		} else {           	//restore all fragments after activity restart
				savingPerLiterOnFuelstop = savedInstance.getDouble("fuelsaving");
				originalPricePerLiter = savedInstance.getDouble("originalfuelprice");
				fuelstationbrand = savedInstance.getString("fuelstationbrand");

    			// After recreation the fragment manager already holds the old pages, so they are
    			// looked up by the pager's tag scheme and re-added in index order instead of being
    			// created again.
    			if(getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null){
    				for(int i = 0; i < getSupportFragmentManager().getFragments().size(); i ++){
    					// Indices with no matching tag are skipped, so the adapter may end up with
    					// fewer pages than the fragment manager holds.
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

				// Keeps every page alive off screen, so the map and camera views are never torn
				// down while swiping.
				viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
				viewPager.setAdapter(viewPagerAdapter);

				boolean intentProcessorActive = false;
				if (IntentProcessor.Instance().getCmd() != null){
					intentProcessorActive = true;
				}

				// show "home" screen
                if (firstApiInit) {
                    // A pending intent command goes straight to the map and skips the dispatcher;
                    // otherwise the companion chosen in the settings is shown.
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
            // Checked after the pager is built; if the process was restarted without its managers,
            // the activity stops here before any receiver or API setup.
            if (LicenseManager.Instance() == null
                    || AppSettingsManager.Instance() == null
                    || ResourceManager.Instance() == null) {

                processWasLost = true;
                finish();
                return;
            }

        	// Avoids a second registration of a receiver left over from an earlier run of onCreate
        	// on this instance.
        	if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
            }

            broadCastIntentfilter = new IntentFilter();

            broadCastIntentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            broadCastIntentfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // TIME_TICK is received only when ranking is enabled, presumably for periodic
            // statistics.
            if(FeatureManager.Instance().hasFeature(Feature.RANKING)){
                broadCastIntentfilter.addAction(Intent.ACTION_TIME_TICK);
            }
            broadCastIntentfilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            broadCastIntentfilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            broadCastIntentfilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            broadCastIntentfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            broadcastReceiver = new MaptripBroadcastReceiver();


            registerReceiver(broadcastReceiver, broadCastIntentfilter);
            broadcastReceiver.isRegistered = true;


	        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


            // Hardware volume keys control the music stream, which is used for voice guidance and
            // warning sounds.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// The API is initialised before the handlers are created, so messages posted once the
			// API is ready find their handlers.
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

				// show() can throw if the window is already gone, for example when the activity is
				// finishing; the dialog is then dropped quietly.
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
                    doNotKillProcess  = true;
                }

                // Runs the calling-app request only when the app is configured as a calling app;
                // the message content is not read.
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

                handlerIntentProcessor = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.i("CompanionActivity","handlerIntentProcessor");

                        if (FeatureManager.Instance().hasFeature(Feature.INTENT_API)) {
                            Log.i("CompanionActivity","handlerIntentProcessor feature ok");
                            IntentProcessor.Instance().getResult(CompanionActivity.this, new IntentProcessor.IntentProcessorResultListener() {

                                @Override
                                public void onError() {
                                    // Every result callback resets the processor first, so a
                                    // finished command is not picked up again by the
                                    // pending-command check in onCreate.
                                    IntentProcessor.reset();
                                    Log.i("CompanionActivity","handlerIntentProcessor onError");
                                }

                                @Override
                                public void onCommand(IntentCmd cmd) {
                                    IntentProcessor.reset();
                                    Log.i("CompanionActivity","handlerIntentProcessor onCommand cmd "+cmd);
                                    // Home and work favourites become a one-waypoint itinerary
                                    // that goes through onNewItinerary as a navigation start,
                                    // which prepends the current position.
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
											Intent intent2 = new Intent(CompanionActivity.this, ItineraryActivity.class);
											intent2.putExtra("show_only_refroute", true);
											intent2.putExtra("use_other_colorset", ResourceManager.Instance().getColorSetForActivity(ActivityName.TOUR_FOLLOWME));
											intent2.putExtra("menu_pager_index", 1);
											startActivity(intent2);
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
                                        boolean simulate = cmd == IntentCmd.START_SIMULATION;
                                        // The current GPS position becomes the start point for
                                        // real navigation, and also for a simulation that has only
                                        // one waypoint, since a route needs at least two points.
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
                                            // The delayed runnable needs an effectively final copy
                                            // of simulate.
                                            boolean z = simulate;
                                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startFollowMe(
                                                            path,
                                                            z);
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

				// The notification is shown before the intent is handled and before the listeners
				// are registered.
				showNotification(true, null);

				// On re-init the launching intent was already handled, so it is not processed
				// again.
				if(getIntent() != null && !reInit){
					onNewIntent(getIntent());
				}
				reInit = false;

				ApiHelper.Instance().addListener(this);

				SpeedWarner.Instance().addListener(this);
				VehicleWarner.Instance().addListener(this);
				NavigationController.Instance().addListener(this);
				FollowMeController.Instance().addListener(this);
				BlitzerWarner.Instance().addBlitzerWarnerListener(this);
				RouteDataManager.Instance().addListener(this);
				HorizontController.Instance().addListener(this);

				// The location manager can still be null at this point; the location listener is
				// then not registered here.
				if (ApiHelper.Instance().getLocationManager() != null) {
					ApiHelper.Instance().getLocationManager().addListener(this);
				}

				// Resumes the route saved before a fuel stop detour, but only if no route guidance
				// is already running.
				if( ItineraryHelper.isMostRecentRouteBeforeDrivingToFuelstationAvailable() && !RouteGuidanceManager.Instance().isRouteGuidanceActive()){
					continueNavigationAfterFuelstationReached();
				}
			}
		} else {
			appWasClosed = false;
			doRestartAfterDestroy = true;
			finish();
		}
	}


}
