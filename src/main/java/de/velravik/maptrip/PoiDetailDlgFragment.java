/*
 * Shows the details of one point of interest in a dialog next to a small map centred on it, and
 * lets the user start navigation, add a fuel stop, a stopover or a favorite from there. The
 * waypoint comes in through the fragment arguments. onViewCreated calls loadData, which uses the
 * POI type to pick an extra section to inflate, fills the text rows through the setTextView
 * overloads, wires the start button and moves the shared map surface into this dialog's map view.
 * While the dialog is open, map touch is off and the map frame rate is changed; onDestroy and the
 * back-key handler restore both and hide the marker pin. In portrait, dragging the scroll view at
 * its top stretches the map to between one and two times its first measured height and zooms in to
 * match.
 */
package de.velravik.maptrip;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.WaypointWebView;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.xml.ADACParkingDynInfo;
import de.velravik.maptrip.apihelper.xml.ADACParkingPrice;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.PreparkSituation;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Globals;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.HashSet;

/**
 * Implements IOnFuelSettingsChanged so a fuel preference change can swap in another station, and
 * OnTouchListener for the drag-to-resize map.
 */
public class PoiDetailDlgFragment extends DialogFragment implements IOnFuelSettingsChanged,View.OnTouchListener {

    /**
     * The waypoint being shown; read from the arguments in onCreate and replaced by the cheapest
     * station when the preferred fuel type changes.
     */
    private Waypoint wpt;
    /**
     * Map settings for this dialog: 2D north-up perspective with the SHOW_CAR_ICON GPS action;
     * applied in onViewCreated and saved in onSaveInstanceState.
     */
    private MapviewerConfiguration mapConfig;

    /**
     * Holds the map view that switchGLSurfaceView returns when the map surface is moved into this
     * dialog.
     */
    private SwitchableMapView lastMapview = null;
    /**
     * The dialog's own map view; it is null until loadData runs, and onResume and onPause register
     * or unregister its surface with MySpinHelper only when it is set.
     */
    private SwitchableMapView newMap = null;
    /**
     * Viewing distance used when the map first centres on the waypoint, and the base that
     * animateToNewHeight divides when the map is stretched.
     */
    private final double DEFAULT_VIEWING_DISTANCE = 3000;
    private boolean isFuelStation = false;
    private boolean isADACParking = false;
    private boolean isDynamicPoi = false;
    /**
     * Set by loadData for PREPARK waypoints.
     */
    private boolean isPrepark = false;
    /**
     * Raw screen Y of the ACTION_DOWN that starts a map drag; each ACTION_MOVE measures the drag
     * from it.
     */
    private float mTouchVal;
    private View mapView;
    /**
     * Map height in pixels after its first layout; zero until the global layout listener in
     * onViewCreated has run. It is both the lower bound and the unit of the drag resize.
     */
    private int mapInitialHeight = 0;
    private ScrollView scrollView;
    /**
     * Layout height of the map at ACTION_DOWN, so each ACTION_MOVE sizes from the start of the
     * gesture instead of adding up deltas.
     */
    private int mapStartTouchHeight = 0;
    /**
     * Marker placed on the waypoint after the map switch; hidden on destroy or on the back key,
     * and the previous one is hidden before a new one is created.
     */
    private Waypoint pin = null;
    /**
     * True once a drag has moved the map to a height strictly between its bounds; keeps later
     * moves consumed until ACTION_UP.
     */
    private boolean insideZoomAnimation = false;
    /**
     * POI type name used in statistics labels; stays empty when the waypoint has no type.
     */
    private String poiType = "";
    /**
     * Orientation at creation. The drag resize only runs in portrait, and this stays true when no
     * SystemManager instance exists.
     */
    private boolean isPortrait = true;

    /******************************************************************/

    static PoiDetailDlgFragment Instance(Waypoint wpt) {
        PoiDetailDlgFragment poiDetailDlg = new PoiDetailDlgFragment();
        Bundle args = new Bundle();
        // The waypoint travels as a parcelable under "waypoint" in the arguments bundle, so it is
        // restored with the fragment's arguments when the system recreates the fragment; onCreate
        // reads it back.
        args.putParcelable("waypoint", wpt);
        poiDetailDlg.setArguments(args);
        return poiDetailDlg;
    }

    /******************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapConfig = new MapviewerConfiguration(MapPerspective.PERSPECTIVE_2D_NORTHWARD, false, false, MapviewerActionOnGps.SHOW_CAR_ICON, false);
        // The arguments must carry the waypoint set by Instance; a fragment created without
        // arguments fails here because getArguments() returns null.
        wpt = getArguments().getParcelable("waypoint");

        // No title bar; the app theme is applied to the dialog window.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoTitleBar);

        if (SystemManager.Instance() != null) {
            isPortrait = SystemManager.Instance().isOrientationPortrait();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        if (mapConfig != null) {
            // save configuration instances
            mapConfig.saveInstanceState(saveInstanceState, "PoiDetailDlg");
        }
    }


    /******************************************************************/

    @Override
    public void onResume() {
        // Forwards resume to ApiHelper, when it exists, so the map API resumes along with this
        // fragment.
        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().onResume();
        }

        // Registers the dialog's map surface with MySpinHelper again after onPause removed it.
        if (newMap != null) {
            MySpinHelper.Instance().registerSurfaceView(newMap.getSurfaceView());
        }

