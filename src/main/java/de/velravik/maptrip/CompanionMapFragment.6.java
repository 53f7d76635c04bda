package de.velravik.maptrip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.extension.LaneInfoHelper;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.AnimationHelper;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.util.Globals;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import java.util.ArrayList;
import java.util.Collections;

public class CompanionMapFragment extends CompanionFragment implements ApiListener, PoiSearcherManagerListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, MapTripSpeechRecognizerListener {

    private TimeoutHandler guiElementHeaderHandler;

    private String next_street_name;
    private boolean routeOverviewActive;
    private boolean isSelectMapPosition;
    private boolean isSelectMapPositionForItinerary;
    private boolean isSelectMapPositionForFavorite;
    private boolean isSelectMapPositionForDestination;

    private TrafficMode trafficMode;
    private String customFollowMeCollectString;

    private NavigationDataType navDataOne;
    private NavigationDataType navDataTwo;
    private NavigationDataType navDataThree;
    private NavigationDataType navDataFour;
    private NavigationDataType navDataFive;
    private NavigationDataType navDataSix;

    private void showMapClickedDialog(Waypoint wpt, Waypoint mapWpt) {
        // The dialog is shown only when guidance is licensed and at least one waypoint is given.
        // If wpt is null, the address button is hidden and only the map-position button remains.
        if (LicenseManager.Instance().isGuidanceAllowed() && (wpt != null || mapWpt != null)) {
            AlertDialog.Builder dialog = AlertDialogBuilderFactory.createAlertDialog(getActivity());
            String title = getString(R.string.destination_from_map);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.mapclicked_view, null);
            Button addressButton = (Button) view.findViewById(R.id.address_button);
            Button positionButton = (Button) view.findViewById(R.id.position_button);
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
                    // For a POI, the dialog title becomes the POI category and the info text shows
                    // the POI name, instead of the generic destination title.
                    title = wpt.getPoiCategory().getName();
                }
            }
            positionButton.setText(WaypointHelper.getAddressStringWithName(mapWpt));

            View.OnClickListener clickHandler = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button carries the dialog in its tag, set once the dialog is built
                    // below. This lets the shared handler dismiss it no matter which button was
                    // pressed.
                    Dialog dlg = (Dialog) view.getTag();
                    dlg.dismiss();
                    Waypoint newWpt;
                    if (view.getId() == R.id.address_button) {
                        newWpt = wpt;
                    } else {
                        newWpt = mapWpt;
                    }

                    double currentViewingDistance = Mapviewer.getViewingDistance();

                    // In itinerary or favorite selection mode, the chosen point is forwarded to
                    // that screen. In any other mode, it opens the map activity as the
                    // destination.
                    if (isSelectMapPositionForItinerary || isSelectMapPositionForFavorite) {
                        if (newWpt != null) {
                            Intent intent = null;

                            if (isSelectMapPositionForItinerary) {
                                Globals.ADD_NEW_STOPOVER = true;
                                intent = new Intent(getActivity(), ItineraryActivity.class);
                            }
                            // If both flags were set, the favorite intent replaces the itinerary
                            // intent, although both global flags still get set.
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
                        // The selection flags are cleared even when newWpt is null, so the
                        // selection mode ends on any button press. isSelectMapPosition and the
                        // destination flag are only cleared by Cancel.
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
                    // The key is handled on ACTION_UP only, so a single back press dismisses the
                    // dialog once and is reported as consumed.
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
            addressButton.setTag(dlg);
            positionButton.setTag(dlg);
            // Any exception from show, for example when the activity is already finishing, is
            // swallowed and no dialog appears.
            try {
                dlg.show();
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onCheckTrafficOnRoute(final boolean trafficOnRoute) {
        final View traffic_button = findViewById(R.id.traffic_button);
        if (traffic_button != null) {
            // This callback can arrive off the UI thread, so the background change is posted. The
            // view is looked up before posting and is skipped if it is absent.
            runOnUiThread(new Runnable() {
                public void run() {
                    int drawableRes = trafficOnRoute ? R.drawable.button_tmc_red : R.drawable.button_tmc;
                    traffic_button.setBackgroundResource(drawableRes);
                }
            });
        }
    }

    private LaneInfoHelper laneInfoHelper;

    public void disableNavigationViews() {
        BuildConfig.checkUIThread();
        // Dropping the lane helper together with hiding the navigation views means lane data is
        // not drawn again until a new helper is created.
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
        // The default journey layout is the only view switched to VISIBLE here. It replaces the
        // navigation panels once guidance has ended.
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

    private void cleanupAfterNavigation() {
        routeOverviewActive = false;
        next_street_name = "";
        disableNavigationViews();

        if (backToOwnPositionHandler != null) {
            backToOwnPositionHandler.stop();
        }

        // The header is brought back only when the GUI is visible, so cleanup does not reveal it
        // over a hidden GUI.
        if (isGuiVisible) {
            showHeader(true);
        }
    }

    private void setStreetTextView(String text) {
        setTextById(R.id.street_text, text);
    }


    /**
     * Slots 1 to 6 map one-to-one to navDataOne through navDataSix. loadNavigationDataTypes must
     * use the same numbering.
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
     * A null stored type leaves the field at its current value rather than clearing it, so missing
     * settings keep the defaults.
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

    private boolean isFmrRecordingMode;
    protected boolean isFollowmeRecorderViewShown;

    public void showFollowMeRecorderViews(boolean doShow) {

        Log.i("CompanionMapFragment", "showFollowMeRecorderViews " + doShow);

        // A recording overrides the caller's request to hide the recorder views, so the recorder
        // cannot be hidden mid-recording. isFmrRecordingMode is only ever set here, never cleared.
        if (GpsHelper.isFollowmeRecording()) {
            // while a recording runs, the recorder views always stay shown
            doShow = true;
            isFmrRecordingMode = true;
        }

        isFollowmeRecorderViewShown = doShow;

        // The recorder views and normal map interaction exclude each other. Map touch, the header
        // and swipe events are all turned off while the recorder is shown.
        ApiHelper.Instance().setMapTouchEnabled(!doShow);
        showHeader(!doShow);
        setSwipeEventsDisabled(doShow);

        int viewVisibility = View.GONE;

        if (doShow) {

            GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
            // The current map configuration is stored before the perspective and viewing distance
            // are forced to 2D north-up at 800. The hide branch restores it through
            // applyCompleteConfig. Showing twice without hiding in between overwrites the stored
            // configuration with the forced one.
            mapConfig.storeCurrentConfig();

            Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);
            Mapviewer.setViewingDistance(800);
            viewVisibility = View.VISIBLE;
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
            // tvOnRoad and tvOffRoad are only used when the onroad/offroad image view exists. The
            // code assumes both text views are present in the layout whenever that image is.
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

            // Traffic stays disabled while recording. It is read back from Traffic on hide, and if
            // that read throws, trafficMode keeps the DISABLE value set here.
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

        // In FollowMe Lite these views are assumed to exist in the layout, because findViewById is
        // not null-checked here. The car icon is only updated outside Lite mode.
        if (AppSettingsManager.Instance().isFollowMeLite()) {
            findViewById(R.id.layout_followme_recorder_collect_direction).setVisibility(View.GONE);
            findViewById(R.id.button_followme_recorder_transfer_mode).setVisibility(View.GONE);
            findViewById(R.id.button_followme_recorder_collect_mode).setVisibility(View.GONE);
            findViewById(R.id.followme_events_layout).setVisibility(View.GONE);
        } else {
            MapviewerHelper.updateCarIcon(getActivity());
        }

    }

    private TimeoutHandler backToOwnPositionHandler;

    private void showHeader(boolean doShow) {
        BuildConfig.checkUIThread();

        Log.i("CompanionMapFragment", "showHeader " + doShow);

        int visibility = doShow ? View.VISIBLE : View.GONE;
        int animVisibility = visibility;

        // The animated path is used only above HONEYCOMB and while the fragment is active.
        // Otherwise visibility and translation are applied immediately, with no animation and no
        // delay.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isFragmentActive()) {
            if (guiElementHeaderHandler != null && guiElementHeaderHandler.isWaiting()) {
                // A pending handler means a show/hide is already queued. The same direction queued
                // again, or no recorded direction, returns early so the running request is not
                // restarted. The opposite direction resets the pending request and queues the new
                // one instead.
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
                    // The header may already be in the target state by the time the timeout fires,
                    // for example after the non-animated branch below has run. In that case
                    // nothing is animated.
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

                        // findViewById can return null for a view missing from the current layout,
                        // and AnimationHelper may then return null. Those null entries are removed
                        // before playTogether receives the list.
                        animList.removeAll(Collections.singleton(null));

                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animList);

                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // On show, the views are made visible at the start so the slide-in
                                // can be seen. On hide, they are only set to GONE in
                                // onAnimationEnd, so the slide-out stays visible until it
                                // finishes.
                                if (doShow) {
                                    setVisibilityById(R.id.header_layout, animVisibility);
                                    setVisibilityById(R.id.speed_box, animVisibility);
                                    setVisibilityById(R.id.signpostview, animVisibility);
                                    setVisibilityById(R.id.full_settings_button, animVisibility);
                                    // With the EVACUATION feature, the quick menu button stays
                                    // GONE even while the rest of the header is shown.
                                    setVisibilityById(R.id.quick_menu_button, FeatureManager.Instance().hasFeature(Feature.EVACUATION) ? View.GONE : animVisibility);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (!doShow) {
                                    setVisibilityById(R.id.header_layout, animVisibility);
                                    setVisibilityById(R.id.speed_box, animVisibility);
                                    setVisibilityById(R.id.signpostview, animVisibility);
                                    setVisibilityById(R.id.full_settings_button, animVisibility);
                                    setVisibilityById(R.id.quick_menu_button, FeatureManager.Instance().hasFeature(Feature.EVACUATION) ? View.GONE : animVisibility);
                                } else {
                                    // After a slide-in, the translation is cleared so the views
                                    // rest at their layout position rather than at the animator's
                                    // end offset.
                                    AnimationHelper.resetTranslation(findViewById(R.id.header_layout));
                                    AnimationHelper.resetTranslation(findViewById(R.id.speed_box));
                                    AnimationHelper.resetTranslation(findViewById(R.id.signpostview));
                                    AnimationHelper.resetTranslation(findViewById(R.id.full_settings_button));
                                    AnimationHelper.resetTranslation(findViewById(R.id.quick_menu_button));
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled animation is finished the same way as a completed
                                // one, so the header never stays half-hidden or keeps a leftover
                                // translation.
                                onAnimationEnd(animation);
                            }
                        });

                        set.setDuration(700);
                        set.start();
                    }
                }
            });

            guiElementHeaderHandler.setData(doShow);
            // Showing waits 700 ms before it animates, while hiding starts at once. A hide that
            // arrives inside that window therefore reaches the reset above and cancels the delayed
            // show.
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

}
