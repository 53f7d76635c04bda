package de.velravik.maptrip;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListener;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.NavigationHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.NavigationStatistics;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptrip.enums.WakelockStatus;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarner;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptripapplib.R;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.ApiTest;
import de.velravik.util.Log;
import de.velravik.util.RouteQualitySender;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.WakeLockManager;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements
ApiListener, ViewPager.OnPageChangeListener,
SpeedWarnerListener, VehicleWarnerListener, RouteDataListener,
NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner,
BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener,
IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener {

    private static boolean isActivityActive = false;

	// timeout to reset the camera speed limit
    private TimeoutHandler resetBoschSpeedLimitHandler = null;
    private TimeoutHandler hideDestinationArrowHandler = null;

    private long timeRoutingStarted;

    private CompanionPagerAdapter viewPagerAdapter;
    private Waypoint nextDestination;

    ///for the fuel saver
    private double savingPerLiterOnFuelstop = 0.0;

    public void onBoschCameraSpeed(final double cameraSpeedKmh) {
        //wait 5 min
        resetBoschSpeedLimitHandler.start(5 * 60 * 1000);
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
        final FollowMeController followMe = FollowMeController.Instance();
        if (followMe != null) {
            followMe.showRemainingCollectionPoints(false);
        }

        // Deletes the stored itinerary before saving, so the saved copy always matches the
        // navigation that just started.
        ItineraryHelper.deleteCurrentItineray();
        ItineraryHelper.saveCurrentItinerary();
        // Statistics can be null; then the time and distance totals keep their previous values.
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

                // Stops a pending hide from a previous arrival, so the arrow shown for the new
                // destination is not removed by the old timer.
                if (hideDestinationArrowHandler != null) {
                    hideDestinationArrowHandler.stop();
                }
                // Offboard routes skip this reset of the route data shown in the fragments.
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean reset = false;
                // Runs on the UI thread because the reset path touches dialogs and fragments; a
                // missing navigation or itinerary is treated the same as reaching the final stop.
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

                if (reset) {
                    MaptripStatisticsManager.Instance().inc(MaptripStatsType.REACHED_DESTINATIONS, 1);
                    if(RankingServerHandler.Instance() != null) RankingServerHandler.Instance().sendDirect();
                    ItineraryHelper.deleteCurrentItineray();
                    onRouteDataUpdate(null, -1, true);
                    NavigationController.Instance().setDestination(null);
                    if (hideDestinationArrowHandler != null) {
                        // Keeps the destination arrow visible for one minute (60 * 1000 ms) after
                        // the final stop before the handler hides it.
                        hideDestinationArrowHandler.start(60 * 1000);
                    }

                    NavigationData.reset();
                    // Stays false unless a route saved before the detour to a fuel station can be
                    // resumed; when it stays false the navigation is ended.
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
                    // Saving after each intermediate stop keeps the stored itinerary in step with
                    // the remaining destinations.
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
                double distance = metersToDestination;
                NavigationController.Instance().setCurrentDestinationLength(metersToDestination);
                NavigationController.Instance().setCurrentDestinationTime(secondsToDestination);

                // Only between 20 and 100 meters from the destination, so the dialog appears near
                // arrival and not at the destination itself.
                if (distance > 20 && distance < 100) {
                    openUpgradeDialog(UpgradeInfo.TRAFFIC);
                }

                // Converts meters to the imperial display unit by dividing by 1.609, e.g. 1609 m
                // becomes 1000. The conversion is done after the upgrade check, which works on
                // meters.
                if (!AppSettingsManager.Instance().isUnitSystemMeters()) {
                    distance /= 1.609;
                }

                // Negative values mean no valid time or distance is known, so the stored values
                // are left as they are.
                if (secondsToDestination >= 0) {
                    NavigationData.updateTime(secondsToDestination);
                }

                if (distance >= 0) {
                    NavigationData.updateDistance(distance);
                }

                // Fragments receive the raw meters, not the converted display distance.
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
        // Keeps the screen bright for 5000 ms while a new route is calculated.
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
        boolean handled = false;
        // Returns false, so the warning stays unhandled, when the activity is inactive or the
        // vehicle is slower than 10 km/h. Returns true when warnings are disabled, so they are
        // dropped without a dialog.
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
        timeRoutingStarted = System.currentTimeMillis();
    }

    @Override
    public void routeCalculationResult(final boolean alternative, final ApiError errorcode) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Time since onRouteCalculationStarted. The value is cast to int for tracking, so
                // it overflows only for calculations longer than about 24 days.
                long diff = System.currentTimeMillis() - timeRoutingStarted;

                Statistics.Instance().trackNavigation(alternative, (int) diff);

                Log.i("CompanionActivity", "routeCalculationResult alternative " + alternative + " error " + errorcode);
                if (!NavigationController.isRouteOK(errorcode)) {
                    // The route quality report is sent only when the resource string is non-empty.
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
                    // Each warning code is checked on its own, so the codes are treated as
                    // separate values. Combined warnings use the MULTIPLE_WARNINGS code.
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
        NavigationData.reset();

        ItineraryHelper.deleteCurrentItineray();

        MapviewerHelper.hideDestinationArrow();

        if (hideDestinationArrowHandler != null) {
            hideDestinationArrowHandler.stop();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Clears the route data shown in the fragments once guidance ends.
                CompanionActivity.this.onRouteDataUpdate(null, -1, true);

                // after a simulation, update to the best possible real position
                if (NavigationController.Instance().isSimulation()) {
                    // A null location manager or API instance is ignored here, so the refresh is
                    // skipped and no error reaches the UI thread.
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
        // A null waypoint starts nothing. Otherwise the route goes from the current GPS position
        // to the waypoint.
        if (wpt != null) {
            // Add first destination
            final Itinerary itinerary = new Itinerary();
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

        // Fragments are told about the start before the license query, even if the license check
        // later blocks guidance.
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            viewPagerAdapter.getItem(i).onBeforeNavigationIsStarted(simulation);
        }

        ItineraryHelper.log(itinerary);
        MaptripStatisticsManager.Instance().inc(MaptripStatsType.STARTED_NAVIGATIONS, 1);
        startLicensedGuidance(itinerary, simulation, false);
    }

    private void startLicensedGuidance(final Itinerary itn, final boolean simulate, final boolean alternative) {
        Log.d("CompanionActivity", "startLicensedGuidance");
        // Replaces any earlier license listener; guidance starts only from this listener's
        // response to the query below.
        LicenseManager.Instance().setListener(new LicenseManagerListener() {
            @Override
            public void queryResponse(boolean successful, boolean connectionError) {
                final String message = LicenseManager.Instance().getQueryMessage();
                // A non-empty license message is shown to the user and guidance is stopped when it
                // is confirmed; without a message, the app may exit, or guidance starts if the
                // license allows it.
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

                    // Showing the dialog may fail, for example when the activity is no longer in a
                    // state to show it. The failure is ignored, and guidance is then neither
                    // started nor stopped.
                    try {
                        builder.show();
                    } catch (Exception e) {
                        // ignore: dialog could not be shown
                    }

                } else {
                    Log.i("LicensedGuidanceStarter", "queryresponst no message");
                    // No return follows exitApplication, so the guidance check still runs
                    // afterwards.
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
        Log.d("CompanionActivity", "startGuidance sim " + simulate);

        // Guidance usage is logged to the license server unless the caller asks to skip it.
        if (!noLicenseLog) {
            LicenseManager.Instance().doLogGuidance();
        }
        LicenseManager.Instance().navigationStarted();

        String trackName = "Navigation_started";
        Statistics.Instance().trackActivity(trackName);

        // The adapter may be null here, unlike in the other loops in this class, so the check
        // stays.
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
        Log.i("CompanionActivity", "startFollowMe " + followMeFile + " sim " + simulate);
        closeDispatcherDialog();
        closeEvacuationDialog();
        // Stops any running follow-me guidance and normal guidance before the new follow-me route
        // starts.
        FollowMeController.Instance().stopRouteGuidance(true);
        NavigationController.Instance().stopRouteGuidance();
        // Checks again and stops follow-me guidance if it is still active, so the new route never
        // starts while guidance is running.
        if (FollowMeController.Instance().isRouteGuidanceActive()) {
            FollowMeController.Instance().stopRouteGuidance(true);
        }
        FollowMeController.Instance().startFollowMeRouteNavigation(followMeFile, simulate);

    }
}
