package de.velravik.maptrip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.poi.PoiUtils;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarner;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener,
        ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener, RouteDataListener,
        NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, BlitzerWarnerListener, ICameraReportConfirmListener,
        iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener {
    /**
     * Cleared in onDestroy; static members outlive this instance across activity recreation.
     */
    private static CompanionActivity singleton = null;
    private static boolean reInit = false;
    private static boolean delayedDispatcherHandlerReset = false;
    private static boolean restartMapActivity = false;
    private static boolean skipDispatcherActivity = false;
    private static boolean skipEvacuationActivity = false;
    private static boolean processWasLost = false;
    /**
     * Static so the fuel stop survives a recreated activity.
     */
    private static Waypoint fuelstopWpt = null;

    /**
     * Checked by teardown elsewhere; set only for the map-download handoff.
     */
    private boolean doNotKillProcess = false;
    private boolean firstInit = false;
    private boolean doRestartAfterDestroy = false;
    private boolean isDestroyed = false;

    private Handler handlerGLThreadUninitComplete;

    private CompanionPagerAdapter viewPagerAdapter;

    private TimeoutHandler bannerChangeHandler = null;
    private TimeoutHandler reInitLiveServiceHandler = null;
    private TimeoutHandler doNotContinueWithNavigationHandler = null;
    private TimeoutHandler resetBoschSpeedLimitHandler = null;
    private TimeoutHandler hideViewPagerArrowsHandler = null;
    private TimeoutHandler hideDestinationArrowHandler = null;
    private TimeoutHandler showDelayedDispatcherHandler = null;
    private TimeoutHandler showDelayedEvacuationHandler = null;
    private TimeoutHandler badConnectionHandler = null;

    private Waypoint intentWaypoint = null;
    private Itinerary intentItinerary = null;
    private boolean intentShowIntro = false;
    private boolean intentMTI;
    private boolean intentShowEvacRoute;
    private boolean intentSimulation = false;
    private String intentFollowMeRoute;
    private String intentOpenLRRoute;
    private String intentRefRoute;
    private boolean intentRefRouteIgnoreStart;
    private boolean intentFollowMePause;
    private boolean intentFollowMeContinue;
    private boolean intentStopNavigation;
    /**
     * Reset to true on destroy so the next instance registers its API listeners again.
     */
    private boolean reinitApiListeners = true;

    private double savingPerLiterOnFuelstop = 0d;
    private double originalPricePerLiter = 0d;
    private String fuelstationbrand = "";

    private MaptripBroadcastReceiver broadcastReceiver = null;

    /**
     * Listeners are detached before any branch, so every destroy path, including a lost process or
     * a map restart, stops callbacks into this instance.
     */
    @Override
    protected void onDestroy() {
        Log.i("CompanionActivity", "onDestroy");
        singleton = null;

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

        // When the process was lost, only the base teardown runs and the start activity is
        // launched again; warners, handlers, the receiver and the map view are not released on
        // this path.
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

            // A map restart (set by the "restart_map" extra) clears the flag and returns after
            // releasing only the banner handler and the speed and vehicle warners. The other
            // timeout handlers, the receiver and the map view stay as they are for the restarted
            // activity.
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

                // The dispatcher handler is nulled, and delayedDispatcherHandlerReset is set only
                // when a dispatcher display was actually pending at destroy time.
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

                reInit = true;
                firstInit = true;

                // Removing the GL surface from its parent lets a later activity attach the same
                // view to its own layout; a view that still has a parent cannot be added again.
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

                // The NullPointerException covers a missing ApiHelper instance or location manager
                // at this point; location updates are then simply left as they are.
                try {
                    ApiHelper.Instance().getLocationManager().disableLocationUpdates();
                } catch (NullPointerException e) {
                }

                // With doRestartAfterDestroy the start activity is launched before the base
                // teardown, and isDestroyed stays false. The GL completion message is not sent on
                // this path.
                if (doRestartAfterDestroy) {
                    Log.w("CompanionActivity", "onDestroy doRestartAfterDestroy");
                    Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
                    startActivity(newIntent);
                    super.onDestroy();
                } else {
                    super.onDestroy();
                    // isDestroyed is set only after the base teardown has run. The empty message
                    // then tells whoever waits on handlerGLThreadUninitComplete that teardown has
                    // finished.
                    isDestroyed = true;

                    if (handlerGLThreadUninitComplete != null) {
                        handlerGLThreadUninitComplete.sendEmptyMessage(0);
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("CompanionActivity", "onNewIntent");

        // This is evaluated for every new intent, so an intent without "mti" resets the flag to
        // false.
        intentMTI = intent.hasExtra("mti");

        // Exit and map restart take priority; when either is present, every other extra in the
        // intent is ignored.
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

            // Opening the quick menu ends handling of this intent; navigation, follow-me and
            // fuel-stop extras sent alongside it are ignored.
            if (intent.hasExtra("open_quickmenu")) {
                openMenu();
            } else {
                // The same "restart_dispatcher" extra clears both skip flags, each only when its
                // feature is licensed.
                if (intent.hasExtra("restart_dispatcher") && FeatureManager.Instance().hasFeature(Feature.DISPATCHER)) {
                    skipDispatcherActivity = false;
                }

                if (intent.hasExtra("restart_dispatcher") && FeatureManager.Instance().hasFeature(Feature.EVACUATION)) {
                    skipEvacuationActivity = false;
                }

                if (intent.hasExtra("simulation")) {
                    intentSimulation = intent.getBooleanExtra("simulation", false);
                }

                // Only one target is taken per intent, with precedence "waypoint_direct", then
                // "waypoint", then "itinerary". Each one leaves fuel-station mode and drops the
                // temporary itinerary.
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
                    // The evacuation-route flag is only read when no waypoint or itinerary was
                    // supplied.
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
                            // When the intent omits "refroute_ignore_start", the stored app
                            // setting decides.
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
                                // The fuel stop is also kept in a static field, so it survives
                                // recreation of this activity.
                                final Waypoint wptFuelstop = (Waypoint) intent.getExtras().getParcelable("fuelstop");
                                fuelstopWpt = wptFuelstop;
                                NavigationController.Instance().setNavigationToFuelstation(true);

                                // Price difference and original price are read from user
                                // attributes of the waypoint, so the saving can be shown later.
                                savingPerLiterOnFuelstop = UserAttributeHelper.getDouble(wptFuelstop, "FUELSTATION_PRICE_DIFF");
                                originalPricePerLiter = UserAttributeHelper.getDouble(wptFuelstop, "FUELSTATION_ORIGINAL_PRICE");

                                fuelstationbrand = PoiUtils.getFuelstationBrand(wptFuelstop);

                                // Without active guidance the fuel station becomes a plain single
                                // destination.
                                if (!RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
                                    intentWaypoint = wptFuelstop;
                                } else {
                                    // keep the current route so it can be resumed after the fuel stop
                                    if (!ItineraryHelper.isMostRecentRouteBeforeDrivingToFuelstationAvailable()) {
                                        final Itinerary itnCurrent = NavigationController.Instance().getCurrentItineraryWithoutReachedStations();
                                        ItineraryHelper.saveItinerary(itnCurrent, ItineraryHelper.getItineraryDir(), "@@MRROUTE_FS", false);
                                    }
                                    // The detour is a two-point itinerary from the current GPS
                                    // position to the station.
                                    intentItinerary = new Itinerary();
                                    intentItinerary.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
                                    intentItinerary.appendWaypoint(wptFuelstop);
                                }
                            }

                            if (intent.hasExtra("map_download")) {
                                AppSettingsManager.Instance().setWantToDoMapUpdate(true);

                                Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
                                newIntent.putExtra("map_download", true);

                                // The flag must be set before finishing, so this teardown keeps
                                // the process alive for the map download in the start activity.
                                doNotKillProcess = true;

                                finishActivity();

                                startActivity(newIntent);
                            } else {
                                if (intent.hasExtra("gpx_recording_started")) {
                                    // The recording button is shown on every page, not just the
                                    // visible one.
                                    for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                                        viewPagerAdapter.getItem(i).showGpxRecordingButton(true);
                                    }
                                }

                                // Any exception ends the loop, so pages after a failing one do not
                                // receive the intent.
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
     * The process ends only after the user confirms; dismissing the dialog leaves the app running.
     */
    public void showExitApplicationDialog() {
        CommonDialogs.showDoSureExitDialog(this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApplication();
            }
        });
    }

}
