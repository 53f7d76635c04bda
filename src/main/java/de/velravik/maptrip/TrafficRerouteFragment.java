/*
 * Shows a proposed traffic reroute next to the current route on a shared map, and lets the user
 * keep the old route or take the new one. onViewCreated fills in the lengths and times, wires the
 * buttons and the back key, then calls showUpdatedRoute. showUpdatedRoute borrows the map surface
 * through switchGLSurfaceView; its callback applies a 2D configuration, hides POIs, frames the
 * differing region and draws the comparison. Every exit goes through exitDialog, which hides the
 * comparison, adopts the new route only if asked, restores POIs and tells the target fragment to
 * take the map back. exitDialog is blocked until that callback sets mapviewCreated, and also while
 * onSwitchingMapview reports a switch in progress.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Constants;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as an ApiListener in onCreateView and unregisters in exitDialog; only
 * onSwitchingMapview has a body, and the other callbacks are empty.
 */
public class TrafficRerouteFragment extends DialogFragment implements ApiListener
{
	private MapviewerConfiguration mapConfig;

	/**
	 * The comparison being shown; it is set to null once it has been hidden, so a later exit or
	 * onDestroy does not hide or apply it a second time.
	 */
	private RouteComparison updatedRoute = null;
	/**
	 * Created in onViewCreated only when ApiHelper exists, and set back to null by exitDialog, so
	 * every start call has to check it first.
	 */
	private TimeoutHandler delayBeforeDefaultActionTimeout = null;

	/**
	 * Difference polygons, filled only when developer options are enabled; the next button cycles
	 * through them.
	 */
	private List<Polygon> polygonList;

	private final int colorOldRoute = 0xCF00FFFF;
	private final int colorOldRouteBorder = 0xCF00FFFF;
	private final int colorNewRoute = 0xEA8101FF;
	private final int colorNewRouteBorder = 0xEA8101FF;
	/**
	 * Passed to TimeoutHandler.start; when it runs out the dialog closes and keeps the old route,
	 * and each press of the next button restarts it.
	 */
	private final int TIMEOUT_BEFORE_DEFAULT_ACTION = 60 * 1000;
	/**
	 * Index of the polygon the next button centers; it wraps to 0 at the list size, so 3 polygons
	 * are centered in the order 0, 1, 2, 0.
	 */
	private int nextPolygonCnt = 0;
	/**
	 * Records whether POIs were already hidden before this dialog; exitDialog re-shows them only
	 * when it was this dialog that hid them.
	 */
	private boolean arePoisTemporaryHidden = false;
	/**
	 * Set by the switch-complete callback, or forced by the back key; the route buttons and
	 * exitDialog do nothing while it is false.
	 */
	private boolean mapviewCreated = false;
	/**
	 * Keeps the map view returned by the first switch; later switches do not overwrite it.
	 */
	private SwitchableMapView lastMapview = null;
	/**
	 * Mirrors onSwitchingMapview; while it is true, exitDialog returns without closing.
	 */
	private boolean isMapviewSwitching = false;
	private Activity mActivity;

	public TrafficRerouteFragment()
	{
		super();
	}

	/**
	 * With the no-argument constructor updatedRoute stays null until setRouteComparison is called,
	 * and onActivityCreated then dismisses the dialog at once.
	 */
	public TrafficRerouteFragment(RouteComparison _updatedRoute)
	{
		super();
		this.updatedRoute = _updatedRoute;
	}

	/**
	 * Hides the previous comparison first so that two are never drawn, then redraws, which also
	 * restarts the timeout and switches the map again.
	 */
	public void setRouteComparison(RouteComparison _updatedRoute)
	{
		Log.i("TrafficRerouteFragment", "setRouteComparison");
		
		if (updatedRoute != null)
			Mapviewer.hideRouteComparison(updatedRoute);

		updatedRoute = _updatedRoute;
		showUpdatedRoute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.AppTheme_NoTitleBar); // use NoTitleBar style for dialog
		                                                       // fragments

