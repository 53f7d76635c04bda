/*
 * Drives the traffic companion screen: a grayscale, north-up 2D map that shows the route overview
 * during guidance or centers on the car otherwise, framed by panels for the next maneuver,
 * destination data, the next horizon waypoint, current speed and limit, speed-camera warnings,
 * fuel or park-and-ride offers, and the traffic, mute and bluelight buttons. Callbacks from the
 * navigation API, the POI search managers and the parent fragment store values in fields and
 * mostly pass their drawing to the UI thread through runOnUiThread. A repeating TimeoutHandler
 * re-applies the route overview with an interval of 30000, halved to 15000 near the destination.
 * It is stopped in onPause and before map dialogs, and restarted after map touches. The map
 * background image survives view recreation in a static field, and showing or hiding all panels is
 * animated after a short delay that merges repeated requests.
 */
package de.velravik.maptrip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AnimationHelper;
import de.velravik.gui.FlowBarView;
import de.velravik.gui.IconContextMenu;
import de.velravik.gui.iwImageView;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.MapviewerConfiguration;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontWaypoint;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.FlowData;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Constants;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself with ApiHelper and with both POI search managers in onActivityCreated and
 * unregisters in onDestroy, so each callback below can run only between those two points.
 */
public class CompanionTrafficFragment extends CompanionFragment implements ApiListener, PoiSearcherManagerListener {
	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState; each pair must stay
	 * identical or restored state silently falls back to Bundle defaults.
	 */
	private static final String COMPANION_TRAFFIC_IS_MUTE = "COMPANION_TRAFFIC_IS_MUTE";
	private static final String SHOWING_BLITZER_WARNING = "SHOWING_BLITZER_WARNING";
	private static final String SHOWING_BLITZER_WARNING_LEVEL = "SHOWING_BLITZER_WARNING_LEVEL";
	/**
	 * Base period for updateRouteOverviewHandler; initHandler halves it when the destination is
	 * close.
	 */
	private static final int ROUTEOVERVIEWUPDATE_INTERVAL = 30000;
	/**
	 * True while the warning icons should be drawn and false during the dark phase of a blinking
	 * camera warning; set in onBlitzerWarningVisual and read by updateBlitzerSymbol.
	 */
	private boolean showingBlitzerWarning = true;
	/**
	 * Current camera warning level; -1 means no warning, so updateBlitzerSymbol shows only the
	 * small status icon.
	 */
	private int showingBlitzerWarningLevel = -1;
	/**
	 * Mirrors BlitzerWarner.isEnabled(); when false, every camera view is hidden whatever the
	 * level is.
	 */
	private boolean showingBlitzerWarningBox = false;
	/**
	 * Static so that it outlives the fragment view: onDestroyView stores the map background and
	 * the next onViewCreated puts it back once and clears it.
	 */
	private static Drawable lastMapBackground;
	/**
	 * Periodic route overview timer, created by initHandler and rescheduled by its own timeout;
	 * null after onDestroy or onExitApplication until onMapTouchEvent recreates it.
	 */
	private TimeoutHandler updateRouteOverviewHandler = null;
	/**
	 * Pending show or hide animation; its data holds the requested visibility so
	 * setAllGuiElementsVisible can merge or cancel repeated requests, and it is set to null when
	 * the animation ends.
	 */
	private TimeoutHandler guiElementHandler = null;
	/**
	 * Latest horizon waypoint, taken from HorizontController when the view is created and replaced
	 * by nextHorizontWaypoint.
	 */
	private HorizontWaypoint currentNextHorizonWpt = null;
	private boolean showHorizonView = false;
	/**
	 * Which navigation value the upper data panel shows; reloaded from settings in onResume and
	 * after the settings dialog closes.
	 */
	private NavigationDataType companionTrafficUpperPreference;
	/**
	 * Keeps crossingInfoReceived from blinking more than once per approach; cleared when the
	 * distance to the crossing jumps up by more than 200.
	 */
	private boolean hasBlinked = false;
	/**
	 * Bluelight zone state of the previous setBlaulichtBlinking call, used to reset the panel
	 * colors once when the zone is left.
	 */
	private boolean prevIsBluelightZone = false;
	/**
	 * Distance from the previous crossing update, or -1 before the first one; compared with the
	 * new value to detect a jump.
	 */
	private double prevMetersToCrossing = -1;

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.TRAFFICFRAGMENT;
	}

	/**
	 * Drops the stored map background so the next view starts from the layout's dummy background.
	 */
	public static void reset() {
		Log.d("CompanionTrafficFragment", "reset");
		lastMapBackground = null;
	}

	// LIFECYCLE
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Muted by default; the stored setting overrides this only when the app config has
		// STOREMUTE.
		isFragmentMute = true;
		View myView;
		// Without a ResourceManager no layout id is known, so the fragment returns a null view and
		// onViewCreated skips its setup for the same reason.
		if (ResourceManager.Instance() == null) {
			myView = null;
		} else {
			if (AppConfigManager.Instance().hasConfig(AppConfig.STOREMUTE)) {
				isFragmentMute = AppSettingsManager.Instance().isMuteCompTraffic();
			}
			myView = inflater.inflate(ResourceManager.Instance().getCompanionTrafficLayoutResId(), container, false);
			SwitchableMapView mapView = (SwitchableMapView) myView.findViewById(R.id.map_view);
			// A placeholder background shown until the map has drawn; onViewCreated may replace it
			// with the image saved by the last view.
			mapView.setBackground(R.drawable.companion_traffic_dummy);
		}
		return myView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Sets the inherited screenshot delay to 300 for this screen.
		screenshotDelay = 300;
		// mapConfig must be built before super.onViewCreated runs; on recreation it comes from the
		// saved bundle under the same key that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			// recreation
			mapConfig = new MapviewerConfiguration(savedInstanceState, "CompanionTrafficFragment");
		} else {
			// first creation
			mapConfig = new MapviewerConfiguration(MapPerspective.PERSPECTIVE_2D_NORTHWARD, false, false,
					MapviewerActionOnGps.SHOW_CAR_ICON, true, "grayscale");
		}
		super.onViewCreated(view, savedInstanceState);
		if (ResourceManager.Instance() != null) {
			// Puts back the background saved by onDestroyView and clears the static field so an
			// older image is never applied to a later view.
			if ((getMapView() != null) && (lastMapBackground != null)) {
				getMapView().setMapBackgroundImage(lastMapBackground);
				lastMapBackground = null;
			}
			// The horizon panel is drawn only with this feature; drawHorizonPanel checks the flag
			// on every call.
			showHorizonView = FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC_HORIZON_VIEW);
			currentNextHorizonWpt = HorizontController.Instance().getNextWaypoint();
			setButtonClickListener(R.id.traffic_direction_view_image, clickSwitchToNavigation);
			setButtonClickListener(R.id.traffic_direction_view, clickSwitchToNavigation);
			setButtonClickListener(R.id.speed_box, clickOpenBlitzer);
			setButtonClickListener(R.id.btn_traffic, clickOpenTraffic);
			setButtonClickListener(R.id.mute_button_traffic, clickDoMute);
			setButtonClickListener(R.id.traffic_button_touch, clickOpenTraffic);
			setButtonClickListener(R.id.menu_button_touch, clickOpenMenu);
			// The bluelight button is shown only with the BLAULICHT feature and otherwise removed
			// from layout with GONE.
			iwImageView blaulichtbutton = (iwImageView) findViewById(R.id.blaulicht_button);
			if (blaulichtbutton != null) {
				if (FeatureManager.Instance().hasFeature(Feature.BLAULICHT)) {
					setButtonClickListener(R.id.blaulicht_button, clickBlaulichtRoute);
					blaulichtbutton.setVisibility(View.VISIBLE);
				} else {
					blaulichtbutton.setVisibility(View.GONE);
				}
			}
			// A long press on either traffic button opens the traffic POI list; returning true
			// consumes the press so the normal click listener does not fire as well.
			View v = findViewById(R.id.traffic_button_touch);
			if (v != null) {
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						startActivity(new Intent(getActivity(), TrafficPoiActivity.class));
						return true;
					}
				});
			}
			v = findViewById(R.id.btn_traffic);
			if (v != null) {
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						startActivity(new Intent(getActivity(), TrafficPoiActivity.class));
						return true;
					}
				});
			}
			// The info button opens the settings screen at its info page via the pref_info extra.
			if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
				v = findViewById(R.id.info_button_touch);
				if (v != null) {
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), SettingsActivity.class);
							intent.putExtra("pref_info", true);
							startActivity(intent);
						}
					});
					// With developer options enabled, a long press on the info button opens the
					// settings start screen instead.
					if (AppSettingsManager.Instance().isDevOptionsEnabled()) {
						v.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								Intent intent = new Intent(getActivity(), SettingsStartActivity.class);
								startActivity(intent);
								return true;
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Saves the current map background before the view is torn down; onViewCreated of the next
		// view restores it.
		if (getMapView() != null) {
			lastMapBackground = getMapView().getMapBackgroundImage();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		Log.d("CompanionTrafficFragment", "onCreate " + savedInstance);
		// If the settings singleton is gone the fragment only logs and skips all setup, so no
		// handler or listener is registered.
		if (AppSettingsManager.Instance() == null) {
			Log.e("ERROR", "restart Activity");
		} else {

			// Views get their click handlers first, then the overview timer starts, then the
			// fragment subscribes; callbacks that arrive later can rely on the timer existing.
			initViewsAndClickables();
			initHandler();
			if (ApiHelper.Instance() != null) {
				// Subscribes to API events; onDestroy removes this listener and the two POI
				// listeners again.
				ApiHelper.Instance().addListener(this);
			}
			FuelStationSearchManager.Instance().addListener(this);
			PreparkSearchManager.Instance().addListener(this);
		}
	}

	@Override
	public void apiLiveServicesReady(ApiError error) {
		// The image change runs on the UI thread and only when the traffic live service is
		// reported available; the parent handler is called in every case.
		if (isFragmentActive()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					iwImageView traffic_button = (iwImageView) findViewById(R.id.btn_traffic);
					if ((traffic_button != null) && LiveServiceHelpers.isTrafficLiveServiceAvailable()) {
						traffic_button.setImageResource(R.drawable.button_tmc, R.drawable.button_tmc_alt);
					}
				}
			});
		}
		super.apiLiveServicesReady(error);
	}

	@Override
	public void onNewPoiSource(PoiSource affectedPoiSource) {
		super.onNewPoiSource(affectedPoiSource);
		// A traffic POI source that becomes available late gets its flow shown now, and the
		// categories of any new source are hidden so this map stays free of POI icons.
		if (isFragmentActive() && !isDialogWithMapActive()) {
			if (PoiSourceHelper.isContentType(affectedPoiSource, PoiSourceContentType.TRAFFIC)) {
				Log.i("CompanionTrafficFragment", "onNewPoiSource: late enable traffic flow because delayed init");
				PoiSourceHelper.setVisible(PoiSourceContentType.TRAFFIC, true);
			}
			PoiSourceHelper.setVisibilityOfPoiCategories(affectedPoiSource, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("CompanionTrafficFragment", "onDestroy");
		if (ApiHelper.Instance() != null) {
			ApiHelper.Instance().removeListener(this);
		}
		// Both timers are reset and dropped so no pending timeout touches the destroyed fragment.
		if (updateRouteOverviewHandler != null) {
			updateRouteOverviewHandler.reset();
			updateRouteOverviewHandler = null;
		}
		if (guiElementHandler != null) {
			guiElementHandler.reset();
			guiElementHandler = null;
		}
		FuelStationSearchManager.Instance().removeListener(this);
		PreparkSearchManager.Instance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("CompanionTrafficFragment", "onResume");
		// Reloads the upper panel choice, refreshes the camera box, and calls onNewPois with a
		// null category so both the fuel and the park-and-ride panels are redrawn.
		companionTrafficUpperPreference = NavigationDataType
				.getByInt(AppSettingsManager.Instance().getCompanionTrafficUpperPreference());
		updateBlitzerBoxVisibility();
		onNewPois(NavigationController.Instance().isRouteGuidanceActive(), null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("CompanionTrafficFragment", "onPause");
		// stop periodic update
		if (updateRouteOverviewHandler != null) {
			// Only stops the timer; it stays allocated and doMapConfig or a map touch starts it
			// again.
			updateRouteOverviewHandler.stop();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the camera warning state and the mute flag together with the map configuration
		// under the fragment's key.
		outState.putBoolean(SHOWING_BLITZER_WARNING, showingBlitzerWarning);
		outState.putInt(SHOWING_BLITZER_WARNING_LEVEL, showingBlitzerWarningLevel);
		outState.putBoolean(COMPANION_TRAFFIC_IS_MUTE, isFragmentMute);
		setUserVisibleHint(true);
		if (mapConfig != null)
			mapConfig.saveInstanceState(outState, "CompanionTrafficFragment");
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// Fields are restored before the parent's restore runs; missing keys read back as false
		// and 0.
		showingBlitzerWarning = inState.getBoolean(SHOWING_BLITZER_WARNING);
		showingBlitzerWarningLevel = inState.getInt(SHOWING_BLITZER_WARNING_LEVEL);
		isFragmentMute = inState.getBoolean(COMPANION_TRAFFIC_IS_MUTE);
		Log.d("COMPANION", "restoreTraffic");
		super.onRestoreInstanceState(inState);
	}

	// BUTTONS, CLICKHANDLER
	@Override
	public void onNewIntent(Intent intent) {
		// The intent's extras are read but nothing on this screen reacts to the intent.
		Log.d("CompanionTrafficFragment", "onNewIntent");
		@SuppressWarnings("unused")
		Bundle extras = intent.getExtras();
	}

	/**
	 * Creates the repeating overview timer; each timeout queues showCurrentRouteOverview on the
	 * API queue while the fragment is active and no map dialog is open, then schedules itself
	 * again.
	 */
	private void initHandler() {
		updateRouteOverviewHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				if (isFragmentActive() && !isDialogWithMapActive()) {
					ApiHelper.queueApiCall(new Runnable() {
						@Override
						public void run() {
							showCurrentRouteOverview();
						}
					});
				}
				// Example: a distance of 25000 keeps 30000 for the next run, a distance of 8000
				// gives 15000. The timer is rescheduled even when the overview was skipped, so
				// updates resume once the dialog closes.
				int interval = ROUTEOVERVIEWUPDATE_INTERVAL;
				if (NavigationData.getDistanceToDestination() < 10000) {
					interval /= 2;
				}
				updateRouteOverviewHandler.start(interval);
			}
		});
		// First run after the full base interval; doMapConfig restarts it from the same value.
		updateRouteOverviewHandler.start(ROUTEOVERVIEWUPDATE_INTERVAL);
	}

	@Override
	public void onExitApplication() {
		// Stops the overview timer and forgets the saved background so nothing carries over into
		// the next run of the app.
		if (updateRouteOverviewHandler != null) {
			updateRouteOverviewHandler.reset();
			updateRouteOverviewHandler = null;
		}
		lastMapBackground = null;
	}

	/**
	 * Wires the panels that need plain click listeners and decides which optional buttons are
	 * visible at all; animations in setAllGuiElementsVisible later work only with views made
	 * visible here.
	 */
	private void initViewsAndClickables() {
		updateMuteButtonState();
		View fuelstation_layout = findViewById(R.id.fuelstation_layout);
		if (fuelstation_layout != null) {
			fuelstation_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFuelstationButtonClicked();
				}
			});
		}
		View prepark_layout = findViewById(R.id.prepark_layout);
		if (prepark_layout != null) {
			prepark_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPreparkButtonClicked();
				}
			});
		}
		View overview_button = findViewById(R.id.btn_overview);
		if (overview_button != null) {
			overview_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRouteOverviewLengthDialog();
				}
			});
		}
		// The horizon image, text and panel all open the same horizon view.
		setButtonClickListener(R.id.horizon_view_image, clickOpenHorizon);
		setButtonClickListener(R.id.horizon_text_layout, clickOpenHorizon);
		setButtonClickListener(R.id.traffic_horizon_view, clickOpenHorizon);
		// Without traffic events the traffic button and its touch area leave the layout entirely.
		if (!FeatureManager.Instance().hasFeature(Feature.TRAFFIC_EVENTS)) {
			setVisibilityById(R.id.traffic_button_layout, View.GONE);
			setVisibilityById(R.id.traffic_button_touch, View.GONE);
		}
		// show the info button in place of the traffic button
		if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
			// The info button takes the place of the traffic button, so both traffic views are
			// removed even if the feature is present.
			setVisibilityById(R.id.traffic_button_layout, View.GONE);
			setVisibilityById(R.id.traffic_button_touch, View.GONE);
			setVisibilityById(R.id.info_button_layout, View.VISIBLE);
			setVisibilityById(R.id.info_button_touch, View.VISIBLE);
		} else {
			setVisibilityById(R.id.info_button_layout, View.GONE);
			setVisibilityById(R.id.info_button_touch, View.GONE);
		}
		if (ResourceManager.Instance().showMenuButtonCompTrafficLandscape()) {
			setVisibilityById(R.id.menu_data_view, View.VISIBLE);
		}
		// Without touch input the mute and overview buttons stay INVISIBLE, keeping their space in
		// the layout.
		if (!AppSettingsManager.Instance().isTouchAvailable()) {
			setVisibilityById(R.id.mute_layout, View.INVISIBLE);
			setVisibilityById(R.id.overview_layout, View.INVISIBLE);
		}

		final View navDataView = findViewById(R.id.navigation_data_view);
		if (navDataView != null) {
			navDataView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the upper data panel opens its settings dialog; closing it reaches
					// onDismissDialogFragment, which reloads the choice and redraws the panel.
					CompanionTrafficUpperSettingFragment dialog = new CompanionTrafficUpperSettingFragment(navDataView);
					dialog.show(getActivity().getSupportFragmentManager(), "navdatadialog");
				}
			});
		}
	}

	@Override
	public void setAllGuiElementsVisible(final boolean visible) {
		Log.i("CompanionTraffic", "setAllGuiElementsVisible " + visible);
		super.setAllGuiElementsVisible(visible);
		final int visibility = visible ? View.VISIBLE : View.GONE;
		final boolean trafficbuttonvisible = FeatureManager.Instance().hasFeature(Feature.TRAFFIC_EVENTS);
		// Before hiding, the map switches to its screenshot mode unless the developer fullscreen
		// map setting is on; onAnimationEnd turns it off again only after a show.
		if (!visible && isFragmentActive() && !isDialogWithMapActive()
				&& !AppSettingsManager.Instance().isDevFullscreenMap()) {
			SwitchableMapView mapView = getMapView();
			if (mapView != null) {
				mapView.showScreenshot(true);
			}
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isFragmentActive()) {
			// Merges requests while a delayed animation is pending: the same direction again
			// returns without change, the opposite direction cancels the pending one and schedules
			// a new one.
			if ((guiElementHandler != null) && guiElementHandler.isWaiting()) {
				Boolean lastSettingDoShow = (Boolean) guiElementHandler.getData();
				Log.i("CompanionTraffic", "setAllGuiElementsVisible  guiElementHandler isWaiting lastSettingDoShow "
						+ lastSettingDoShow);
				if ((lastSettingDoShow != null) && (lastSettingDoShow != visible)) {
					Log.i("CompanionTraffic", "setAllGuiElementsVisible  guiElementHandler.reset");
					guiElementHandler.reset();
				} else {
					return;
				}
			}
			guiElementHandler = new TimeoutHandler(new TimeoutHandlerListener() {
				@Override
				public void timeout() {
					// Does nothing when the header already has the requested visibility, so a
					// repeated request causes no second animation.
					if (visible != isHeaderVisible()) {
						Orientation orientation = SystemManager.Instance().getOrientation();
						final boolean isLandscape = (orientation == Orientation.LANDSCAPE_RIGHT)
								|| (orientation == Orientation.LANDSCAPE_LEFT);
						ArrayList<Animator> animList = new ArrayList<Animator>();
						// The container's layout weight from resources is the target when showing
						// and the start value when hiding; the weight animator moves between it
						// and 0.
						final int weight = getResources().getInteger(R.integer.traffic_weight_navi_container);
						final ViewGroup container = (ViewGroup) findViewById(R.id.CompTrafficContainer);
						if (visible) {
							animList.add(AnimationHelper.weightAnimator(findViewById(R.id.CompTrafficContainer), 0,
									weight));
							// Landscape slides the speed box in from the left, portrait from the
							// bottom; side buttons and header follow the same touch, info and
							// traffic rules as initViewsAndClickables.
							if (isLandscape) {
								animList.add(AnimationHelper
										.leftIn(findViewById(R.id.speed_box_container)));
								if (AppSettingsManager.Instance().isTouchAvailable()) {
									animList.add(AnimationHelper
											.bottomIn(findViewById(R.id.overview_layout)));
									animList.add(AnimationHelper
											.rightIn(findViewById(R.id.mute_layout)));
								}
								if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
									animList.add(AnimationHelper
											.rightIn(findViewById(R.id.info_button_layout)));
								} else if (trafficbuttonvisible) {
									animList.add(AnimationHelper
											.rightIn(findViewById(R.id.traffic_button_layout)));
								}
								animList.add(AnimationHelper.topIn(findViewById(R.id.header_layout)));
								if (container != null) {
									// In landscape each visible child of the container is made
									// INVISIBLE and slides in from the left after a delay of 600,
									// becoming visible again only when its animation starts, so
									// children appear after the container has widened.
									for (int i = 0; i < container.getChildCount(); i++) {
										final View v = container.getChildAt(i);
										if (v.getVisibility() == View.VISIBLE) {
											Animator anim = AnimationHelper.leftIn(v);
											anim.setStartDelay(600);
											anim.setDuration(300);
											v.setVisibility(View.INVISIBLE);
											anim.addListener(new Animator.AnimatorListener() {
												@Override
												public void onAnimationStart(Animator animation) {
													v.setVisibility(View.VISIBLE);
												}

												@Override
												public void onAnimationRepeat(Animator animation) {
												}

												@Override
												public void onAnimationEnd(Animator animation) {
												}

												@Override
												public void onAnimationCancel(Animator animation) {
												}
											});
											animList.add(anim);
										}
									}
								}
							} else {
								animList.add(AnimationHelper
										.bottomIn(findViewById(R.id.speed_box_container)));
								if (AppSettingsManager.Instance().isTouchAvailable()) {
									animList.add(AnimationHelper
											.leftIn(findViewById(R.id.overview_layout)));
									animList.add(AnimationHelper
											.rightIn(findViewById(R.id.mute_layout)));
								}
								if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
									animList.add(AnimationHelper
											.rightIn(findViewById(R.id.info_button_layout)));
								} else if (trafficbuttonvisible) {
									animList.add(AnimationHelper
											.rightIn(findViewById(R.id.traffic_button_layout)));
								}
								animList.add(AnimationHelper.topIn(findViewById(R.id.header_layout)));
								if (container != null) {
									for (int i = 0; i < container.getChildCount(); i++) {
										final View v = container.getChildAt(i);
										if (v.getVisibility() == View.VISIBLE) {
											animList.add(AnimationHelper.bottomIn(v));
										}
									}
								}
							}
						} else {
							// Hiding slides the visible container children out first, then
							// collapses the container weight to 0 and moves the side panels and
							// header off screen.
							if (isLandscape) {
								if (container != null) {
									for (int i = 0; i < container.getChildCount(); i++) {
										final View v = container.getChildAt(i);
										if (v.getVisibility() == View.VISIBLE) {
											animList.add(AnimationHelper.leftOut(v));
										}
									}
								}
								animList.add(AnimationHelper.weightAnimator(findViewById(R.id.CompTrafficContainer),
										weight, 0, 300));
								animList.add(AnimationHelper.leftOut(findViewById(R.id.speed_box_container)));
								animList.add(AnimationHelper.bottomOut(findViewById(R.id.overview_layout)));
								animList.add(AnimationHelper.rightOut(findViewById(R.id.mute_layout)));
								if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
									animList.add(AnimationHelper
											.rightOut(findViewById(R.id.info_button_layout)));
								} else if (trafficbuttonvisible) {
									animList.add(AnimationHelper
											.rightOut(findViewById(R.id.traffic_button_layout)));
								}
								animList.add(AnimationHelper.topOut(findViewById(R.id.header_layout)));
							} else {
								if (container != null) {
									for (int i = 0; i < container.getChildCount(); i++) {
										final View v = container.getChildAt(i);
										if (v.getVisibility() == View.VISIBLE) {
											animList.add(AnimationHelper.bottomOut(v).setDuration(200));
										}
									}
								}
								animList.add(AnimationHelper.weightAnimator(findViewById(R.id.CompTrafficContainer),
										weight, 0, 300));
								animList.add(AnimationHelper
										.bottomOut(findViewById(R.id.speed_box_container)));
								animList.add(AnimationHelper.leftOut(findViewById(R.id.overview_layout)));
								animList.add(AnimationHelper.rightOut(findViewById(R.id.mute_layout)));
								if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
									animList.add(AnimationHelper
											.rightOut(findViewById(R.id.info_button_layout)));
								} else if (trafficbuttonvisible) {
									animList.add(AnimationHelper
											.rightOut(findViewById(R.id.traffic_button_layout)));
								}
								animList.add(AnimationHelper.topOut(findViewById(R.id.header_layout)));
							}
						}
						// Removes every null entry from the list before it is handed to
						// playTogether.
						animList.removeAll(Collections.singleton(null));

						AnimatorSet set = new AnimatorSet();
						set.playTogether(animList);
						set.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
								Log.i("CompanionTraffic", "setAllGuiElementsVisible startAnimation");
								// When showing, views are made visible at the start so their
								// slide-in is seen; when hiding, onAnimationEnd sets GONE only
								// after they have left the screen.
								if (visible) {
									// showing
									setVisibilityById(R.id.CompTrafficContainer, visibility);
									setVisibilityById(R.id.speed_box_container, visibility);
									if (AppSettingsManager.Instance().isTouchAvailable()) {
										setVisibilityById(R.id.mute_layout, visibility);
										setVisibilityById(R.id.overview_layout, visibility);
									}
									// The traffic button becomes visible only with the traffic
									// events feature; without it the button is set GONE even when
									// showing.
									if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
										setVisibilityById(R.id.info_button_layout, visibility);
									} else {
										setVisibilityById(R.id.traffic_button_layout,
												trafficbuttonvisible ? visibility : View.GONE);
									}
									setVisibilityById(R.id.header_layout, visibility);
								}
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								if (visible) {
									// showing
									SwitchableMapView mapView = getMapView();
									if (mapView != null) {
										mapView.showScreenshot(false);
									}
								}
								if (!visible) {
									// hiding
									setVisibilityById(R.id.CompTrafficContainer, visibility);
									setVisibilityById(R.id.speed_box_container, visibility);
									if (AppSettingsManager.Instance().isTouchAvailable()) {
										setVisibilityById(R.id.mute_layout, visibility);
										setVisibilityById(R.id.overview_layout, visibility);
									}
									if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
										setVisibilityById(R.id.info_button_layout, visibility);
									} else {
										setVisibilityById(R.id.traffic_button_layout,
												trafficbuttonvisible ? visibility : View.GONE);
									}
									setVisibilityById(R.id.header_layout, visibility);
								}
								// After showing, translations of the container children are reset
								// so they sit in place after the animation has moved them.
								final ViewGroup container = (ViewGroup) findViewById(R.id.CompTrafficContainer);
								if (visible && (container != null)) {
									for (int i = 0; i < container.getChildCount(); i++) {
										final View v = container.getChildAt(i);
										AnimationHelper.resetTranslation(v);
									}
								}
								// Clears the pending handler so the next call to
								// setAllGuiElementsVisible schedules fresh instead of being
								// merged.
								guiElementHandler = null;
							}

							// A cancelled animation is finished like a completed one, so final
							// visibilities and the screenshot state are still applied.
							@Override
							public void onAnimationCancel(Animator animation) {
								onAnimationEnd(animation);
							}
						});
						set.setDuration(1000);
						set.start();
					}
				}
			});
			// Stores the requested direction so the pending check at the top can compare a later
			// request with it.
			guiElementHandler.setData(visible);
			guiElementHandler.start(visible ? 100 : 200);
		} else {
			// Without animation every visibility is set at once; when showing, translations and
			// the container weight are also reset in case an earlier animation stopped part way.
			final ViewGroup container = (ViewGroup) findViewById(R.id.CompTrafficContainer);
			setVisibilityById(R.id.CompTrafficContainer, visibility);
			setVisibilityById(R.id.speed_box_container, visibility);
			if (AppSettingsManager.Instance().isTouchAvailable()) {
				setVisibilityById(R.id.mute_layout, visibility);
				setVisibilityById(R.id.overview_layout, visibility);
			}
			if (ResourceManager.Instance() != null) {
				if (ResourceManager.Instance().hasInfoButtonCompTraffic()) {
					setVisibilityById(R.id.info_button_layout, visibility);
				} else {
					setVisibilityById(R.id.traffic_button_layout,
							trafficbuttonvisible ? visibility : View.GONE);
				}
			}
			setVisibilityById(R.id.header_layout, visibility);
			if (visible && (container != null)) {
				for (int i = 0; i < container.getChildCount(); i++) {
					final View v = container.getChildAt(i);
					AnimationHelper.resetTranslation(v);
				}
			}
			if (visible) {
				// A failure while reading or applying the weight is ignored and the remaining
				// translation resets still run.
				try {
					final int weight = getResources().getInteger(R.integer.traffic_weight_navi_container);
					AnimationHelper.resetWeight(container, weight);
				} catch (Exception e) {
				}
				AnimationHelper.resetTranslation(findViewById(R.id.header_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.speed_box_container));
				AnimationHelper.resetTranslation(findViewById(R.id.mute_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.overview_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.info_button_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.traffic_button_layout));
			}
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Handles hardware keys only while the fragment is active and key events are enabled in
		// settings; unhandled keys return false so other handlers can take them.
		if (isFragmentActive()) {
			Log.i("CompanionTrafficFragment", "dispatchKeyEvent code " + e.getKeyCode() + " event " + e.getAction());
			int keyCode = e.getKeyCode();
			if (AppSettingsManager.Instance().useKeyEvents()) {
				// Settings and menu keys act on key release, turn keys on key press.
				if ((keyCode == KeyHandling.keycode_settings) && (e.getAction() == KeyEvent.ACTION_UP)) {
					startActivity(new Intent(getActivity(), SettingsStartActivity.class));
					return true;
				}
				if ((keyCode == KeyHandling.keycode_menu) && (e.getAction() == KeyEvent.ACTION_UP)) {
					startActivity(new Intent(getActivity(), MenuActivity.class));
					return true;
				}
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyHandling.keycode_turn_left) {
						// The left turn key calls changeRouteOverviewMaxLength with longer true,
						// the right key with false.
						changeRouteOverviewMaxLength(true);
						return true;
					} else if (keyCode == KeyHandling.keycode_turn_right) {
						changeRouteOverviewMaxLength(false);
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void onApiInitialized() {
		// After the API is up the camera box is refreshed and, with the traffic events feature,
		// the traffic button is shown again on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFragmentActive()) {
					updateBlitzerBoxVisibility();
					if (FeatureManager.Instance().hasFeature(Feature.TRAFFIC_EVENTS)) {
						setVisibilityById(R.id.traffic_button_layout, View.VISIBLE);
						setVisibilityById(R.id.traffic_button_touch, View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * Left empty, so these API events change nothing on this screen.
	 */
	@Override
	public void onApiInitError(ApiError err, String description) {
	}

	@Override
	public void onApiUninitialized(boolean doReinit) {
	}

	@Override
	public void onApiLicenseError(ApiError error) {
	}

	@Override
	public void onApiLicenseChanged() {
	}

	@Override
	public void onMapviewCreated() {
		super.onMapviewCreated();
		// After the map view exists, BlitzerWarner shows its POI categories on it.
		BlitzerWarner.Instance().showPoiCategories();
	}

	@Override
	protected void doMapConfig() {
		// Applies the overview only once the API is initialized, hides all POIs for this map, and
		// then restarts the overview timer on the UI thread.
		if (ApiHelper.isInitialized()) {
			showCurrentRouteOverview();
			MapviewerHelper.hideAllPoisTemporary(true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (updateRouteOverviewHandler != null) {
						updateRouteOverviewHandler.start(ROUTEOVERVIEWUPDATE_INTERVAL);
					}
				}
			});
		}
	}

	@Override
	public void onSwitchingMapview(boolean switchActive) {
		super.onSwitchingMapview(switchActive);
	}

	@Override
	public void onApiNativeException(ApiException exc) {
	}

	@Override
	public void onMapTouchEvent(MotionEvent event) {
		// Map touches are handled only while GUI updates are allowed; a missing timer is rebuilt
		// here, for example after onDestroy or onExitApplication dropped it.
		if (isGuiUpdateAllowed()) {
			int action = event.getAction();
			// reinit
			if (updateRouteOverviewHandler == null) {
				initHandler();
			}
			// start timer after move is finished
			if (action == MotionEvent.ACTION_UP) {
				// Restarting on finger up means the overview is re-applied a full interval after
				// the user stops moving the map, not while dragging.
				if (updateRouteOverviewHandler != null) {
					updateRouteOverviewHandler.start(ROUTEOVERVIEWUPDATE_INTERVAL);
				}
			}
		}
	}

	@Override
	public void onMapLongPressEvent(float x, float y) {
	}

	@Override
	public void onMapSingleTapEvent(float x, float y) {
	}

	// Callbacks

	@Override
	public void apiGPSFix(boolean gpsFixAvailable) {
		// Shows the waiting for GPS text only during real guidance without a fix; otherwise it
		// clears the text, but only if that exact text is showing, so route progress text is left
		// alone.
		TextView progressView = (TextView) findViewById(R.id.progress_view);
		if (progressView != null) {
			if (!gpsFixAvailable && RouteGuidanceManager.Instance().isRouteGuidanceActive()
					&& !RouteGuidanceManager.Instance().isSimulation()) {
				progressView.setText(R.string.map_waiting_gps);
			} else if (progressView.getText().equals(getString(R.string.map_waiting_gps))) {
				progressView.setText("");
			}
		}
	}

	@Override
	public void nextHorizontWaypoint(final HorizontWaypoint wpt) {
		// Stores the waypoint first so drawHorizonPanel on the UI thread reads the new one.
		currentNextHorizonWpt = wpt;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				drawHorizonPanel();
			}
		});
	}

	@Override
	public void apiNavigationDestinationInfoReceived(double secondsToDestination, double metersToDestination,
			double energyToDestination) {
		// A new destination distance changes the horizon distance, so the horizon panel is
		// redrawn.
		if (isGuiUpdateAllowed()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					drawHorizonPanel();
				}
			});
		}
	}

	// Button actions
	protected void onFuelstationButtonClicked() {
		// Opens the fuel camera screen; during guidance with a cheapest station found and the
		// route fuel feature, that station is passed as the waypoint extra.
		Intent intent = new Intent(getActivity(), CameraFuelActivity.class);
		// in route guidance pass the cheapest fuel station found on the route
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() &&
				(FuelStationSearchManager.Instance().getCheapestFuelstation() != null) &&
				FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_ROUTE)) {
			intent.putExtra("waypoint", FuelStationSearchManager.Instance().getCheapestFuelstation());
		}
		startActivity(intent);
	}

	protected void onPreparkButtonClicked() {
		// Opens the park-and-ride screen; during guidance with a nearest parking found and the
		// feature enabled, it is passed as the waypoint extra.
		Intent intent = new Intent(getActivity(), CameraPreparkActivity.class);
		// in route guidance pass the nearest parking found
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() &&
				(PreparkSearchManager.Instance().getNearestWaypoint() != null) &&
				FeatureManager.Instance().hasFeature(Feature.PREPARK)) {
			intent.putExtra("waypoint", PreparkSearchManager.Instance().getNearestWaypoint());
		}
		startActivity(intent);
	}

	// shows the route overview during guidance, otherwise centers the map on the car
	private void showCurrentRouteOverview() {
		// Called from the API queue, so the button visibility changes are posted to the UI thread
		// while the map calls run directly.
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibilityById(R.id.btn_overview, View.VISIBLE);
				}
			});
			Navigation nav = NavigationController.Instance().getNavigation();
			if (nav != null) {
				// During guidance the map shows the car without centering, and MapviewerHelper
				// fits the route overview to the maximum length chosen in settings.
				mapConfig.setDefaultMapviewerActionOnGps(MapviewerActionOnGps.SHOW_CAR_ICON);
				mapConfig.applyCompleteConfig();
				MapviewerHelper.showRouteOverview(nav, AppSettingsManager.Instance().getRouteOverviewMaxLength());
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setVisibilityById(R.id.btn_overview, View.GONE);
				}
			});
			// Without guidance the overview button is hidden and both GpsHelper and the stored
			// config center the map on the car at the viewing distance from resources.
			GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
			mapConfig.setDefaultMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
			mapConfig.applyCompleteConfig();
			Mapviewer.setViewingDistance(getResources().getInteger(R.integer.comp_traffic_viewing_distance));
		}
	}

	private void drawDestinationPanel() {
		// Fills the upper data panel with the chosen navigation value only during guidance;
		// outside guidance the panel keeps what cleanupAfterNavigation set.
		BuildConfig.checkUIThread();
		if (isGuiUpdateAllowed() && RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
			updateNavigationDataLayout(companionTrafficUpperPreference,
					(TextView) findViewById(R.id.navigation_data_traffic_text),
					(TextView) findViewById(R.id.navigation_data_traffic_descr),
					(iwImageView) findViewById(R.id.navigation_data_traffic_image), null);
			if (findViewById(R.id.navigation_data_view) != null)
				findViewById(R.id.navigation_data_view).setVisibility(View.VISIBLE);
		}
	}

	private void drawHorizonPanel() {
		BuildConfig.checkUIThread();
		// The horizon panel needs the feature, a waypoint, no active guidance and a known
		// distanceToDestination, which uses -1 for unknown.
		if (showHorizonView && isGuiUpdateAllowed()) {
			if ((currentNextHorizonWpt != null)
					&& !RouteGuidanceManager.Instance().isRouteGuidanceActive()
					&& (distanceToDestination != -1)) {
				setVisibilityById(R.id.traffic_horizon_view, View.VISIBLE);
				setVisibilityById(R.id.horizon_text_traffic, View.VISIBLE);
				setVisibilityById(R.id.horizon_text_unit_traffic, View.VISIBLE);
				// Distance ahead is the current distance minus the waypoint's remaining distance,
				// for example 5000 minus 3200 gives 1800; a negative result blanks both texts
				// while the panel stays visible.
				double distanceNextHorizonWaypoint = distanceToDestination - currentNextHorizonWpt.distanceToDestination;
				if (distanceNextHorizonWaypoint >= 0) {
					setTextById(R.id.horizon_text_traffic, Util.formatLengthWithoutUnit(distanceNextHorizonWaypoint));
					setTextById(R.id.horizon_text_unit_traffic, Util.getLengthUnit(distanceNextHorizonWaypoint));
				} else {
					setTextById(R.id.horizon_text_traffic, "");
					setTextById(R.id.horizon_text_unit_traffic, "");
				}
				// An icon id of -1 hides the image while the distance text stays.
				int resId = HorizontHelper.getHorizontIcon(currentNextHorizonWpt);
				if ((findViewById(R.id.horizon_view_image) != null) && (resId != -1)) {
					((ImageView) findViewById(R.id.horizon_view_image)).setImageResource(resId);
					findViewById(R.id.horizon_view_image).setVisibility(View.VISIBLE);
				} else {
					setVisibilityById(R.id.horizon_view_image, View.GONE);
				}
			} else {
				setVisibilityById(R.id.traffic_horizon_view, View.GONE);
				setVisibilityById(R.id.horizon_text_traffic, View.GONE);
				setVisibilityById(R.id.horizon_text_unit_traffic, View.GONE);
				setVisibilityById(R.id.horizon_view_image, View.GONE);
			}
		}
	}

	/**
	 * The maneuver panel is hidden without guidance or when distanceNextPictogram is negative;
	 * otherwise it shows the pictogram and its distance.
	 */
	private void drawDirectionPanel() {
		BuildConfig.checkUIThread();
		if (isGuiUpdateAllowed()) {
			View directionView = findViewById(R.id.traffic_direction_view);
			if (!RouteGuidanceManager.Instance().isRouteGuidanceActive() || (distanceNextPictogram < 0)) {
				if (directionView != null) {
					directionView.setVisibility(View.GONE);
				}
			} else {
				if (directionView != null) {
					directionView.setVisibility(View.VISIBLE);
				}
				// Both the normal and the alternative pictogram are looked up; the alternative is
				// passed only when its id is positive, and nothing is changed when the main id is
				// not positive.
				final int resId = ResourceManager.Instance().getPictogramResource(nextPictogram, false);
				final int altResId = ResourceManager.Instance().getPictogramResource(nextPictogram, true);
				if (resId > 0) {
					iwImageView directionImageView = (iwImageView) findViewById(R.id.traffic_direction_view_image);
					if (directionImageView != null) {
						if (altResId > 0) {
							directionImageView.setImageResource(resId, altResId);
						} else {
							directionImageView.setImageResource(resId);
						}
						findViewById(R.id.traffic_direction_view_image).setVisibility(View.VISIBLE);
					}
				}
				// Set direction distances if available
				if (distanceNextPictogram >= 0) {
					if (findViewById(R.id.direction_text_traffic) != null) {
						((TextView) findViewById(R.id.direction_text_traffic))
								.setText(Util.formatLengthWithoutUnit(distanceNextPictogram));
					}
					if (findViewById(R.id.direction_text_unit_traffic) != null) {
						((TextView) findViewById(R.id.direction_text_unit_traffic))
								.setText(Util.getLengthUnit(distanceNextPictogram));
					}
				} else {
					if (findViewById(R.id.direction_text_traffic) != null) {
						((TextView) findViewById(R.id.direction_text_traffic)).setText("");
					}
					if (findViewById(R.id.direction_text_unit_traffic) != null) {
						((TextView) findViewById(R.id.direction_text_unit_traffic)).setText("");
					}
				}
			}
		}
	}

	// BLITZER
	private void updateBlitzerBoxVisibility() {
		// Takes the enabled state from BlitzerWarner and redraws with the stored level and blink
		// phase.
		showingBlitzerWarningBox = BlitzerWarner.isEnabled();
		updateBlitzerSymbol();
	}

	private void updateBlitzerSymbol() {
		// Chooses one of four states: box disabled, no warning level, dark blink phase, or active
		// warning with the level image.
		BuildConfig.checkUIThread();
		ImageView ivg = (ImageView) findViewById(R.id.trafficam_view_grand);
		ImageView ivp = (ImageView) findViewById(R.id.trafficam_view_petit);
		ImageView ivrfs = (ImageView) findViewById(R.id.trafficam_radar_fixed_symbol);
		RelativeLayout rlg = (RelativeLayout) findViewById(R.id.trafficam_box_grand);
		RelativeLayout rlp = (RelativeLayout) findViewById(R.id.trafficam_box_petit);
		if (!showingBlitzerWarningBox) {
			if (rlg != null)
				rlg.setVisibility(View.INVISIBLE);
			if (rlp != null)
				rlp.setVisibility(View.INVISIBLE);
			if (ivg != null)
				ivg.setVisibility(View.GONE);
			if (ivp != null)
				ivp.setVisibility(View.INVISIBLE);
			if (ivrfs != null)
				ivrfs.setVisibility(View.GONE);
		} else if (showingBlitzerWarningLevel < 0) {
			// no warning level, show only the small symbol
			if (rlg != null)
				rlg.setVisibility(View.GONE);
			if (ivg != null)
				ivg.setVisibility(View.GONE);
			if (rlp != null)
				rlp.setVisibility(View.VISIBLE);
			if (ivp != null) {
				// With no warning the small icon tells whether camera data is usable: the
				// fixed-camera icon needs both loaded camera categories and up to date mobile
				// camera data, otherwise the no-camera icon is shown.
				if (BlitzerWarner.Instance().hasBlitzerPoiCategories()
						&& BlitzerWarner.Instance().isMobileBlitzerUp2Date()) {
					ivp.setImageResource(R.drawable.ic_tra_radar_fixed_gn);
				} else {
					ivp.setImageResource(R.drawable.ic_tra_no_radar);
				}
				ivp.setVisibility(View.VISIBLE);
			}
			if (ivrfs != null) {
				ivrfs.setVisibility(View.GONE);
			}
		} else if (!showingBlitzerWarning) {
			// be kinda invisible when not showing warning
			if (ivg != null) {
				// The dark phase only makes the large icon, its box and the fixed symbol
				// INVISIBLE, so the layout does not shift while blinking.
				ivg.setVisibility(View.INVISIBLE);
			}
			if (ivrfs != null) {
				ivrfs.setVisibility(View.INVISIBLE);
			}
			if (rlg != null) {
				rlg.setVisibility(View.INVISIBLE);
			}
		} else {
			// During an active warning the small box and icon are hidden and the large box shows
			// the level image.
			if (rlp != null) {
				rlp.setVisibility(View.INVISIBLE);
			}
			if (ivp != null) {
				ivp.setVisibility(View.INVISIBLE);
			}
			if (ivrfs != null) {
				// The extra fixed-camera symbol appears only for levels 0 to 11; at 12 the large
				// image already shows the red fixed camera.
				if ((showingBlitzerWarningLevel >= 0) && (showingBlitzerWarningLevel <= 11)) {
					ivrfs.setVisibility(View.VISIBLE);
				} else {
					ivrfs.setVisibility(View.GONE);
				}
			}
			if (ivg != null) {
				// Levels 0 to 11 choose a progress image and 12 the red fixed camera; any other
				// value leaves the previous image in place while the icon is still made visible.
				switch (showingBlitzerWarningLevel) {
				case 0:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_0);
					break;
				case 1:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_2);
					break;
				case 2:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_3);
					break;
				case 3:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_4);
					break;
				case 4:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_5);
					break;
				case 5:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_6);
					break;
				case 6:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_7);
					break;
				case 7:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_8);
					break;
				case 8:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_9);
					break;
				case 9:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_10);
					break;
				case 10:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_11);
					break;
				case 11:
					ivg.setImageResource(R.drawable.ic_tra_radar_progress_12);
					break;
				case 12:// Radar fixe en rouge
					ivg.setImageResource(R.drawable.ic_tra_radar_fixed_ro);
					break;
				default:// No radar
					break;
				}
				ivg.setVisibility(View.VISIBLE);
			}
			if (rlg != null) {
				rlg.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBlitzerWarningVisual(boolean showWarning, boolean blinkWarning, int warninglevel, BlitzerType type,
			double speed) {
		// The icons are drawn when no warning is active or when a warning is in its blink phase; a
		// steady warning without blinking gives false. All three fields are set before the UI
		// thread reads them.
		boolean showbox = BlitzerWarner.isEnabled();
		showingBlitzerWarning = showbox && (!showWarning || blinkWarning);
		showingBlitzerWarningBox = showbox;
		showingBlitzerWarningLevel = warninglevel;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isGuiUpdateAllowed())
					updateBlitzerSymbol();
			}
		});
	}

	@Override
	public void onSpeedWarning(boolean isWarning, boolean isBlinking, final double currentSpeed, final double limitSpeed) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// speed unit
				double speed = currentSpeed;
				// In non-metric mode both values are divided by 1.609 for display, so 100 becomes
				// about 62.
				if (!AppSettingsManager.Instance().isUnitSystemMeters())
					speed = speed / 1.609d;
				double limit = limitSpeed;
				if (!AppSettingsManager.Instance().isUnitSystemMeters())
					limit = limit / 1.609d;
				// set values
				TextView speedtext;
				speedtext = (TextView) findViewById(R.id.currentspeed_value);
				if (speedtext != null) {
					// A negative speed means no reading and is shown as a dash; other values are
					// rounded to whole numbers.
					if (speed < 0.0) {
						// no data available
						speedtext.setText("-");
					} else {
						speedtext.setText(String.format("%.0f", speed));
					}
					speedtext.setTextColor(getResources().getColor(R.color.black));
				}
				int whatsign = R.drawable.speed_tra_gn;
				// Compared on the unconverted values with a margin of 0.5: at a limit of 50, a
				// speed of 50.4 is not speeding and 50.5 is. The red sign also needs the visual
				// warning setting above 0.
				boolean isSpeeding = ((limitSpeed > 0.0) && (limitSpeed + 0.5 <= currentSpeed));
				if (isSpeeding && (AppSettingsManager.Instance().getSpeedWarningVisual() > 0)) {
					// speeding: show red sign
					whatsign = R.drawable.speed_tra_ro;
				}
				ImageView iv;
				iv = (ImageView) findViewById(R.id.currentspeed_view);
				if (iv != null) {
					iv.setImageResource(whatsign);
				}
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.speedlimit_box);
				speedtext = (TextView) findViewById(R.id.speedlimit_text);
				// The limit box is shown only for a limit above 0.01, so a missing limit of 0
				// hides it.
				if (limit > 0.01) {
					if (speedtext != null) {
						speedtext.setText(String.format("%.0f", limit));
					}
					if (rl != null) {
						rl.setVisibility(View.VISIBLE);
					}
				} else if (rl != null) {
					rl.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onSpeedWarningAcoustic(boolean startSound, AssetFileDescriptor afd) {
		// The acoustic warning is passed to the parent only while this fragment is active.
		if (isFragmentActive()) {
			super.onSpeedWarningAcoustic(startSound, afd);
		}
	}

	@Override
	public void onUnselected() {
		super.onUnselected();
	}

	@Override
	public void onSelected() {
		super.onSelected();
		// The previous companion is read before it is overwritten, so the upgrade dialog can tell
		// that the user came from the map fragment.
		boolean wasMapActive = (AppSettingsManager.Instance().getActiveCompanion() == FragmentType.MAPFRAGMENT);
		AppSettingsManager.Instance().setActiveCompanion(FragmentType.TRAFFICFRAGMENT);
		// On selection every panel is redrawn from current state, because updates that arrived
		// while another fragment was active may have been skipped.
		onNewPois(NavigationController.Instance().isRouteGuidanceActive(), null);
		updateBlitzerBoxVisibility();
		updateTrafficSymbol();
		drawDirectionPanel();
		drawDestinationPanel();
		drawHorizonPanel();
		// The lower preference picks the panel: any value other than 1 allows the fuel panel, 1
		// allows the park-and-ride panel, each also needing its feature and an initialized POI
		// source.
		if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN)
				&& PoiSourceHelper.isAvailableInit(PoiSourceContentType.CLEVER_TANKEN)
				&& (AppSettingsManager.Instance().getCompanionTrafficLowerPreference() != 1)) {
			setVisibilityById(R.id.fuelstation_layout, View.VISIBLE);
		}
		if (FeatureManager.Instance().hasFeature(Feature.PREPARK)
				&& PoiSourceHelper.isAvailableInit(PoiSourceContentType.PREPARK)
				&& (AppSettingsManager.Instance().getCompanionTrafficLowerPreference() == 1)) {
			setVisibilityById(R.id.prepark_layout, View.VISIBLE);
		}
		if (wasMapActive) {
			// The upgrade dialog opens after 2000 on the main looper, only when switching over
			// from the map fragment.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					CompanionActivity.Instance().openUpgradeDialog(UpgradeInfo.TRAFFIC_TEST);
				}
			}, 2000);
		}
	}

	private void cleanupAfterNavigation() {
		// Hides the guidance panels right away and queues an overview update on the API queue,
		// which turns the map back to centering on the car.
		setVisibilityById(R.id.navigation_data_view, View.INVISIBLE);
		setVisibilityById(R.id.traffic_direction_view, View.GONE);
		setVisibilityById(R.id.traffic_direction_view_image, View.GONE);
		if (isGuiUpdateAllowed()) {
			ApiHelper.queueApiCall(new Runnable() {

				@Override
				public void run() {
					showCurrentRouteOverview();
				}
			});
		}
	}

	@Override
	public void onNavigationStopped() {
		super.onNavigationStopped();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cleanupAfterNavigation();
			}
		});
	}

	@Override
	public void destinationReached(int index) {
		super.destinationReached(index);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the final destination cleans up; reaching an intermediate stop keeps the
				// guidance panels.
				if (NavigationController.Instance().getCurrentDestination() == null) {
					cleanupAfterNavigation();
				}
			}
		});
	}

	@Override
	public void reroutingFinished(BaseTask task) {
		super.reroutingFinished(task);
		// After a reroute the overview is re-applied after 1000, queued on the API queue.
		if (isFragmentActive() && !isDialogWithMapActive()) {
			Log.i("CompanionTraffic", "reroutingFinished ");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The Handler is created inside the UI runnable, so it uses the main thread's
					// looper.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							ApiHelper.queueApiCall(new Runnable() {
								@Override
								public void run() {
									showCurrentRouteOverview();
								}
							});
						}
					}, 1000);
				}
			});
		}

	}

	@Override
	public void navigationStarted() {
		super.navigationStarted();
		if (isFragmentActive() && !isDialogWithMapActive()) {
			Log.i("CompanionTraffic", "navigationStarted ");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							ApiHelper.queueApiCall(new Runnable() {
								@Override
								public void run() {
									showCurrentRouteOverview();
								}
							});
						}
					}, 1000);
				}
			});
		}
	}

	@Override
	public void crossingInfoReceived(final String actualStreetName, final String nextStreetName,
			final String pictoFileName, final CrosswayStreetType streetType, final double metersToCrossing) {
		super.crossingInfoReceived(actualStreetName, nextStreetName, pictoFileName, streetType, metersToCrossing);
		Log.v("CompanionTraffic", "crossingInfoReceived " + "nextstreet: " + nextStreetName + " metersToCrossing: "
				+ metersToCrossing + " pictoFileName: " + pictoFileName + " actualStreetName: " + actualStreetName);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isGuiUpdateAllowed()) {
					drawDirectionPanel();
					drawDestinationPanel();
					// Blinks once when a highway or highway exit crossing is 2900 to 3100 or 900
					// to 1100 away. For example 3050 triggers it, and hasBlinked stays set while
					// the distance keeps falling until an update is more than 200 larger than the
					// last, such as 1500 followed by 4000.
					if (!hasBlinked) {
						if (((streetType == CrosswayStreetType.HIGHWAY) || (streetType == CrosswayStreetType.HIGHWAY_EXIT_ENTRANCE))
								&& (((metersToCrossing >= 2900) && (metersToCrossing <= 3100))
										|| ((metersToCrossing >= 900) && (metersToCrossing <= 1100)))) {
							bwBlinkGUI();
							hasBlinked = true;
						}
					} else {
						if ((metersToCrossing - prevMetersToCrossing) > 200) {
							hasBlinked = false;
						}
					}
					// Stored after every update so the next call can measure the jump from this
					// one.
					prevMetersToCrossing = metersToCrossing;
				}
			}
		});
	}

	@Override
	public void routeProgress(BaseTask task) {
		super.routeProgress(task);
		if (isFragmentActive()) {
			// Progress is read on the calling thread and rounded for the text; at 100 or more the
			// text is cleared.
			final double progress = task.getProgress();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView progressView = (TextView) findViewById(R.id.progress_view);
					if (progressView != null) {
						String text = String.format(getString(R.string.map_calc_route_percent),
								(int) Math.round(progress));
						if (progress >= 100) {
							text = "";
						}
						progressView.setText(text);
					}
				}
			});
		}
	}

	@Override
	public void referenceRouteStarted(ApiError result) {
	}

	@Override
	public void openLRRouteStarted(ApiError result) {
	}

	@Override
	public void setBlaulichtBlinking(boolean onoff) {
		iwImageView blaulichtview = null;
		// The button image follows the on or off phase, with separate images for the alternative
		// theme.
		blaulichtview = (iwImageView) findViewById(R.id.blaulicht_button);
		if (blaulichtview != null) {
			if (onoff) {
				if (useAlternativeTheme) {
					blaulichtview.setImageResource(R.drawable.button_bluelight_on_alt);
				} else {
					blaulichtview.setImageResource(R.drawable.button_bluelight_on);
				}
			} else {
				if (useAlternativeTheme) {
					blaulichtview.setImageResource(R.drawable.button_bluelight_off_alt);
				} else {
					blaulichtview.setImageResource(R.drawable.button_bluelight_off);
				}
			}
		}
		// Inside a bluelight zone the header and data panel blink blue in step with the button;
		// otherwise they keep the theme background.
		if (isBluelightZone) {
			View vg;
			int backgroundColor;
			if (useAlternativeTheme) {
				backgroundColor = getResources().getColor(R.color.background_2);
			} else {
				backgroundColor = getResources().getColor(R.color.background);
			}
			vg = findViewById(R.id.headline_traffic);
			if (vg != null)
				vg.setBackgroundColor(onoff ? getResources().getColor(R.color.blue) : backgroundColor);
			vg = findViewById(R.id.data_view);
			if (vg != null) {
				vg.setBackgroundColor(onoff ? getResources().getColor(R.color.blue) : backgroundColor);
			}
		} else if (prevIsBluelightZone != isBluelightZone) {
			int backgroundColor;
			if (useAlternativeTheme) {
				backgroundColor = getResources().getColor(R.color.background_2);
			} else {
				backgroundColor = getResources().getColor(R.color.background);
			}
			View vg = findViewById(R.id.headline_traffic);
			if (vg != null)
				vg.setBackgroundColor(backgroundColor);
			vg = findViewById(R.id.data_view);
			if (vg != null) {
				vg.setBackgroundColor(backgroundColor);
			}
		}
		prevIsBluelightZone = isBluelightZone;
	}

	@Override
	public void routeUpdate(RouteComparison routeComparison) {
	}

	// UPDATE AUSWERTUNG NAVIGATION

	@Override
	public void onBeforeDialogWithMapIsOpened() {
		super.onBeforeDialogWithMapIsOpened();
		// stop periodic update
		if (updateRouteOverviewHandler != null) {
			// Stops the overview so the timer does not move the map while a dialog uses it.
			updateRouteOverviewHandler.stop();
		}
	}

	@Override
	public void onRouteDataUpdate(RouteData routeData, double curDistanceToDestination, boolean newData) {
		super.onRouteDataUpdate(routeData, curDistanceToDestination, newData);
		// Update only if visible
		if (isFragmentActive() && !isDialogWithMapActive() && AppSettingsManager.Instance().isDevFlowBarEverywhere()) {
			// The flow bar is updated only with the developer setting for showing it everywhere; a
			// null routeData passes a null list and length -1 to the bar.
			List<FlowData> flowDataList = null;
			double flowLength = -1;
			if (routeData != null) {
				flowDataList = routeData.flowData;
			}
			if (routeData != null) {
				flowLength = routeData.flowDataLength;
			}
			final List<FlowData> flowDataForUi = flowDataList;
			final double flowLengthForUi = flowLength;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FlowBarView flowBarView = (FlowBarView) findViewById(R.id.flow_bar);
					if (flowBarView != null) {
						flowBarView.setFlowData(flowDataForUi, flowLengthForUi,
								AppSettingsManager.Instance().getFlowDataMaxLength());
						flowBarView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	@Override
	public void onRouteDataUpdateStarted() {
	}

	@Override
	public void onBlitzerCategoryAvailable() {
		if (isFragmentActive()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateBlitzerBoxVisibility();
				}
			});
		}
	}

	@Override
	public void onPoiSearchStarted() {
	}

	@Override
	public void onNewPois(boolean alongRoute, PoiCategory cat) {
		if (isFragmentActive()) {
			// The category's POI type decides which panel is refreshed; a null category, as
			// onResume and onSelected pass, refreshes both.
			PoiType type = PoiCategoryHelper.getPoiType(cat);
			// Lower preference 0 removes the park-and-ride panel, any other value removes the fuel
			// panel, before the matching panel is refreshed.
			if (AppSettingsManager.Instance().getCompanionTrafficLowerPreference() == 0) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.prepark_layout);
				if (rl != null) {
					rl.setVisibility(View.GONE);
				}
			} else {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.fuelstation_layout);
				if (rl != null) {
					rl.setVisibility(View.GONE);
				}
			}
			if ((type == null) || (type == PoiType.CLEVER_TANKEN)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("CompanionTraffic", "onNewPois CLEVER_TANKEN");
						String fuelstationText = "";
						String fuelstationPrice = "";
						if (FuelStationSearchManager.Instance().getCheapestFuelstation() != null) {
							fuelstationText = AppSettingsManager.Instance().getPreferredFueltype().name();
							fuelstationPrice = WaypointHelper.getPreferredFuelPriceWithoutTypeText(
									FuelStationSearchManager.Instance().getCheapestFuelstation());
						}
						// The fuel type label is shown only with a price, so a station without a
						// price for the preferred type leaves both texts empty and the button
						// shows its off image.
						if (fuelstationPrice.isEmpty()) {
							fuelstationText = "";
						}
						TextView v = (TextView) findViewById(R.id.fuelstation_price_traffic);
						if (v != null) {
							v.setText(fuelstationPrice);
						}
						v = (TextView) findViewById(R.id.fuelstation_type_traffic);
						if (v != null) {
							v.setText(fuelstationText);
						}
						final iwImageView fuelButton = (iwImageView) findViewById(R.id.fuelstation_button);
						// The fuel button and panel are shown only with lower preference 0, the
						// fuel feature and an initialized source.
						if ((fuelButton != null)
								&& (AppSettingsManager.Instance().getCompanionTrafficLowerPreference() == 0)) {
							fuelButton.setVisibility(View.VISIBLE);
							if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN)
									&& PoiSourceHelper.isAvailableInit(PoiSourceContentType.CLEVER_TANKEN)) {
								setVisibilityById(R.id.fuelstation_layout, View.VISIBLE);
							}
							if (!fuelstationText.isEmpty()) {
								fuelButton.setImageResource(R.drawable.button_fuelstation);
							} else {
								fuelButton.setImageResource(R.drawable.button_fuelstation_off);
							}
						}
					}
				});
			}
			if ((type == null) || (type == PoiType.PREPARK)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i("CompanionTraffic", "onNewPois PREPARK");
						String preparkText = "";
						// Without a nearest parking the text stays empty, which selects the off
						// logo on the button.
						if (PreparkSearchManager.Instance().getNearestWaypoint() != null) {
							preparkText = WaypointHelper
									.getPreferredPreparkText(PreparkSearchManager.Instance().getNearestWaypoint());
						}
						TextView v = (TextView) findViewById(R.id.prepark_distance_traffic);
						if (v != null) {
							v.setText(preparkText);
						}
						final iwImageView preparkButton = (iwImageView) findViewById(R.id.prepark_button);
						if ((preparkButton != null)
								&& (AppSettingsManager.Instance().getCompanionTrafficLowerPreference() == 1)) {
							preparkButton.setVisibility(View.VISIBLE);
							if (FeatureManager.Instance().hasFeature(Feature.PREPARK)
									&& PoiSourceHelper.isAvailableInit(PoiSourceContentType.PREPARK)) {
								setVisibilityById(R.id.prepark_layout, View.VISIBLE);
							}
							if (!preparkText.isEmpty()) {
								preparkButton.setImageResource(R.drawable.ic_poi_prepark);
							} else {
								preparkButton.setImageResource(R.drawable.ic_logo_prepark_off);
							}
						}
					}
				});
			}
			// The parent's handler runs after both panels have been scheduled, and only while the
			// fragment is active.
			super.onNewPois(alongRoute, cat);
		}
	}

	@Override
	public void onPoiSearchError(ApiError retVal) {
	}

	@Override
	public void onBeforeNavigationIsStarted(boolean simulation) {
	}

	@Override
	protected void updateMuteButtonState() {
		// The mute button is shown only during guidance, and its image follows isFragmentMute.
		BuildConfig.checkUIThread();
		final iwImageView mute_button = (iwImageView) findViewById(R.id.mute_button_traffic);
		if (mute_button != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
						mute_button.setVisibility(View.VISIBLE);
						if (isFragmentMute) {
							mute_button.setImageResource(R.drawable.button_mute,
									R.drawable.button_mute_alt);
						} else {
							mute_button.setImageResource(R.drawable.button_no_mute,
									R.drawable.button_no_mute_alt);
						}
					} else {
						mute_button.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	@Override
	public void onBlitzerPassed(String Blitzerid, String BlitzerStreet, BlitzerType selectedBlitzerType) {
	}

	@Override
	public void onTrafficLiveServiceAvailable() {
		// Both the parent's handler and the button update run only while the fragment is active.
		if (isFragmentActive()) {
			super.onTrafficLiveServiceAvailable();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					iwImageView traffic_button = (iwImageView) findViewById(R.id.btn_traffic);
					if (traffic_button != null) {
						traffic_button.setImageResource(R.drawable.button_tmc, R.drawable.button_tmc_alt);
					}
				}
			});
		}
	}

	private void updateTrafficSymbol() {
		// Shows the traffic button with the normal image once the live service is available;
		// onCheckTrafficOnRoute may later switch it to the red image.
		if (isFragmentActive() && LiveServiceHelpers.isTrafficLiveServiceAvailable()) {
			final iwImageView traffic_button = (iwImageView) findViewById(R.id.btn_traffic);
			if (traffic_button != null) {
				setVisibilityById(R.id.btn_traffic, View.VISIBLE);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						traffic_button.setImageResource(R.drawable.button_tmc, R.drawable.button_tmc_alt);
					}
				});
			}
		}
	}

	@Override
	public void onCheckTrafficOnRoute(final boolean trafficOnRoute) {
		// Traffic on the route shows the red image for both themes, otherwise the normal pair.
		if (isFragmentActive()) {
			final iwImageView traffic_button = (iwImageView) findViewById(R.id.btn_traffic);
			if (traffic_button != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (trafficOnRoute) {
							traffic_button.setImageResource(R.drawable.button_tmc_red, R.drawable.button_tmc_red);
						} else {
							traffic_button.setImageResource(R.drawable.button_tmc, R.drawable.button_tmc_alt);
						}
					}
				});
			}
		}
	}

	public void showRouteOverviewLengthDialog() {
		// Builds a radio list from the length array, checking the entry whose index equals the
		// stored index, so menu ids match array positions.
		IconContextMenu contextMenu = new IconContextMenu(getActivity(), R.layout.cm_radio_list_item_view, 20);
		int index = AppSettingsManager.Instance().getRouteOverviewMaxLengthIndex();
		int counter = 0;
		String[] route_overview_length_array = getResources().getStringArray(R.array.route_overview_length_array);
		for (int i = 0; i < route_overview_length_array.length; i++) {
			contextMenu.addItem(route_overview_length_array[i], -1, counter,
					(index == counter) ? true : false);
			counter++;
		}
		contextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				// The chosen menu id is saved as the new index and applied right away when no map
				// dialog is open.
				AppSettingsManager.Instance().setRouteOverviewMaxLengthIndex(menuId);
				if (isFragmentActive() && !CompanionFragment.isDialogWithMapActive())
					showCurrentRouteOverview();
			}

			@Override
			public void onCancel() {
			}
		});
		contextMenu.createMenu(getString(R.string.settings_route_overview_length)).show();
	}

	private void changeRouteOverviewMaxLength(boolean longer) {
		// Steps the stored overview length index inside the array. With 4 entries and longer true:
		// 0 stays 0, 1 becomes 2, 3 wraps to 0. With longer false: 0 becomes 3, 3 becomes 2, 1
		// stays 1.
		int index = AppSettingsManager.Instance().getRouteOverviewMaxLengthIndex();
		int entries = getResources().getStringArray(R.array.route_overview_length_array).length;
		if (longer) {
			if (index == 0) {
				return;
			}
			index++;
			if (index == entries) {
				index = 0;
			}
		} else {
			if (index == 0) {
				index = entries - 1;
			} else if (index > 1) {
				index--;
			}
		}
		AppSettingsManager.Instance().setRouteOverviewMaxLengthIndex(index);
		if (isFragmentActive() && !isDialogWithMapActive()) {
			showCurrentRouteOverview();
		}
	}

	@Override
	public void onDismissDialogFragment(int dialogID) {
		// Only the upper settings dialog is handled: its stored choice is reread and the data
		// panel redrawn.
		if (dialogID == Constants.DIALOG_FRAGMENT_COMP_TRAFFIC_UPPER_SETTING) {
			companionTrafficUpperPreference = NavigationDataType
					.getByInt(AppSettingsManager.Instance().getCompanionTrafficUpperPreference());
			drawDestinationPanel();
		}
	}
}
