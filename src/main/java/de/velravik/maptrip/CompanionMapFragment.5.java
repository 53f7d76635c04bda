package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.iwImageView;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.followme.FollowMeEventManager;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.sound.MapTripSpeechRecognizerListener;
import de.velravik.util.Globals;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import java.util.Formatter;
import java.util.regex.Pattern;

public class CompanionMapFragment extends CompanionFragment implements ApiListener, PoiSearcherManagerListener,
        NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, MapTripSpeechRecognizerListener {

    private TimeoutHandler backToOwnPositionHandler;
    private TimeoutHandler messageButtonTimeoutHandler;

    private boolean isFmrRecordingMode;
    protected boolean isFollowmeRecorderViewShown;
    private FmrActionType currentFmrAction;

    private String next_street_name;

    private String current_street_name;
    private boolean routeOverviewActive;

    private double speedLimit;

    private boolean isSelectMapPosition;
    private boolean isSelectMapPositionForItinerary;
    private boolean isSelectMapPositionForFavorite;
    private boolean isSelectMapPositionForDestination;
    private boolean isGpsFixAvailable;

    private TrafficMode trafficMode;

    private NavigationDataType navDataOne;
    private NavigationDataType navDataTwo;
    private NavigationDataType navDataThree;
    private NavigationDataType navDataFour;
    private NavigationDataType navDataFive;
    private NavigationDataType navDataSix;

    /**
     * Refreshes the guidance panel; must run on the UI thread. Does nothing unless the fragment is
     * active and route guidance is running, so the inner checks repeat the outer condition and the
     * branch that hides the journey layouts is reached only if guidance stops between the two
     * reads.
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

                // journey_layout_2 is shown only when it exists in the current layout and is
                // currently GONE; a layout without it is left untouched instead of failing.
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
                // The fourth data field exists only in some layouts and has no icon or container,
                // so it is updated only when its text view is found and null is passed for the
                // image and container.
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

                    // In landscape the current-street line also gets the route-left hint; in
                    // portrait only the next-street line shows it.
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
     * Updates up to six data fields; fields four to six are optional per layout and are touched
     * only when their text view exists.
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
     * Stores street names, speed limit, mute and follow-me recorder state, plus the visibility of
     * optional views when present. The map configuration and current follow-me action are written
     * after the superclass call, into the same bundle.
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

        // Visibility keys are written only for views present in the current layout, so a restore
        // cannot assume they are in the bundle.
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

        // The action is saved as its int value and only when set; when it is null the key is
        // absent.
        if (currentFmrAction != null) {
            savedInstanceState.putInt("currentfmraction", currentFmrAction.getIntVal());
        }
    }

    /**
     * Restores only part of what onSaveInstanceState writes. The next street name, route overview
     * flag and view visibilities are saved but not read back here. Missing keys yield null, false
     * or 0.0 from the Bundle getters.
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
     * Handles hardware keys only while the fragment is active. Every ACTION_UP is reported as
     * handled, even when nothing was done, so up events never reach further handlers.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean handled = false;
        if (isFragmentActive()) {
            Log.i("CompanionMapFragment", "dispatchKeyEvent code " + e.getKeyCode() + " event " + e.getAction());

            int keyCode = e.getKeyCode();

            if (AppSettingsManager.Instance().useKeyEvents()) {

                // With key events enabled, the settings, menu and click keys act on key release
                // and return at once; the click key starts the back-to-own-position timer with 1.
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
                // With key events enabled, the turn keys zoom on key press: left zooms in, right
                // zooms out.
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

                // Back only closes the follow-me recorder by clicking its stop button; otherwise
                // the event is not handled and normal back handling proceeds.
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
     * Hiding takes effect at once; showing goes through the timeout handler started with 0, and
     * that handler is expected to be set before this is called with true.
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
     * The follow-me events button changes only when it exists and there are events; with no events
     * it keeps its current visibility whatever is asked.
     */
    public void showFollowMeEventButton(boolean visible) {
        View buttonFollowMeEvents = this.findViewById(R.id.button_followme_events);

        if (buttonFollowMeEvents != null && FollowMeEventManager.Instance().hasEvents()) {
            buttonFollowMeEvents.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * After stopping guidance the map returns to centering on the vehicle with the car icon.
     */
    public void stopNavigationByUser() {
        stopNavigation();
        GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
    }

    /**
     * Follow-me guidance is stopped before normal guidance, and itinerary folders are rescanned
     * afterwards so the lists reflect the finished route.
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
        Log.d("CompanionMapFragment", "stopNavigation");

        // NavigationController.Instance() is checked for null, so this is a no-op when no
        // controller exists.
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
                // The button is shown only when traffic mode is not DISABLE, the caller asks for
                // it, the live traffic service is available and the traffic events feature is
                // licensed; all other cases hide it.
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
     * Enters map-position selection: the car icon is shown without centering, the current map
     * config is stored, and the map switches to 2D north-up. Skipped while a dialog with a map is
     * open or the fragment is inactive.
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
     * Builds and shows the POI detail dialog for a tapped waypoint. Null waypoints, speed camera
     * POIs without developer options, and POIs with a non-empty DESTINATION attribute are ignored.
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

        // Called before the dialog is built because its result, together with the HTML check,
        // decides whether a details button or a back button is added.
        boolean isDynamicPOI = WaypointHelper.updatePOIDynamicAttributes(wpt);

        AlertDialog.Builder dialog = AlertDialogBuilderFactory.createAlertDialog(getActivity());

        String title = "";
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.poiclicked_view, null);

        if (wpt.getName() != null) {
            title = wpt.getName();
        }

        // The use-as-destination button exists only when the license allows guidance.
        if (LicenseManager.Instance().isGuidanceAllowed()) {
            dialog.setPositiveButton(R.string.poi_use_as_destination, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The viewing distance is read when the button is clicked, not when the dialog
                    // opens, so a zoom change in between is passed on.
                    final double currentViewingDistance = Mapviewer.getViewingDistance();
                    if (!isSelectMapPositionForItinerary && !isSelectMapPositionForFavorite && !isSelectMapPositionForDestination) {
                        WaypointHelper.splitStreetAndHousenumber(wpt);

                        Intent intent = new Intent(getActivity(), MaptripApplication.getMapActivity());
                        intent.putExtra("waypoint", wpt);

                        startActivity(intent);
                    } else {

                        if (wpt != null) {
                            Intent intent = null;
                            // The mode flags are checked one after another, so with several set
                            // the later intent replaces the earlier one. Destination mode starts
                            // the map activity once without extras and then again with the
                            // waypoint below.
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
                                startActivity(intent);
                            }
                            if( intent != null ) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("waypoint", wpt);
                                intent.putExtra("viewing_distance", currentViewingDistance);
                                startActivity(intent);
                            }
                        }

                        // Only the itinerary and favorite modes are reset here; the destination
                        // mode flag stays set.
                        isSelectMapPositionForFavorite = false;
                        isSelectMapPositionForItinerary = false;
                    }
                }
            });
        }

        if( isDynamicPOI || WaypointHelper.isDynamicPOIWithHTML(wpt) ) {
            dialog.setNeutralButton(R.string.map_details, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), PoiDetailContainerActivity.class);
                    intent.putExtra("waypoint", wpt);

                    startActivity(intent);
                }
            });
        } else {
            dialog.setNegativeButton(R.string.back, null);
        }

        // For categorized POIs the name moves into the info line and the category name becomes the
        // dialog title; otherwise the waypoint name, or an empty string, is the title.
        if (wpt.getPoiCategory() != null) {
            TextView category = (TextView)view.findViewById(R.id.detail_view_info);
            category.setText(wpt.getName());
            title = PoiCategoryHelper.getPoiCategoryName(wpt.getPoiCategory());
        }

        TextView address = (TextView)view.findViewById(R.id.detail_view_address);
        // Street and house number are joined with one space, so "Main St" and "5" give "Main St
        // 5"; null parts are formatted as the text "null".
        address.setText(new Formatter().format("%s %s", wpt.getStreet(), wpt.getHouseNo()).toString());

        TextView addressCity = (TextView)view.findViewById(R.id.detail_view_address_city);
        addressCity.setText(new Formatter().format("%s %s", wpt.getZIP(), wpt.getCity()).toString());

        // TELNUMBER
        String poiTel = UserAttributeHelper.getString(wpt, "TELNUMBER");
        if ((poiTel != null) && (poiTel.length() > 0)) {
            TextView tel = (TextView)view.findViewById(R.id.detail_view_telephone);
            tel.setVisibility(View.VISIBLE);
            tel.setText(poiTel);
            // Only runs of digits, hyphens, parentheses and plus signs become tel: links, so "+49
            // (0) 123-4" links "+49", "(0)" and "123-4" separately.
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

        // Unlike the phone and email values, this result is used without a null check.
        final String poiHttp = UserAttributeHelper.getString(wpt, "HTTP");
        if (poiHttp.length() > 0) {
            url = poiHttp;
        }

        // For speed cameras the URL line is replaced by speed and direction, for example "50 km/h
        // dir: N", and any HTTP value is dropped.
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
        // Back closes the dialog on key release; other keys go to the default handling.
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
        // Exceptions from show(), such as the activity already finishing, are swallowed and the
        // dialog is then not shown.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

}