        // With key navigation enabled, the start button takes focus so key input begins on it.
        if (AppSettingsManager.Instance().useKeyEvents()) {
            findViewById(R.id.button_start).requestFocus();
        }
        super.onResume();
    }

    /******************************************************************/

    @Override
    public void onPause() {
        // Mirrors onResume: pauses the API helper and drops the MySpin surface registration.
        if (ApiHelper.Instance() != null) {
            ApiHelper.Instance().onPause();
        }
        if (newMap != null) {
            MySpinHelper.Instance().unregisterSurfaceView();
        }
        super.onPause();
    }

    /******************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when no ResourceManager instance exists, which leaves getView() null and
        // makes every later findViewById lookup return null.
        return ResourceManager.Instance() == null ? null :
                inflater.inflate(ResourceManager.Instance().getPoiDetailLayoutResId(), container, false);
    }

    /******************************************************************/

    private View findViewById(int resId) {
        // Returns null before onCreateView and after the view is destroyed, and also for an id of
        // -1, because View.findViewById returns null for View.NO_ID.
        return getView() == null ? null : getView().findViewById(resId);
    }

    /******************************************************************/

    static boolean showButtonShowAll = false;

    /**
     * Shows a value together with its description view, keeping the description text from the
     * layout.
     */
    private void setTextView(int resIdDescription, int resIdValue, String val) {
        setTextView(resIdDescription, resIdValue, null, val);
    }

    /**
     * Shows only the value view, with no description.
     */
    private void setTextView(int resIdValue, String val) {
        setTextView(resIdValue, null, val);
    }

    /**
     * A null or empty value changes nothing, so both views keep the visibility the layout gives
     * them. Otherwise the description view is made visible, its text replaced only when desc is
     * non-null, and the value is set through the single-id overload.
     */
    private void setTextView(int resIdDescription, int resIdValue, String desc, String val) {
        if (val == null || val.isEmpty()) {
            return;
        }

        // An id of -1 finds no view here; this is how callers show a value without a description.
        TextView tvDesc = ((TextView) findViewById(resIdDescription));
        if (tvDesc != null) {
            tvDesc.setVisibility(View.VISIBLE);
            if (desc != null) {
                tvDesc.setText(desc);
            }
        }
        setTextView(resIdValue, val);
    }

    private void setTextView(int resIdValue, String desc, String val) {
        if (val == null || val.isEmpty()) {
            return;
        }

        // A missing view is skipped without error, so layouts that lack a given row still work.
        TextView tv = ((TextView) findViewById(resIdValue));
        if (tv != null) {
            // remove leading and trailing spaces
            tv.setVisibility(View.VISIBLE);
            tv.setText(val.trim());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the perspective and GPS action chosen in onCreate before any map work.
        mapConfig.applyCompleteConfig();

        // A result of -1 from ResourceManager means no override, so both buttons keep the
        // background from the layout.
        int buttonColor = ResourceManager.Instance().getButtonBackgroundDrawableRes(2);
        if (buttonColor != -1) {
            Button btn = (Button) findViewById(R.id.button_start);
            btn.setBackgroundResource(buttonColor);
            btn = (Button) findViewById(R.id.button_show_all);
            btn.setBackgroundResource(buttonColor);
        }

        // Show button show all route while on route and add gas stop is active
        if (showButtonShowAll) {
            // The flag is set by showButtonShowAll when that ran before this view existed; here
            // the button is shown without checking route guidance again.
            Button btn = (Button) findViewById(R.id.button_show_all);
            btn.setVisibility(View.VISIBLE);
            showButtonShowAll = false; // do not show again
        }

        // loadData needs the inflated view, so it runs here and not in onCreate.
        loadData();
        // Map touch stays off while the dialog is open; onDestroy and the back-key handler turn it
        // back on.
        ApiHelper.Instance().setMapTouchEnabled(false);

        // The drag-to-resize listener is attached only when nice animations are on; otherwise
        // scrollView stays null and onTouch is never called.
        if (AppSettingsManager.Instance().isUseNiceAnimations()) {
            scrollView = ((ScrollView) findViewById(R.id.scrollview));
            scrollView.setOnTouchListener(this);
        }

        mapView = findViewById(R.id.map);
        if (mapView != null) {
            // Height is only known after layout, so a one-shot global layout listener records it
            // and then removes itself. Later layouts, including those caused by the drag resize,
            // do not overwrite mapInitialHeight.
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mapInitialHeight = mapView.getHeight();
                    // Below Jelly Bean only the older removeGlobalOnLayoutListener name exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Before the view exists, sets the static flag so the next onViewCreated shows the button.
     * Once the view exists, posts to the UI thread and shows the button only while route guidance
     * is active. The static flag is shared by all instances of this dialog.
     */
    public void showButtonShowAll() {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
                        Button btn = (Button) findViewById(R.id.button_show_all);
                        btn.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            showButtonShowAll = true;
        }
    }

    /**
     * Looks up the price for one fuel type and, when there is one, splits it into a main part and
     * a trailing extra digit shown in a separate view. A three-character price gets a 0 appended,
     * so "1.5" becomes "1.50"; "1.599" shows "1.59" in the price view and "9" in the third view.
     * Both parts end in a no-break space. The container view is made visible only when a price
     * exists.
     */
    private void showFuelField(Fueltype type, int textViewTitleId, int textViewPriceId, int textViewPriceId3, int viewContainerId) {
        String price = WaypointHelper.getFuelWaypointPrice(wpt, type);

        if (!price.isEmpty()) {
            if (price.length() == 3)
                price += "0";

            String price_1 = price.substring(0, 4) + "\u00a0";
            setTextView(textViewTitleId, textViewPriceId, price_1);

            if (price.length() > 4) {
                String price_2 = price.substring(4, 5) + "\u00a0";
                setTextView(textViewTitleId, textViewPriceId3, price_2);
            }
            findViewById(viewContainerId).setVisibility(View.VISIBLE);
        }
    }


    /**
     * A value of -1 means free parking. Any other number is shown as a euro price per hour, for
     * example "2.50 € / hour". A value that does not parse as a double gives an empty string.
     */
    private String getParkingPrice(String priceValue) {
        final double val;
        try {
            val = Double.parseDouble(priceValue);
        } catch (NumberFormatException e) {
            return "";
        }
        // String.format uses the default locale, so the decimal separator follows the device; 2.5
        // gives "2,50" under a German locale.
        return val == -1 ? getString(R.string.poi_free_parking) :
                String.format("%.2f %s / %s", val, "\u20ac", getString(R.string.poi_hour));
    }

    /******************************************************************/

    @Override
    public void onStart() {
        // poiType feeds the statistics labels here and in the start button handlers.
        PoiType type = WaypointHelper.getPoiType(wpt);
        if (type != null) {
            poiType = type.toString();
        }

        Statistics.Instance().trackActivity("Poi Detail " + poiType);
        // Sets the map's maximum frame rate to 0 while the dialog is visible; onDestroy and the
        // back key put back the navigation frame rate from settings.
        ApiHelper.Instance().setMapviewerMaxFrameRate(0);
        super.onStart();
    }

    /******************************************************************/

    @Override
    public void onStop() {
        Statistics.Instance().onStop();
        super.onStop();
    }

    /******************************************************************/

    @Override
    public void onDestroy() {
        // Undoes the map state changed for this dialog: touch is turned back on, the frame rate
        // returns to the navigation setting, and the pin is removed from the map.
        super.onDestroy();

        ApiHelper.Instance().setMapTouchEnabled(true);
        ApiHelper.Instance().setMapviewerMaxFrameRate(AppSettingsManager.Instance().getMapviewerNavigationFrameRate());

        if (pin != null) {
            Mapviewer.hideWaypoint(pin);
        }
    }

    /******************************************************************/

    @Override
    public void OnPreferredFuelTypeChanged(Fueltype newType, HashSet<String> newPayment) {
        // get cheapest fuel station for new preferred fuel type
        wpt = FuelStationSearchManager.Instance().getCheapestFuelstation();
        // Replaces the shown waypoint with the cheapest station and reloads only while attached,
        // since loadData needs the activity, the resources and the view.
        if (isAdded())
            loadData();
    }

    /**
     * During route guidance, uses attributes stored on the waypoint: DISTANCE_TO_CURRENT_POS when
     * it is non-empty, otherwise the distance along the route plus the distance off it. Without
     * guidance, takes the straight WGS84 distance from the current GPS position; the distance
     * stays 0 when the waypoint position cannot be converted.
     */
    public String formatDistance(final Waypoint wpt) {
        double distance = 0;

        if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
            if (!UserAttributeHelper.getString(wpt, "DISTANCE_TO_CURRENT_POS").isEmpty()) {
                distance = UserAttributeHelper.getDouble(wpt, "DISTANCE_TO_CURRENT_POS");
            } else {
                distance = UserAttributeHelper.getDouble(wpt, "DIST_FROM_CURR_POS_ON_ROUTE");
                distance += UserAttributeHelper.getDouble(wpt, "DIST_FROM_ROUTE");
            }
        } else {
            Position pos = Projection.internalCoordinatesToWGS84(wpt.getPosition());
            if (pos != null) {
                final Position gpsPos = Waypoint.createCurrentGPSPosWaypoint().getPosition();
                distance = PositionHelper.getWGS84Distance(Projection.internalCoordinatesToWGS84(gpsPos), pos);
            }
        }

        // Non-metric units divide by 1.609, the kilometre-to-mile factor, so 1609 becomes 1000
        // before Util.formatLength formats it.
        if (!AppSettingsManager.Instance().isUnitSystemMeters())
            distance /= 1.609;

        return Util.formatLength(distance);
    }


    /******************************************************************/

    public void loadData() {
        // The POI type decides which optional section is inflated and which blocks below run; only
        // the fuel and parking flags are cleared before the switch.
        PoiType type = WaypointHelper.getPoiType(wpt);
        isFuelStation = false;
        isADACParking = false;
        if (type != null) {
            switch (type) {
                case MAR_CLEVER_TANKEN:
                case CLEVER_TANKEN:
                    isFuelStation = true;
                    break;

                case MAR_ADAC_PARKING:
                    isADACParking = true;
                    break;

                case PREPARK:
                    isPrepark = true;
                    break;

                default:
                    break;
            }
        }

        // Dynamic POIs carry HTML and are shown in a web view in place of the standard fields.
        isDynamicPoi = WaypointHelper.isDynamicPOIWithHTML(wpt);

        // At most one optional section is set up, checked in the order fuel, parking, prepark,
        // dynamic; a waypoint with none of them hides stub_divider.
        if (isFuelStation) {
            final ViewStub stub = (ViewStub) findViewById(R.id.stub_fuel);
            if (stub != null) {
                // inflate() replaces the stub in the hierarchy, so on a later loadData the stub is
                // not found again and is not inflated twice.
                stub.inflate();
            }
        } else if (isADACParking) {
            final ViewStub stub = (ViewStub) findViewById(R.id.stub_parking);
            if (stub != null) {
                stub.inflate();
            }
        } else if (isPrepark) {
            final ViewStub stub = (ViewStub) findViewById(R.id.stub_prepark);
            if (stub != null) {
                stub.inflate();
            }
        } else if (isDynamicPoi) {
            final WaypointWebView ww = (WaypointWebView) findViewById(R.id.dynamic_data);
            if (ww != null) {
                ww.setWaypoint(wpt);
                ww.setVisibility(View.VISIBLE);
                // The web view takes over the body, so the standard data block is hidden.
                findViewById(R.id.standard_data).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.stub_divider).setVisibility(View.GONE);
        }

        // A value of -1 means no themed background colour.
        int activityColor = ResourceManager.Instance().getActivityBackgroundColorRes();
        if (activityColor != -1) {
            getView().setBackgroundColor(activityColor);
        }

        setOpeningTime();

        // The name is the default title; for fuel stations a non-empty brand replaces it further
        // down.
        setTextView(-1, R.id.title, wpt.getName());
        setTextView(R.id.address_content, WaypointHelper.getAddressString(wpt));

        String payments = UserAttributeHelper.getString(wpt, "payment");
        setTextView(R.id.payment_title, R.id.payment_content, payments);
        // An empty payment string leaves the row hidden and also hides its divider.
        if (payments.length() == 0) {
            findViewById(R.id.payment_divider).setVisibility(View.GONE);
        }

        setTextView(-1, R.id.email, UserAttributeHelper.getString(wpt, "EMAIL"));
        setTextView(-1, R.id.phone, UserAttributeHelper.getString(wpt, "TELNUMBER"));
        setTextView(-1, R.id.web, UserAttributeHelper.getString(wpt, "HTTP"));
        // The label prefix makes this string non-empty, so the last-update row is shown even when
        // the attribute is empty.
        setTextView(-1, R.id.lastupdate_content, getString(R.string.poi_last_update) + ": " + UserAttributeHelper.getString(wpt, "last_update"));
        // The text comes from formatDistance, which works differently depending on whether route
        // guidance is active.
        setTextView(R.id.distance_on_route, formatDistance(wpt));

        // The POI icon header is hidden when the setting is off; otherwise the category icon is
        // shown tinted white.
        if (!AppSettingsManager.Instance().showPoiIconInDetails()) {
            View v = findViewById(R.id.headline_poi_icon_container);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        } else {
            ImageView iv = (ImageView) findViewById(R.id.headline_poi_icon);
            if (iv != null) {
                Drawable drawablePoiHeader = PoiCategoryHelper.getPoiCategoryIcon(getActivity(), wpt.getPoiCategory());
                if (drawablePoiHeader != null) {
                    // The drawable is copied and mutated before the white filter so other users of
                    // the same category icon keep their own colours.
                    Drawable d = drawablePoiHeader.getConstantState().newDrawable().mutate();
                    d.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    iv.setImageDrawable(d);
                    iv.setVisibility(View.VISIBLE);
                }
            }
        }

        if (isFuelStation) {
                // brand overrides the title
                String fuelstationType = UserAttributeHelper.getString(wpt, "brand");
                if (!fuelstationType.isEmpty()) {
                    setTextView(-1, R.id.title, fuelstationType);
                }

                // price_title is shown for every fuel station, while each fuel row appears only
                // when the station has a price for that type.
                findViewById(R.id.price_title).setVisibility(View.VISIBLE);
                showFuelField(Fueltype.Diesel, R.id.diesel_title, R.id.diesel_price, R.id.diesel_price_3, R.id.diesel);
                showFuelField(Fueltype.SuperE5, R.id.super_e5_title, R.id.super_e5_price, R.id.super_e5_price_3, R.id.super_e5);
                showFuelField(Fueltype.SuperE10, R.id.super_e10_title, R.id.super_e10_price, R.id.super_e10_price_3, R.id.super_e10);
                showFuelField(Fueltype.SuperPlus, R.id.super_plus_title, R.id.super_plus_price, R.id.super_plus_price_3, R.id.super_plus);
                showFuelField(Fueltype.Autogas, R.id.autogas_title, R.id.autogas_price, R.id.autogas_price_3, R.id.autogas);
                showFuelField(Fueltype.Erdgas, R.id.erdgas_title, R.id.erdgas_price, R.id.erdgas_price_3, R.id.erdgas);
                showFuelField(Fueltype.PremiumDiesel, R.id.premiumdiesel_title, R.id.premiumdiesel_price, R.id.premiumdiesel_price_3, R.id.premiumdiesel);
                showFuelField(Fueltype.LKWDiesel, R.id.lkwdiesel_title, R.id.lkwdiesel_price, R.id.lkwdiesel_price_3, R.id.lkwdiesel);
                showFuelField(Fueltype.Bioethanol, R.id.bioethanol_title, R.id.bioethanol_price, R.id.bioethanol_price_3, R.id.bioethanol);

                // Builds one line for each service flag that is set, each line ending in a
                // newline.
                StringBuffer buf = new StringBuffer();
                if (UserAttributeHelper.getBoolean(wpt, "shop"))
                    buf.append(getString(R.string.poi_shop) + "\n");
                if (UserAttributeHelper.getBoolean(wpt, "carwash"))
                    buf.append(getString(R.string.poi_carwash) + "\n");
                if (UserAttributeHelper.getBoolean(wpt, "garage"))
                    buf.append(getString(R.string.poi_garage) + "\n");
                if (UserAttributeHelper.getBoolean(wpt, "automat"))
                    buf.append(getString(R.string.poi_automat) + "\n");
                if (UserAttributeHelper.getBoolean(wpt, "open24h"))
                    buf.append(getString(R.string.poi_open24h) + "\n");
                if (UserAttributeHelper.getBoolean(wpt, "truck"))
                    buf.append(getString(R.string.poi_truck) + "\n");
                // Removes the final newline. With no flags set the buffer stays empty, and
                // setTextView then leaves the service row hidden.
                if (buf.length() > 2)
                    buf.delete(buf.length() - 1, buf.length());

                // Show button show all route while on route and add gas stop is active
                if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && showButtonShowAll) {
                    ((Button) findViewById(R.id.button_show_all)).setVisibility(View.VISIBLE);
                }

                setTextView(R.id.service_title, R.id.service_content, buf.toString());
                // During route guidance the start button becomes the red add-gas-stop button; its
                // click handler then sends the station as a fuel stop.
                if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
                    Button btn = (Button) findViewById(R.id.button_start);
                    btn.setText(R.string.poi_add_gas_stop);
                    btn.setBackgroundResource(R.drawable.selector_button_red);
                }
        }

        if (isPrepark) {
            // Prepark entries have no start button.
            findViewById(R.id.button_start).setVisibility(View.GONE);

            // prepark features
            String features = UserAttributeHelper.getString(wpt, "PREPARK_FEATURES");
            // Raw attribute values are translated by WaypointHelper before display.
            features = WaypointHelper.translatePreparkFeatures(features);
            setTextView(R.id.service_title, R.id.service_content, features);

            // prepark description
            setTextView(R.id.description_title, R.id.description_value, UserAttributeHelper.getString(wpt, "PREPARK_DESCRITPION"));

            // prepark parking type
            String parkingtype = UserAttributeHelper.getString(wpt, "PREPARK_PARING_TYPE");
            parkingtype = WaypointHelper.translatePreparkType(parkingtype);
            setTextView(R.id.type_title, R.id.type_value, parkingtype);

            // prepark situation
            String situation = UserAttributeHelper.getString(wpt, "PREPARK_SITUATION");
            situation = WaypointHelper.translatePreparkSituation(PreparkSituation.getByString(situation));
            // The valid-until value and the divider are shown only when the situation text is
            // known; an empty translation skips all three.
            if (situation.length() > 0) {
                setTextView(-1, R.id.situation_value, situation);
                setTextView(-1, R.id.validuntil_value, UserAttributeHelper.getString(wpt, "PREPARK_VALID_UNTIL"));
                findViewById(R.id.situation_divider).setVisibility(View.VISIBLE);
            }

            // prepark number of parking lots
            int count = UserAttributeHelper.getInt(wpt, "PREPARK_NUMBER_OF_PARKINGS");
            String val = getString(R.string.poi_parking_lots);
            // A count of zero or less leaves the lots row hidden; 12 shows "<label>: 12".
            if (count > 0) {
                val += ": " + count;
                setTextView(-1, R.id.lots_value, val);
            }
        }

        if (isADACParking) {
            ADACParkingDynInfo adacDynInfo = null;
            ADACParkingPrice adacParkingPrice = null;

            // A deserialisation or cast failure is printed and leaves the failed object, and any
            // not yet read, null. This later gives the no-info text and no price block.
            try {
                adacDynInfo = (ADACParkingDynInfo) UserAttributeHelper.getSerializedObject(wpt, "parking_dyn_info");

                adacParkingPrice = (ADACParkingPrice) UserAttributeHelper.getSerializedObject(wpt, "parking_price");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each special lot type (plbehi, plsocket, plfrau, plfamily) follows the same pattern:
            // shown when its flag is set, with a count suffix only above zero, so 4 gives " (4
            // <lots label>)".
            if (UserAttributeHelper.getBoolean(wpt, "plbehi")) {
                int count = UserAttributeHelper.getInt(wpt, "plbehicount");
                String val = getString(R.string.poi_behi);
                if (count > 0) {
                    val += " (" + count + " " + getString(R.string.poi_parking_lots) + ")";
                }
                setTextView(-1, R.id.behi_value, val);
            }

            if (UserAttributeHelper.getBoolean(wpt, "plsocket")) {
                int count = UserAttributeHelper.getInt(wpt, "plsocketcount");
                String val = getString(R.string.poi_socket);
                if (count > 0) {
                    val += " (" + count + " " + getString(R.string.poi_parking_lots) + ")";
                }
                setTextView(-1, R.id.socket_value, val);
            }

            if (UserAttributeHelper.getBoolean(wpt, "plfrau")) {
                int count = UserAttributeHelper.getInt(wpt, "plfraucount");
                String val = getString(R.string.poi_frau);
                if (count > 0) {
                    val += " (" + count + " " + getString(R.string.poi_parking_lots) + ")";
                }
                setTextView(-1, R.id.frau_value, val);
            }

            if (UserAttributeHelper.getBoolean(wpt, "plfamily")) {
                int count = UserAttributeHelper.getInt(wpt, "plfamilycount");
                String val = getString(R.string.poi_family);
                if (count > 0) {
                    val += " (" + count + " " + getString(R.string.poi_parking_lots) + ")";
                }
                setTextView(-1, R.id.family_value, val);
            }

            double height = 0;
            double width = 0;
            try {
                // Stored values are divided by 100, so 210 becomes 2.1 m; a failed read leaves 0,
                // which hides that dimension.
                height = UserAttributeHelper.getDouble(wpt, "height") / 100.;
            } catch (Exception e) {
            }
            try {
                width = UserAttributeHelper.getDouble(wpt, "width") / 100.;
            } catch (Exception e) {
            }

            // The dimensions block appears if either value is positive; each row appears only for
            // its own positive value.
            if (height > 0 || width > 0) {
                findViewById(R.id.dimensions).setVisibility(View.VISIBLE);
                if (height > 0) {
                    setTextView(R.id.dimensions_height_title, R.id.dimensions_height_value, height + " m");
                }
                if (width > 0) {
                    setTextView(R.id.dimensions_width_title, R.id.dimensions_width_value, width + " m");
                }
            }

            if (!UserAttributeHelper.getString(wpt, "type").isEmpty()) {
                setTextView(R.id.type_title, R.id.type_value, UserAttributeHelper.getString(wpt, "type"));
            }

            if (!UserAttributeHelper.getString(wpt, "parking_bw").isEmpty()) {
                setTextView(-1, R.id.bw_value, UserAttributeHelper.getString(wpt, "parking_bw"));
            }

            // Shows the no-info text when there is no dynamic data or it has no vehicle entries.
            String dyn_val = getString(R.string.poi_free_lots_no_info);
            if (adacDynInfo != null && adacDynInfo.fzgId.size() > 0) {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < adacDynInfo.fzgId.size(); i++) {
                    buf.append(adacDynInfo.fzgId.get(i));
                    buf.append(" ");
                    buf.append(adacDynInfo.plTrend.get(i));
                    buf.append(" ");
                    buf.append(adacDynInfo.plFrei.get(i));
                }

                // Stays -1 when the first free-lots value does not parse, so the row then reads
                // "<label>: -1".
                int freeLots = -1;
                try {
                    // show only the first entry
                    freeLots = Integer.parseInt(adacDynInfo.plFrei.get(0));
                } catch (Exception e) {
                }

                dyn_val = getString(R.string.poi_free_lots) + ": " + freeLots;
            }
            setTextView(R.id.dyn_info_title, R.id.dyn_info_value, dyn_val);

            // Each iteration writes the same views, so with several vehicle entries the values of
            // the last entry are what stays on screen. Prices go through getParkingPrice, so -1
            // shows as free parking and text that does not parse leaves that row untouched.
            if (adacParkingPrice != null && adacParkingPrice.fzgId.size() > 0) {
                findViewById(R.id.parking_price).setVisibility(View.VISIBLE);

                for (int i = 0; i < adacParkingPrice.fzgId.size(); i++) {
                    setTextView(-1, R.id.parking_price_type, adacParkingPrice.fzgId.get(i));
                    setTextView(R.id.parking_price_capacity_title, R.id.parking_price_capacity_value, adacParkingPrice.plTotal.get(i) + " " + getString(R.string.places));
                    setTextView(R.id.parking_price_workday_title, R.id.parking_price_workday_value, getParkingPrice(adacParkingPrice.priceWorkDay.get(i)));
                    setTextView(R.id.parking_price_workday_comment_title, R.id.parking_price_workday_comment_value, adacParkingPrice.priceCommentWorkDay.get(i));
                    setTextView(R.id.parking_price_saturday_title, R.id.parking_price_saturday_value, getParkingPrice(adacParkingPrice.priceSaturday.get(i)));
                    setTextView(R.id.parking_price_saturday_comment_title, R.id.parking_price_saturday_comment_value, adacParkingPrice.priceCommentSaturday.get(i));
                    setTextView(R.id.parking_price_sunday_title, R.id.parking_price_sunday_value, getParkingPrice(adacParkingPrice.priceSunday.get(i)));
                    setTextView(R.id.parking_price_sunday_comment_title, R.id.parking_price_sunday_comment_value, adacParkingPrice.priceCommentSunday.get(i));
                }
            }
        }

        final Button startButton = ((Button) findViewById(R.id.button_start));

        // Without the NAVIGATION feature the start button is hidden, though its listeners below
        // are still attached.
        if (!FeatureManager.Instance().hasFeature(Feature.NAVIGATION)) {
            startButton.setVisibility(View.GONE);
        }

        // Global mode flags switch the button to adding a stopover or a favorite; stopover wins if
        // both are set.
        if (Globals.ADD_NEW_STOPOVER) {
            startButton.setText(R.string.add);
        } else if (Globals.ADD_NEW_FAVORITE) {
            startButton.setText(R.string.favorite_add_new);
        }

        // With developer options on, the price difference (3 decimals) and the original price (2
        // decimals) are appended to the button label, e.g. "diff: 0.050 orig: 1.65".
        if (isFuelStation && AppSettingsManager.Instance().isDevOptionsEnabled()) {
            // A one-element array whose element 0 is read back after the call as the original
            // price.
            double[] originalprice = {0};
            final double priceDifference = FuelStationSearchManager.Instance().getPriceDifference(wpt, originalprice);
            startButton.setText(startButton.getText() + String.format("\ndiff: %.3f orig: %.2f", priceDifference, originalprice[0]));
        }

        // With developer options on, a long press on a fuel station offers a simulated drive to it
        // as a fuel stop; for other POIs the long press does nothing.
        if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
            startButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isFuelStation) {
                        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(getActivity());
                        builder.setTitle("Simulate");
                        builder.setMessage("Simulate to fuel stop?");
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent intent = new Intent(getActivity(), CompanionActivity.class);
                                Statistics.Instance().trackActivity("Poi Detail " + poiType + " add fuel stop");

                                double[] originalprice = {0};
                                final double PriceDifference = FuelStationSearchManager.Instance().getPriceDifference(wpt, originalprice);
                                UserAttributeHelper.setDouble(wpt, "FUELSTATION_PRICE_DIFF", PriceDifference);
                                UserAttributeHelper.setDouble(wpt, "FUELSTATION_ORIGINAL_PRICE", originalprice[0]);
                                intent.putExtra("fuelstop", wpt);
                                intent.putExtra("simulation", true);

                                // Clears top activity from stack
                                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                            }
                        });
                        // The neutral choice stores a fixed price difference of 0.1 instead of the
                        // computed one; getPriceDifference is still called for the original price
                        // in element 0.
                        builder.setNeutralButton("yes save always", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent intent = new Intent(getActivity(), CompanionActivity.class);
                                Statistics.Instance().trackActivity("Poi Detail " + poiType + " add fuel stop");

                                double[] originalprice = {0};
                                FuelStationSearchManager.Instance().getPriceDifference(wpt, originalprice);
                                UserAttributeHelper.setDouble(wpt, "FUELSTATION_PRICE_DIFF", 0.1);
                                UserAttributeHelper.setDouble(wpt, "FUELSTATION_ORIGINAL_PRICE", originalprice[0]);
                                intent.putExtra("fuelstop", wpt);
                                intent.putExtra("simulation", true);

                                // Clears top activity from stack
                                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        // Failures while showing the dialog are swallowed, so the long press then
                        // does nothing.
                        try {
                            AlertDialogBuilderFactory.createDialog(builder).show();
                        } catch (Exception ignored) {
                        }
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Street and house number are split on the waypoint before it is passed to the
                // next activity.
                WaypointHelper.splitStreetAndHousenumber(wpt);

                Intent intent;
                // The target depends on the global mode: ItineraryActivity for a new stopover,
                // FavoritesSaveActivity for a new favorite, otherwise CompanionActivity with
                // either a "fuelstop" or a "waypoint" extra.
                if (Globals.ADD_NEW_STOPOVER) {
                    intent = new Intent(getActivity(), ItineraryActivity.class);
                    intent.putExtra("waypoint", wpt);
                } else if (Globals.ADD_NEW_FAVORITE) {
                    intent = new Intent(getActivity(), FavoritesSaveActivity.class);
                    intent.putExtra("waypoint", wpt);
                } else {
                    intent = new Intent(getActivity(), CompanionActivity.class);

                    // Add gas stop
                    if (isFuelStation) {
                        Statistics.Instance().trackActivity("Poi Detail " + poiType + " add fuel stop");
                        double[] originalprice = {0};
                        final double PriceDifference = FuelStationSearchManager.Instance().getPriceDifference(wpt, originalprice);
                        UserAttributeHelper.setDouble(wpt, "FUELSTATION_PRICE_DIFF", PriceDifference);
                        UserAttributeHelper.setDouble(wpt, "FUELSTATION_ORIGINAL_PRICE", originalprice[0]);
                        intent.putExtra("fuelstop", wpt);

                    }
                    // Navigation
                    else {
                        Statistics.Instance().trackActivity("Poi Detail " + poiType + " start navigation");
                        intent.putExtra("waypoint", wpt);
                    }

                    // Carries over NavigationController's current simulation state to the
                    // companion activity.
                    intent.putExtra("simulation", NavigationController.Instance().isSimulation());
                }

                // Clears top activity from stack
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
            }
        });

        // The map inside the dialog uses the car-icon GPS action, matching mapConfig.
        GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
        Log.i("SWITCH_MAP", "PoiDetailDlgFragment loadData");
        newMap = (SwitchableMapView) findViewById(R.id.map);

        // Moves the shared GL map surface into this dialog's map view and keeps the previous view
        // in lastMapview. The runnable, logged as "switched", then sets up the map around the
        // waypoint.
        lastMapview = ApiHelper.Instance().switchGLSurfaceView(newMap, new Runnable() {
                    @Override
                    public void run() {
                        Log.i("SWITCH_MAP", "PoiDetailDlgFragment loadData switched");
                        Mapviewer.setPerspective(MapPerspective.PERSPECTIVE_2D_NORTHWARD);

                        Mapviewer.setCenterPoint(wpt.getPosition());
                        Mapviewer.setViewingDistance(DEFAULT_VIEWING_DISTANCE);
                        // Day mode is forced on the detail map whatever the current day/night
                        // setting.
                        Mapviewer.setDayNightMode(DayNightMode.DAY_MODE);

                        // Traffic and other POIs are hidden so that only the pin marks the place.
                        PoiSourceHelper.setVisible(PoiSourceContentType.TRAFFIC, false);
                        MapviewerHelper.hideAllPoisTemporary(true);

                        // A pin from an earlier switch is hidden first, so a reload does not leave
                        // a stale marker.
                        if (pin != null) {
                            Mapviewer.hideWaypoint(pin);
                        }
                        pin = new Waypoint();
                        pin.setPosition(wpt.getPosition());
                        pin.setPoiIcon(ApiHelper.getResourcePath() + "/poi_icons/ic_poi_detail_pin.png");
                        // BottomCenter anchors the icon by its bottom centre at the waypoint
                        // position.
                        pin.setUserAttribute("iconAlignment", "BottomCenter");
                        Mapviewer.showWaypoint(pin);

                        // View work is posted to the map view so it runs on the UI thread.
                        newMap.post(new Runnable() {
                            @Override
                            public void run() {
                                newMap.hideProgressBar();
                                MySpinHelper.Instance().registerSurfaceView(newMap.getSurfaceView());
                            }
                        });
                    }
                }
        );
        // getDialog() is null when the fragment is embedded instead of shown as a dialog; then no
        // back-key handler is set.
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Acts only on the back key's release; the press passes through unhandled. It
                    // repeats the cleanup from onDestroy before dismissing.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                        handled = true;

                        ApiHelper.Instance().setMapTouchEnabled(true);
                        ApiHelper.Instance().setMapviewerMaxFrameRate(AppSettingsManager.Instance().getMapviewerNavigationFrameRate());

                        if (pin != null) {
                            Mapviewer.hideWaypoint(pin);
                        }
                        dismiss();
                    }
                    return handled;
                }
            });
        }
    }

    /**
     * Splits opening times into a days column and an hours column. "openingtime" takes priority
     * and separates entries with line breaks; "OPEN_HOURS" is used only when "openingtime" is
     * empty and separates entries with semicolons. Text before the first digit goes to days and
     * the rest of the entry to hours.
     */
    private void setOpeningTime() {
        StringBuffer openingTimesString = new StringBuffer(UserAttributeHelper.getString(wpt, "openingtime"));
        StringBuffer openHoursString = new StringBuffer(UserAttributeHelper.getString(wpt, "OPEN_HOURS"));

        if (openingTimesString.length() > 0) {
            StringBuffer days = new StringBuffer();
            StringBuffer hours = new StringBuffer();

            // The closing newline terminates the last entry: "Mo-Fr 08:00-20:00\nSa 09:00-14:00"
            // gives days "Mo-Fr \nSa \n" and hours "08:00-20:00\n09:00-14:00\n". The loop ends
            // when the buffer is empty, or when it starts with a newline, as after an empty line,
            // which drops the rest.
            openingTimesString.append("\n");
            int openingTimeStartIndex;

            while (openingTimesString.indexOf("\n") > 0) {
                openingTimeStartIndex = 0;
                // The scan covers the whole remaining buffer, not only the current entry; with no
                // digit the index stays at 0.
                for (int i = 0; i < openingTimesString.length(); i++) {
                    if (Character.isDigit(openingTimesString.charAt(i))) {
                        openingTimeStartIndex = i;
                        break;
                    }
                }

                // An index of 0 means the entry starts with a digit or the buffer has none, so no
                // days line is added on this pass.
                if (openingTimeStartIndex > 0) {
                    days.append(openingTimesString.substring(0, openingTimeStartIndex));
                    days.append("\n");
                    openingTimesString.delete(0, openingTimeStartIndex);
                }

                if (openingTimesString.indexOf("\n") > 0) {
                    // Takes the hours up to and including the newline, which becomes the line
                    // break in the hours column.
                    hours.append(openingTimesString.substring(0, openingTimesString.indexOf("\n") + 1));
                    openingTimesString.delete(0, openingTimesString.indexOf("\n") + 1);
                }
            }

            if (findViewById(R.id.opening_times_layout) != null) {
                findViewById(R.id.opening_times_layout).setVisibility(View.VISIBLE);
            }

            if (findViewById(R.id.opening_times_title) != null) {
                findViewById(R.id.opening_times_title).setVisibility(View.VISIBLE);
            }

            setTextView(-1, R.id.opening_times_days, days.toString());
            setTextView(-1, R.id.opening_times_hours, hours.toString());

        } else if (openHoursString.length() > 0) {
            StringBuffer days = new StringBuffer();
            StringBuffer hours = new StringBuffer();

            // Same scheme with ";" as the separator, with each part trimmed and a newline added:
            // "Mo-Fr 8-18; Sa 9-12" gives days "Mo-Fr\nSa\n" and hours "8-18\n9-12\n".
            openHoursString.append(";");
            int openHoursStartIndex;

            while (openHoursString.indexOf(";") > 0) {
                openHoursStartIndex = 0;
                for (int i = 0; i < openHoursString.length(); i++) {
                    if (Character.isDigit(openHoursString.charAt(i))) {
                        openHoursStartIndex = i;
                        break;
                    }
                }

                if (openHoursStartIndex > 0) {
                    days.append(openHoursString.substring(0, openHoursStartIndex).trim());
                    days.append("\n");
                    openHoursString.delete(0, openHoursStartIndex);
                }

                if (openHoursString.indexOf(";") > 0) {
                    hours.append(openHoursString.substring(0, openHoursString.indexOf(";")).trim());
                    hours.append("\n");
                    // Deletes through the separator so the next pass starts at the following
                    // entry.
                    openHoursString.delete(0, openHoursString.indexOf(";") + 1);
                }
            }

            if (findViewById(R.id.opening_times_layout) != null) {
                findViewById(R.id.opening_times_layout).setVisibility(View.VISIBLE);
            }

            if (findViewById(R.id.opening_times_title) != null) {
                findViewById(R.id.opening_times_title).setVisibility(View.VISIBLE);
            }

            setTextView(-1, R.id.opening_times_days, days.toString());
            setTextView(-1, R.id.opening_times_hours, hours.toString());
        } else {
            // With no opening data only the divider is hidden; the opening-times views keep the
            // visibility the layout gives them.
            findViewById(R.id.opening_times_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Resizes the map by dragging only in portrait and only while the scroll view is at its top;
     * in every other case the event is left to the scroll view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (isPortrait) {
            Log.i("PoiDetail", "onTouch scrolly " + scrollView.getScrollY());
            if (scrollView.getScrollY() <= 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Gesture start: remembers the finger position and the map's current
                        // layout height.
                        ViewGroup.LayoutParams params = mapView.getLayoutParams();
                        mTouchVal = event.getRawY();
                        mapStartTouchHeight = params.height;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        ViewGroup.LayoutParams params = mapView.getLayoutParams();
                        float diffSigned = event.getRawY() - mTouchVal;
                        Log.i("PoiDetail", "onTouch " + "1 diff " + diffSigned + " touch " + event.getRawY() + " mapCurrentHeight " + params.height);
                        // The new height is the start height plus the signed drag, clamped:
                        // anything less than 10 px above the initial height snaps to the initial
                        // height, and more than 10 px past double snaps to double. With initial
                        // 400, a drag of +150 gives 550, +5 gives 400 and +420 gives 800.
                        int mapCurrentHeight = (int) (mapStartTouchHeight + diffSigned);
                        if (mapCurrentHeight < mapInitialHeight + 10) {
                            mapCurrentHeight = mapInitialHeight;
                        } else if (mapCurrentHeight > mapInitialHeight * 2 + 10) {
                            mapCurrentHeight = mapInitialHeight * 2;
                        }
                        animateToNewHeight(mapCurrentHeight);
                        // Heights strictly between the bounds consume the event so the scroll view
                        // does not scroll; at a bound the event is consumed only if this gesture
                        // has already resized the map.
                        if (mapCurrentHeight != mapInitialHeight && mapCurrentHeight != mapInitialHeight * 2) {
                            // handle touch event
                            insideZoomAnimation = true;
                            consumed = true;
                        } else {
                            consumed = insideZoomAnimation;
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                        // Release ends the resize, so the next gesture starts unconsumed.
                        insideZoomAnimation = false;
                        break;
                }
            }
        }

        // returning true keeps the scroll view from handling the event
        return consumed;
    }

    /**
     * Applies the height and a matching zoom. factor is the height relative to the initial height
     * and is doubled above 1, so stretching lowers the viewing distance faster. With initial 400,
     * a height of 400 gives 3000, 600 gives 1.5 doubled to 3 and so 1000, and 800 gives 750.
     */
    private void animateToNewHeight(final int mapCurrentHeight) {
        double factor = (double) mapCurrentHeight / mapInitialHeight;
        if (factor > 1)
            factor *= 2;

        final double newViewingDistance = DEFAULT_VIEWING_DISTANCE / factor;
        // An animator with one value and zero duration applies the height in a single update,
        // which also sets the viewing distance.
        ValueAnimator animator = ValueAnimator.ofInt(mapCurrentHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams params = mapView.getLayoutParams();
                params.height = (int) valueAnimator.getAnimatedValue();
                // requestLayout makes the changed height in the layout params take effect.
                mapView.requestLayout();

                Mapviewer.setViewingDistance(newViewingDistance);
                Log.i("PoiDetail", "setViewingDistance " + " " + newViewingDistance);
            }
        });
        animator.setDuration(0);
        animator.start();

    }

}