		setRetainInstance(true);

		// Applied only later, in the switch-complete callback, once the map surface belongs to
		// this dialog.
		mapConfig = new MapviewerConfiguration(MapPerspective.PERSPECTIVE_2D_NORTHWARD, false, false, MapviewerActionOnGps.SHOW_CAR_ICON, true,
		        "grayscale");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("TrafficRerouteFragment", "onCreateView");

		// Registration lets onSwitchingMapview keep isMapviewSwitching current; it is skipped when
		// the API is not initialized, matching the guard in onViewCreated.
		if (ApiHelper.Instance() != null)
			ApiHelper.Instance().addListener(this);

		return inflater.inflate(R.layout.traffic_reroute_view, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.i("TrafficRerouteFragment", "onDestroy");

		// Covers a destroy that never went through exitDialog, so the comparison does not stay
		// drawn on the map.
		if (updatedRoute != null)
		{
			Mapviewer.hideRouteComparison(updatedRoute);
			updatedRoute = null;
		}
	}

	public void showUpdatedRoute()
	{
		Log.i("TrafficRerouteFragment", "showUpdatedRoute");

		// With no view or no route there is nothing to show; exitDialog closes only if an earlier
		// switch has already completed, and otherwise returns without effect.
		if (getView() == null)
		{
			exitDialog(false);
			return;
		}

		if (updatedRoute == null)
		{
			exitDialog(false);
			return;
		}

		Log.i("TrafficRerouteFragment", "showUpdatedRoute has updatedRoute");
		Statistics.Instance().trackActivity("TrafficReroute");

		polygonList = new ArrayList<Polygon>();
		if (AppSettingsManager.Instance().isDevOptionsEnabled())
		{
			for (Polygon p : updatedRoute.getDifferences())
				polygonList.add(p);

			View btn = findViewById(R.id.button_next);
			if (btn != null)
				btn.setVisibility(polygonList.size() <= 1 ? View.GONE : View.VISIBLE);
		}

		if (delayBeforeDefaultActionTimeout != null)
			delayBeforeDefaultActionTimeout.start(TIMEOUT_BEFORE_DEFAULT_ACTION);

		Log.i("SWITCH_MAP", "TrafficReroutFragment showUpdatedRoute");
		final SwitchableMapView newMap = (SwitchableMapView) findViewById(R.id.map);
		// Moves map rendering to this dialog's view and runs the Runnable once the move is done;
		// it returns the view that was active before.
		SwitchableMapView previousMap = ApiHelper.Instance().switchGLSurfaceView(newMap, new Runnable()
		{
			@Override
			public void run()
			{
				// Set before the route check, so the dialog can still be exited even if the route
				// was cleared in the meantime.
				mapviewCreated = true;

				if (updatedRoute != null)
				{
					Log.i("TrafficRerouteFragment", "switch complete");

					/*
					 * Apply the map configuration for this dialog.
					 */
					mapConfig.applyCompleteConfig();
					arePoisTemporaryHidden = MapviewerHelper.arePoisTemporaryHidden();

					if (arePoisTemporaryHidden == false)
						MapviewerHelper.hideAllPoisTemporary(true);

					// The map is centered on the extent of all the difference polygons, enlarged
					// by the factor 0.5 passed to enlargeExtent.
					Rect rectOfOldRoute = MapviewerHelper.getExtentOfPolygonIterable(updatedRoute.getDifferences(), 0);

					rectOfOldRoute = MapviewerHelper.enlargeExtent(rectOfOldRoute, 0.5);
					Position centerPos = MapviewerHelper.centerMapToRegion(rectOfOldRoute);

					if (AppSettingsManager.Instance().isDevOptionsEnabled())
						MapviewerHelper.showExtendsAndCenterOfPolygons(updatedRoute.getDifferences(), centerPos);

					Mapviewer.showRouteComparison(updatedRoute, colorOldRoute, colorOldRouteBorder, colorNewRoute, colorNewRouteBorder);

					// Posted to the view's message queue so the progress bar is changed on the UI
					// thread.
					newMap.post(new Runnable()
					{
						@Override
						public void run()
						{
							newMap.hideProgressBar();
						}
					});
				}
			}
		});
		
		if(lastMapview == null)
			lastMapview = previousMap;
	}

