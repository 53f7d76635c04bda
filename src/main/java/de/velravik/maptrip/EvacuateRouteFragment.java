/*
 * Shows a dialog that previews an evacuation route on its own map and then either starts
 * navigation on it or closes. When the view is created it takes over the shared GL map surface,
 * stops any guidance, requests an evacuation route for the configured duration, and arms a
 * countdown that starts navigation if the user makes no choice. The route result callback draws a
 * destination label, catchment polygon and route and records the navigation in navList, and
 * exitDialog and onDestroyView remove those overlays again. exitDialog only proceeds once the map
 * switch callback has set mapviewCreated and no switch is running, so the exit buttons and back
 * key force both flags first. On exit it restores POI visibility and asks the target fragment to
 * take the map back.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.IconAlignmentEnum;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Constants;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;

public class EvacuateRouteFragment extends DialogFragment implements ApiListener, NavigationStateListener {
	/**
	 * Armed in onViewCreated; when it expires it runs the default action, starting navigation, so
	 * the dialog does not wait indefinitely for a choice. exitDialog resets it and sets it to
	 * null.
	 */
	private TimeoutHandler delayBeforeDefaultActionTimeout = null;
	/**
	 * Delay passed to TimeoutHandler.start, both when the handler is created and on each later
	 * showUpdatedRoute call.
	 */
	private final int TIMEOUT_BEFORE_DEFAULT_ACTION = 60000;
	private Activity mActivity;
	private MapviewerConfiguration mapConfig;
	/**
	 * Whether POIs were already hidden before this dialog switched the map; exitDialog un-hides
	 * them only when this is false, so it does not undo hiding done elsewhere.
	 */
	private boolean arePoisTemporaryHidden = false;
	/**
	 * Set by the map switch callback or forced by the exit paths; together with isMapviewSwitching
	 * it gates exitDialog until this dialog actually owns the map surface.
	 */
	private boolean mapviewCreated = false;
	/**
	 * Keeps the map view returned by the first switch; later calls to showUpdatedRoute do not
	 * overwrite it.
	 */
	private SwitchableMapView lastMapview = null;
	private boolean isMapviewSwitching = false;
	/**
	 * Label waypoint placed at the route destination; hidden and cleared both in exitDialog and in
	 * onDestroyView.
	 */
	private Waypoint mDestinationLabelWpt = null;

    /**
     * Navigations whose route and catchment polygon are currently drawn, so teardown knows what to
     * hide; emptied after hiding.
     */
    private ArrayList<Navigation> navList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_NoTitleBar);
		// A retained instance keeps its fields, including navList and the countdown, across
		// activity recreation; onDestroyView relies on this when it clears the dismiss listener.
		setRetainInstance(true);
		
    	// Grayscale north-up 2D map style, applied only in the switch callback once this dialog's
    	// map is live.
    	mapConfig = new MapviewerConfiguration(MapPerspective.PERSPECTIVE_2D_NORTHWARD, false, false, MapviewerActionOnGps.SHOW_CAR_ICON, false, "grayscale_evac");
	}
	
	@Override	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("EvacuateRouteFragment", "onCreateView");
		// The two registrations are undone in different places: the ApiHelper listener in
		// exitDialog, the NavigationController listener in onDestroyView.
		if (ApiHelper.Instance() != null) {
			ApiHelper.Instance().addListener(this);
		}
		NavigationController.Instance().addListener(this);

        navList = new ArrayList<Navigation>();

		return inflater.inflate(R.layout.evacuate_route_view, container, false);
	}
    @Override
    public void onDestroy()
	{		
        super.onDestroy();
        Log.i("EvacuateRouteFragment","onDestroy");

	}
	/**
	 * Hands the shared GL map surface to this dialog's map view and restarts the default-action
	 * countdown. With no view it falls back to exitDialog, which returns early unless the map was
	 * already switched. The switch callback finishes setup: it marks mapviewCreated, applies
	 * mapConfig, hides POIs unless they were already hidden, and sets the evac car icon; hiding
	 * the progress bar is posted to newMap so it runs on that view's UI thread.
	 */
	public void showUpdatedRoute() {
		Log.i("EvacuateRouteFragment", "showUpdatedRoute");
	
	    View view = getView();
		if (view == null) {
			exitDialog();
        }
        else {
			Log.i("EvacuateRouteFragment", "showUpdatedRoute has updatedRoute");
			Statistics.Instance().trackActivity("EvacuateRoute");

			// The timeout handler is created in onViewCreated only after the first call here, so
			// on that first call onViewCreated starts the countdown itself.
			if (delayBeforeDefaultActionTimeout != null) {
				delayBeforeDefaultActionTimeout.start(TIMEOUT_BEFORE_DEFAULT_ACTION);
			}

            Log.i("SWITCH_MAP","TrafficReroutFragment showUpdatedRoute");
            final SwitchableMapView newMap = (SwitchableMapView)findViewById(R.id.map);
            final SwitchableMapView previousMap = ApiHelper.Instance().switchGLSurfaceView(newMap, new Runnable() {

                public void run() {
                    mapviewCreated = true;

                    Log.i("EvacuateRouteFragment", "switch complete");
                    mapConfig.applyCompleteConfig();

                    arePoisTemporaryHidden = MapviewerHelper.arePoisTemporaryHidden();
                    if(!arePoisTemporaryHidden)
                        MapviewerHelper.hideAllPoisTemporary(true);

                    MapviewerHelper.setCarIcon(getActivity().getApplicationContext(), "evac");

                    newMap.post(new Runnable() {
                        public void run() {
                            newMap.hideProgressBar();
                        }
                    });

                }
            });

            // Only the first previous map is kept, so repeated calls do not replace it with this
            // dialog's own map.
            if(lastMapview == null){
                lastMapview = previousMap;
            }
		}
	}

	/**
	 * Returns null before the view exists or after it has been destroyed, so callers must check
	 * the result.
	 */
	private View findViewById(int resId) {
		final View v = getView();
		return (v == null ? null : v.findViewById(resId));
	}
	
	/**
	 * Starts navigation on the calculated route, then tries to close; if the map switch has not
	 * finished, exitDialog returns early and the dialog stays open.
	 */
	private void startEvacuateRouting(int nTimeoutSec) {
        NavigationController.Instance().startNavigation(false);
        exitDialog();
	}

	/**
	 * Tears down in a fixed order: route overlays and car icon, ApiHelper listener, countdown,
	 * dismiss, POIs, then the target fragment. It does nothing while the map is not yet switched
	 * in or a switch is running, so callers that must close regardless set mapviewCreated and
	 * clear isMapviewSwitching first.
	 */
	private void exitDialog() {
        Log.d("EvacuateRouteFragment", "exitDialog "  + " mapviewCreated " + mapviewCreated + " isMapviewSwitching " + isMapviewSwitching);
        if ( !mapviewCreated || isMapviewSwitching ) {
            return;
        }

        if(mDestinationLabelWpt != null)
        {
            Mapviewer.hideWaypoint(mDestinationLabelWpt);
            mDestinationLabelWpt = null;
        }
        for(Navigation nav : navList)
        {
            Mapviewer.hideCatchmentPolygon(nav);
            Mapviewer.hideRoute(nav);

            MapviewerHelper.updateCarIcon(getActivity().getApplicationContext());

        }
        navList.clear();

        Log.i("EvacuateRouteFragment", "exitDialog");

		ApiHelper.Instance().removeListener(this);

		if (delayBeforeDefaultActionTimeout != null) {
			delayBeforeDefaultActionTimeout.reset();
			delayBeforeDefaultActionTimeout = null;
		}
		
		// dismiss can throw, for example after the state has been saved; the exception is ignored
		// so the remaining cleanup and the target-fragment call still run.
		try {
		    dismiss();
		} catch (Exception e) {
		    // -- Unable to dismiss dialog.
        }

		// Only un-hides POIs when this dialog was the one that hid them in the switch callback.
		if (!arePoisTemporaryHidden) {
			MapviewerHelper.hideAllPoisTemporary(false);
		}

		if (AppSettingsManager.Instance().isDevOptionsEnabled())
			MapviewerHelper.hideExtendsOfPolygons();

		// Signals the fragment that opened this dialog, with result code
		// SWITCH_MAP_BACK_TO_FRAGMENT and no Intent data, to take the map surface back.
		final Fragment targetFragment = getTargetFragment();
		if (targetFragment != null) {
			targetFragment.onActivityResult(getTargetRequestCode(), Constants.SWITCH_MAP_BACK_TO_FRAGMENT, null);
		}
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("EvacuateRouteFragment", "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		
		// Without ApiHelper nothing below runs: no map switch, no route request, no countdown and
		// no button handlers.
		if (ApiHelper.Instance() != null) {

            final SwitchableMapView newMap = (SwitchableMapView)findViewById(R.id.map);
            // The progress bar shown here is hidden again from the switch callback in
            // showUpdatedRoute.
            newMap.post(new Runnable() {
                public void run() {
                    newMap.showProgressBarWhileSwitching();
                }
            });

            // Closes the host's evacuation dialog 500 milliseconds later, and only when the host
            // is a CompanionActivity.
            newMap.postDelayed(new Runnable() {
                    public void run() {
                        if (mActivity != null && mActivity instanceof CompanionActivity) {
                            CompanionActivity ca = (CompanionActivity) mActivity;
                            ca.closeEvacuationDialog();
                        }

                    }
            }, 500);

            showUpdatedRoute();
            NavigationController.Instance().stopRouteGuidance();
            // The setting is in minutes and is converted to seconds, e.g. 5 minutes gives 300.
            NavigationController.Instance().calcEvacuateRoute(AppSettingsManager.Instance().getEvacuationDurationMins() * 60);
		
            // A retained instance can still hold a handler from an earlier view; it is reset
            // before being replaced so two countdowns do not run at once.
            if (delayBeforeDefaultActionTimeout != null) {
                delayBeforeDefaultActionTimeout.reset();
            }
            delayBeforeDefaultActionTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
                @Override
                public void timeout() {
	        		startEvacuateRouting(AppSettingsManager.Instance().getEvacuationDurationMins() * 60);
                }
            });
            delayBeforeDefaultActionTimeout.start(TIMEOUT_BEFORE_DEFAULT_ACTION);

            // Each button id is optional in the layout, hence the null checks.
            View v = findViewById(R.id.button_route1);
            if (v != null)
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
            			startEvacuateRouting(AppSettingsManager.Instance().getEvacuationDurationMins() * 60);
                    }
                });
            
            v = findViewById(R.id.button_exit);
            if (v != null)
               v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forces the exit gate open so exitDialog runs even if the map switch
                        // never reported completion.
                        NavigationController.Instance().stopRouteGuidance();
                        mapviewCreated = true;
                        isMapviewSwitching = false;
                        exitDialog();
                    }
                });
            
            v = findViewById(R.id.button_exit_full);
            if (v != null)
               v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same handling as button_exit, for the second exit button.
                        NavigationController.Instance().stopRouteGuidance();
                        mapviewCreated = true;
                        isMapviewSwitching = false;
                        exitDialog();
                    }
                });


            if (getDialog() != null) {
                getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Acts on the non-press event, that is the release, and forces the gate
                        // flags like the exit buttons; other keys return false so they are handled
                        // normally.
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() != KeyEvent.ACTION_DOWN) {

                            if ( !mapviewCreated || isMapviewSwitching ) {
                                Log.w("EvacuateRouteFragment", "reset status variables mapviewCreated & isMapviewSwitching");
                            }

                            mapviewCreated = true;
                            isMapviewSwitching = false;

                            exitDialog();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
		}
	}
	
	private void setText(int nId, String text) {
        TextView t = (TextView)findViewById(nId);
        if (t != null) {
        	t.setText(text);
        }
	}
	
	/**
	 * While true, exitDialog refuses to close the dialog.
	 */
	@Override
	public void onSwitchingMapview(boolean bInProgress) { isMapviewSwitching = bInProgress; }

	@Override
	public void onDestroyView() {
		// DialogFragment dismisses its dialog when the view is destroyed; clearing the dismiss
		// listener on a retained instance keeps that dismissal from removing the fragment during
		// recreation.
		if ((getDialog() != null) && getRetainInstance())
			getDialog().setOnDismissListener(null);

		NavigationController.Instance().removeListener(this);

        if(mDestinationLabelWpt != null)
        {
            Mapviewer.hideWaypoint(mDestinationLabelWpt);
            mDestinationLabelWpt = null;
        }
        for(Navigation nav : navList)
        {
            Mapviewer.hideCatchmentPolygon(nav);
            Mapviewer.hideRoute(nav);

        }
        navList.clear();

        // Overlays are hidden before the superclass destroys the view.
        super.onDestroyView();
	}

	/**
	 * The callbacks from here to the end, except routeCalculationResult, have no effect in this
	 * dialog.
	 */
	@Override
	public void onApiInitialized() { }

	@Override
	public void onApiInitError(ApiError apierror, String strErrorDescr) {
	}

	@Override
	public void onApiUninitialized(boolean bIsExitDemanded) {
	}

	@Override
	public void onApiLicenseError(ApiError apierror) { }

	@Override
	public void onApiLicenseChanged() { }

	@Override
	public void onApiNativeException(ApiException apiexception) {
	}

	@Override
	public void onMapTouchEvent(MotionEvent motionevent) { }

	@Override
	public void onMapLongPressEvent(float x, float y) { }

	@Override
	public void onMapSingleTapEvent(float x, float y) { }

	@Override
	public void onMapviewCreated() { }

	@Override
	public void navigationStarted() { }

	@Override
	public void destinationReached(int driverLevel) {
	}

	@Override
	public void signpostReceived(String actStreet, SignpostType signpostType, Bitmap signpostContent) { }

	@Override
	public void crossingInfoReceived(String actStreetName, String name0, String name1, CrosswayStreetType sType, double distance) { }

	@Override
	public void destinationInfoReceived(double timeToDest, double distanceToDest, double distTowp) { }

	@Override
	public void speedLimitReceived(double limitSpeed) { }

	@Override
	public void vehicleWarningReceived(VehicleWarningType vehicleWarningType, double double1) { }

	@Override
	public void laneInfoReceived(String dataFile, String arrowsAsString, String laneNrAsString) { }

	@Override
	public void beforeAdviceStarts(String dataFile, String dataFile2,	String dataFile3) { }

	@Override
	public void corridorInfoReceived(Position currentPosition, double double1, Position currentSnapPosition, double headingToSnappedPos, Position guideTargetPos,
			double double2, double distToCurrent, double distToGuidePos, int speedLimit) { }

	/**
	 * Ignored unless isRouteOK accepts the error code. The loop keeps the itinerary's last
	 * waypoint as the destination, a label waypoint is placed there, the current navigation's
	 * catchment polygon and route are drawn, and the navigation is recorded in navList so
	 * exitDialog and onDestroyView can hide them.
	 */
	@Override
	public void routeCalculationResult(boolean bAlternative, ApiError apierror) {

        if ( NavigationController.isRouteOK(apierror) ) {
            Navigation nav = NavigationController.Instance().getNavigation();
            Itinerary itn = nav.getItinerary();

            Waypoint destwpt = null;
            for(Waypoint itnwpt : itn.getWaypointIterator())
            {
                destwpt = itnwpt;
            }

            mDestinationLabelWpt = new Waypoint();
            mDestinationLabelWpt.setPosition(destwpt.getPosition());
            final double factor = SystemManager.Instance().getDisplayDensityFactor();

            WaypointHelper.setPoiIconAlignment(mDestinationLabelWpt, IconAlignmentEnum.BOTTOM_CENTER);
            mDestinationLabelWpt.setUserAttribute("iconAlignment", "BottomCenter");

            // Clamped to 2 through 10 to pick the icon name: 1 gives ic_poi_evac_2.png, 5 gives
            // ic_poi_evac_5.png, 15 gives ic_poi_evac_10.png.
            int minutes = AppSettingsManager.Instance().getEvacuationDurationMins();
            if(minutes < 2)
                minutes = 2;
            if(minutes > 10)
                minutes = 10;

            String iconname = "ic_poi_evac_" + Integer.toString(minutes) + ".png";
            mDestinationLabelWpt.setPoiIcon(iconname);
            Mapviewer.showWaypoint(mDestinationLabelWpt);

            // show evacuation catchment polygon
            long colorOutline = 0x4ecdc466;
            long colorInside = 0x21a29966;
            Mapviewer.showCatchmentPolygon(nav, colorOutline, colorInside);

            // The same value for both colors draws the route in a single color.
            long forecolor = 0xeb5636ff;
            long backcolor = 0xeb5636ff;
            Mapviewer.showRoute(nav, forecolor, backcolor);

            MapviewerHelper.showRouteOverview(nav);

            navList.add(nav);

        }

	}

	@Override
	public void rerouting(Task<Void> arg0) {
	}

	@Override
	public void reroutingFinished(BaseTask arg0) {
	}

	@Override
	public void onRouteCalculationStarted() {
	}

	@Override
	public void routeProgress(BaseTask arg0) {
	}

	@Override
	public void onNavigationStopped() {
	}

	@Override
	public void routeUpdate(RouteComparison arg0) {
	}

	@Override
	public void routeUpdateNewRoute() {
	}

	@Override
	public void referenceRouteStarted(ApiError arg0) {
	}

	@Override
	public void openLRRouteStarted(ApiError arg0) {
	}
}
