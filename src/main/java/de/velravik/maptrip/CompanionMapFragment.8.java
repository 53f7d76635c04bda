package de.velravik.maptrip;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.extension.LaneInfoHelper;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.mti.enums.FmrStopMode;
import de.velravik.config.BuildConfig;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.FlowBarView;
import de.velravik.gui.LaneInfoBitmap;
import de.velravik.gui.iwImageView;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.route.FlowData;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTIHandlerFollowMeRoute;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizer;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.Log;
import java.util.ArrayList;
import java.util.List;

public class CompanionMapFragment extends CompanionFragment implements ApiListener,
        PoiSearcherManagerListener, NavigationStateListener, FollowMeStateListener,
        GpsHelper.IGpsStateListner, MapTripSpeechRecognizerListener {

    private boolean isRealityViewActive = false;

    private boolean doLogRouteCalculation = false;

    private boolean routeOverviewActive = false;


    private LaneInfoBitmap	laneInfoBitmap = null;
    private LaneInfoHelper laneInfoHelper;


    @Override
    public void navigationStarted() {
        super.navigationStarted();
        Log.i("CompanionMapFragment", "navigationStarted ");

        if (isFragmentActive() && !isDialogWithMapActive()) {
            mapConfig.setMapCenterToOwnPosition();
        }
    }

    @Override
    public void destinationReached(final int curDestinationIndex) {
        super.destinationReached(curDestinationIndex);

        runOnUiThread(new Runnable() {
            public void run() {
                // Reaching a destination also ends an active follow-me guidance. Cleanup waits
                // until no destination is left, so intermediate stops keep navigation running.
                if (FollowMeController.Instance().isRouteGuidanceActive()) {
                    stopFollowMe();
                }
                if (NavigationController.Instance().getCurrentDestination() == null) {
                    cleanupAfterNavigation();
                }
            }
        });

    }

    @Override
    public void signpostReceived(final String text, final SignpostType type,
            final Bitmap bm) {
        Log.v("CompanionMapFragment", "signpostReceived text: " + text + " type: " + type + " isRealityViewActive: " + isRealityViewActive);
        // When the map viewer draws signposts itself, this view is not used at all.
        if (Mapviewer.isSignPostEnabled()) {
            return;
        }
        // In route overview only NO_SIGNPOST gets through, so a signpost is hidden but never shown
        // while the overview is on.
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
                	// An empty text counts as no signpost, whatever type was passed.
                	if (text.equals("")) {
                	    sType = SignpostType.NO_SIGNPOST;
                	}

                	if (sType == SignpostType.NO_SIGNPOST) {
                		signPostView.setVisibility(View.GONE);
                		signPostView.setImageBitmap(null);
                	} else {
                		signPostView.setImageBitmap(bm);
                		// In reality view the bitmap is still set but the view is not made
                		// visible, so it appears with the current image once that view is left.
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

    @Override
    public void laneInfoReceived(final String allArrows, final String divider, final String relevantArrows) {
        super.laneInfoReceived(allArrows, divider, relevantArrows);
        runOnUiThread(new Runnable() {
            public void run() {
                // The helper is replaced even when the fragment is inactive, so the latest lane
                // data is ready when updateLaneInfo runs later.
                laneInfoHelper = new LaneInfoHelper(allArrows, divider, relevantArrows);
                if (isFragmentActive()) {
                    updateLaneInfo();
                }
            }
        });
    }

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

                        // A failed result is reported only for an alternative route asked for from
                        // the overview; a failed main route shows nothing here.
                        if (routeOverviewActive && alternative) {
                            Toast.makeText(getActivity(),
                                    R.string.map_toast_no_alternative_route, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        setStreetTextView("");
                    }

                    // Only a main route result, not an alternative one, sets this flag.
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

    @Override
    public void routeProgress(BaseTask task) {
        super.routeProgress(task);

        // Progress is read on the calling thread and captured, so the UI runnable does not touch
        // the task.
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

    private boolean prevIsBluelightZone = false;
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

        // Inside a bluelight zone the headline and car icon alternate with the blink state;
        // outside it they are left alone unless the zone was just left.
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
        // Remembers the zone state so that leaving a bluelight zone resets the headline colour and
        // car icon only once, on the first call outside it, instead of on every blink.
        prevIsBluelightZone = isBluelightZone;
    }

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

    @Override
    public void OnFollowMeStarted() {
        BlitzerWarner.setEnabled(false);
        runOnUiThread(new Runnable() {
            public void run() {
                mapConfig.setMapCenterToOwnPosition();
                showFollowMeView(true);
                updateMuteButtonState();
                ItineraryHelper.rescanItinerayDirs();

                // Follow-me turns TTS on when the setting has it off.
                if (!AppSettingsManager.Instance().isTTSEnabled()) {
                    MaptripTTSManager.Instance().enableTTS(getApplicationContext());
                }
            }
        });
    }

    @Override
    public void OnFollowMeStopped() {
        BlitzerWarner.setEnabled(true);
        runOnUiThread(new Runnable() {
            public void run() {
                showFollowMeView(false);
                setTrafficButtonIfAvailable(true);

                final FmrStopMode stopMode = MTIHandlerFollowMeRoute.getFmrStopMode();

                // In simulation, leftover collection points are always discarded and cleanup runs
                // without asking.
                if (FollowMeController.Instance().isSimulation()) {
                    FollowMeController.Instance().showRemainingCollectionPoints(false);
                    cleanupAfterNavigation();
                } else {
                    boolean askuser = false;
                    // The user is asked only when points remain and the stop mode is null or
                    // neither DISCARD nor COLLECT. DISCARD hides the points without asking,
                    // COLLECT keeps them, and in both of those cases cleanup still runs.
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

                        // A null listener on "yes" only dismisses the dialog, so the remaining
                        // collection points stay shown and no cleanup runs; only "no" hides them
                        // and ends navigation.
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
     * These two callbacks run on the UI thread, as checkUIThread asserts, so they do not post a
     * runnable the way the start and stop callbacks do.
     */
    @Override
    public void OnFollowMePaused() {
        BlitzerWarner.setEnabled(true);
        BuildConfig.checkUIThread();
        showFollowMeView(false);

        setTrafficButtonIfAvailable(true);
    }

    @Override
    public void OnFollowMeContinued() {
        BlitzerWarner.setEnabled(false);
        BuildConfig.checkUIThread();
        showFollowMeView(true);
    }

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

    @Override
    public void onRouteDataUpdate(RouteData routeData, double curDistanceToDestination, boolean newData) {
        super.onRouteDataUpdate(routeData, curDistanceToDestination, newData);
        // The flow bar is updated only when the dev setting shows it everywhere. With no route
        // data it gets a null list and a length of -1.0.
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

    @Override
    public void onLocationProcessingModeChanged() {
        updateCenterCarIconButtonState();
    }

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
     * Shows the lane arrows in place of journey_layout_2 when there is a bitmap, and restores that
     * layout otherwise. With no helper yet nothing changes; an empty helper or a missing activity
     * hides the lane views.
     */
    private void updateLaneInfo() {
        Bitmap liBitmap = null;

        if (laneInfoHelper != null) {
            if (! laneInfoHelper.isEmpty()) {
                // get rid of the previous Bitmap before getting a new one
                if (laneInfoBitmap != null) {
                    // Each update builds a new LaneInfoBitmap, so the old one is recycled first to
                    // release its memory.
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
                // Unlike the else branch, this assumes laneinfo_image exists whenever a bitmap was
                // built.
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

    private void getRecordAudioPermissionAndStartSpeechRecognition() {
        final String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };

        // Before Android M, permissions are granted at install time, so recognition starts at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startSpeechRecognitionPermitted();
        } else if (getActivity().checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            startSpeechRecognitionPermitted();
        } else {
            // request code 6 identifies the record audio request
            getActivity().requestPermissions(permissions, 6);
        }
    }

    /**
     * The result counts as granted only if RECORD_AUDIO is in the returned list with
     * PERMISSION_GRANTED at the same index, and the request code is 6. Any other request code is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantedResults)
    {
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
            if(requestCode == 6) {
                startSpeechRecognitionPermitted();
            }
        }
    }

    /**
     * The ID passed here must match the one checked in onRecognizerResults, or results are
     * dropped.
     */
    private void startSpeechRecognitionPermitted(){
        // 123454 identifies this fragment's recognition request
        MapTripSpeechRecognizer.Instance().startSpeechRecognition(123454);
    }

    @Override
    // check result
    public void onRecognizerResults(int ID, ArrayList<String> data) {
        if (data != null) {
            if (123454 == ID) {
                String str = "";
                // Results are checked in order, and the first one that matches a command runs it
                // and ends the loop. Matching is on the lower-cased text, but str collects the
                // original strings.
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
                        // Every occurrence of "navigation" is removed, not only the prefix. For
                        // "navigation berlin" the expression becomes " berlin", with its leading
                        // space kept.
                        final String exp = stri.replace("navigation", "");

                        Toast.makeText(getApplicationContext(), "Navigation nach "+ exp, Toast.LENGTH_SHORT).show();
                        Waypoint wpt = new Waypoint();
                        wpt.setUserAttribute("expression", exp);
                        OnlineGeocoder geocoder = new OnlineGeocoder(wpt, new OnlineGeocodingFinishedListener() {
                            @Override
                            public void onGeocodingFinished(List<Waypoint> waypoint) {
                                // Navigation starts to the first geocoded waypoint. A null result
                                // is ignored, but an empty list is not checked here.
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