	/**
	 * Returns null before the view exists or after it is destroyed; most callers check for null,
	 * but the two route buttons in onViewCreated do not.
	 */
	private View findViewById(int resId)
	{
		if (getView() == null)
			return null;

		return getView().findViewById(resId);
	}
	
	private void exitDialog(boolean useUpdatedRoute)
	{
		Log.d("TrafficRerouteFragment", "exitDialog mapviewCreated " + mapviewCreated + " isMapviewSwitching " + isMapviewSwitching);
		// Without this guard the dialog could close while the map surface is still mid-switch or
		// not yet attached.
		if(!mapviewCreated || isMapviewSwitching)
			return;
		
		Log.i("TrafficRerouteFragment", "exitDialog");
		
		ApiHelper.Instance().removeListener(this);

		if (delayBeforeDefaultActionTimeout != null)
		{
			// Stops the pending timeout so it cannot fire after the dialog has closed.
			delayBeforeDefaultActionTimeout.reset();
			delayBeforeDefaultActionTimeout = null;
		}

		if (updatedRoute != null)
		{
			Mapviewer.hideRouteComparison(updatedRoute);

			// The new route is adopted only on request, but notifyRouteUpdateNewRoute is sent in
			// both cases.
			if (useUpdatedRoute)
				updatedRoute.useUpdatedRoute();

			updatedRoute = null;

			NavigationController.Instance().notifyRouteUpdateNewRoute();
		}

		try
		{
			// Exceptions from dismiss are swallowed so the POI restore and the map hand-back below
			// still run.
			dismiss();
		} catch (Exception e)
		{
		}

		if (arePoisTemporaryHidden == false)
			MapviewerHelper.hideAllPoisTemporary(false);

		if (AppSettingsManager.Instance().isDevOptionsEnabled())
			MapviewerHelper.hideExtendsOfPolygons();

		// The target fragment receives SWITCH_MAP_BACK_TO_FRAGMENT both here and when the dialog closes
		// early in onActivityCreated.
		if(getTargetFragment() != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(), Constants.SWITCH_MAP_BACK_TO_FRAGMENT, null);		
	}

	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);

		// With no route, the map is handed back and the dialog closes directly, without going
		// through exitDialog.
		if (updatedRoute == null)
		{
			if(getTargetFragment() != null)
				getTargetFragment().onActivityResult(getTargetRequestCode(), Constants.SWITCH_MAP_BACK_TO_FRAGMENT, null);

			dismiss();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Log.i("TrafficRerouteFragment", "onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		// only set up the view when the API is initialized
		if (ApiHelper.Instance() != null)
		{
			// On timeout the dialog closes and keeps the old route.
			delayBeforeDefaultActionTimeout = new TimeoutHandler(new TimeoutHandlerListener()
			{
				@Override
				public void timeout()
				{
					if (updatedRoute != null)
						exitDialog(false);
				}
			});

			findViewById(R.id.button_route1).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonClicked(R.id.button_route1);
				}
			});

			findViewById(R.id.button_route2).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonClicked(R.id.button_route2);
				}
			});

			View btn = findViewById(R.id.button_next);
			if (btn != null)
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						// Browsing restarts the timeout, so the automatic close is pushed back
						// while the user looks at the polygons.
						delayBeforeDefaultActionTimeout.start(TIMEOUT_BEFORE_DEFAULT_ACTION);

						if (polygonList.size() > 1)
						{
							if (nextPolygonCnt >= polygonList.size())
								nextPolygonCnt = 0;

							Polygon p = polygonList.get(nextPolygonCnt++);

							Rect rect = MapviewerHelper.getRectFromPointsIterable(p.getPoints());
							if (rect != null)
								MapviewerHelper.centerMapToRegion(rect);
						}
					}
				});

			if (updatedRoute != null)
			{
				int oldRouteTime = updatedRoute.getDrivingTimeOfOldRoute();
				if (AppSettingsManager.Instance().isDevTestFakeJam())
					oldRouteTime = updatedRoute.getDrivingTimeOfUpdatedRoute() + 321;

				setText(R.id.route_length, Util.formatLength(updatedRoute.getLengthOfOldRoute()));

				setText(R.id.route_time, Util.formatTime(oldRouteTime));
				setText(R.id.route_new_length, Util.formatLength(updatedRoute.getLengthOfUpdatedRoute()));
				setText(R.id.route_new_time, Util.formatTime(updatedRoute.getDrivingTimeOfUpdatedRoute()));
			}

			showUpdatedRoute();

			if (getDialog() != null)
				getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						// Acts on the non-DOWN event so one press is handled once, and consumes
						// the key; the flags are forced so that exitDialog cannot refuse the back
						// key.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN)
						{
							if(mapviewCreated == false || isMapviewSwitching == true)
								Log.w("TrafficRerouteFragment", "reset status variables mapviewCreated & isMapviewSwitching");
							
							mapviewCreated = true;
							isMapviewSwitching = false;
							exitDialog(false);
							return true;
						}

						return false;
					}
				});
		}
	}

	private void setText(int id, String text)
	{
		// the text view may be null
		TextView t = (TextView) findViewById(id);
		if (t != null)
			t.setText(text);
	}

	/**
	 * button_route1 adopts the new route and button_route2 keeps the old one; both are ignored
	 * until the map switch has completed.
	 */
	protected void onButtonClicked(int button_id)
	{
		Log.i("TrafficRerouteFragment", "onButtonClicked mapviewCreated " + mapviewCreated);
		if(mapviewCreated == false)
			return;
		
		if (button_id == R.id.button_route2)
		{
			Statistics.Instance().trackActivity("TrafficReroute Old");
			Log.i("TrafficRerouteFragment", "TrafficReroute Old");
			exitDialog(false);
		} else if (button_id == R.id.button_route1)
		{
			Statistics.Instance().trackActivity("TrafficReroute New");
			Log.i("TrafficRerouteFragment", "TrafficReroute New");
			exitDialog(true);
		}
	}

	@Override
	public void onMapviewCreated()
	{
		
	}

	@Override
	public void onApiInitialized()
	{
		
	}

	@Override
	public void onApiInitError(ApiError err, String description)
	{
		
	}

	@Override
	public void onApiUninitialized(boolean doReinit)
	{
		
	}

	@Override
	public void onApiLicenseError(ApiError error)
	{
		
	}

	@Override
	public void onApiLicenseChanged()
	{
		
	}

	@Override
	public void onApiNativeException(ApiException exc)
	{
		
	}

	@Override
	public void onSwitchingMapview(boolean switchActive)
	{
		isMapviewSwitching = switchActive;
	}

	@Override
	public void onMapTouchEvent(MotionEvent event)
	{		
	}

	@Override
	public void onMapLongPressEvent(float x, float y)
	{		
	}

	@Override
	public void onMapSingleTapEvent(float x, float y)
	{		
	}

	@Override
	public void onDestroyView()
	{
		// With a retained instance the dialog is dismissed when its view is destroyed; clearing
		// the listener stops that from dismissing the retained fragment itself.
		if (getDialog() != null && getRetainInstance())
			getDialog().setOnDismissListener(null);
		
		super.onDestroyView();
	}
}
