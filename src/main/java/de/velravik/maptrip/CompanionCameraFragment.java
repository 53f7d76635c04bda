/*
 * Runs a pager page that shows a live camera view with road-sign recognition, with speed,
 * speed-camera warning, turn and fuel-price overlays drawn over it. Selecting the page asks for
 * the camera permission and then starts the camera view and its SDK manager. Unselecting or
 * destroying the page tears them down, and the map API stays paused while the camera runs. The SDK
 * callbacks work as a pair: a partial sign detection records its value in m_currentSpeedLimit and
 * reports the speed to the activity, and a later complete detection only acts if its value matches
 * that record. Navigation, POI and warning callbacks can arrive off the UI thread, so they post
 * view work through runOnUiThread and check isFragmentActive before touching views.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.mip.data.RoadSign;
import com.bosch.mip.data.RoadSignType;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.bosch.BoschCameraView;
import de.velravik.bosch.BoschSDKManager;
import de.velravik.bosch.BoschSDKManagerListener;
import de.velravik.bosch.sender.BoschSenderStorage;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.AnimationHelper;
import de.velravik.gui.FlowBarView;
import de.velravik.gui.iwImageView;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.FlowData;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CompanionCameraFragment extends CompanionFragment implements IViewpagerFragmentLifecycle, ApiListener, PoiSearcherManagerListener, BoschSDKManagerListener {

	/**
	 * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to carry the speed-camera
	 * warning state and the mute flag across recreation.
	 */
	private static final String SHOWING_BLITZER_WARNING  = "SHOWING_BLITZER_WARNING";
	private static final String SHOWING_BLITZER_WARNING_LEVEL  = "SHOWING_BLITZER_WARNING_LEVEL";
	private static final String COMPANION_TRAFFIC_IS_MUTE  = "COMPANION_TRAFFIC_IS_MUTE";

	private BoschCameraView m_boschCamera;
	private BoschSDKManager m_sdkManager;

	/**
	 * Hides the detected-sign image when it fires; detectedCompleteSign starts it for 30 seconds
	 * each time it shows a new sign bitmap.
	 */
	private TimeoutHandler cameraSignTimeout;
	/**
	 * Replaced by a new handler on every animated setAllGuiElementsVisible call; onDestroy resets
	 * only the latest one.
	 */
	private TimeoutHandler guiElementHandler;

	/**
	 * Drives updateBlitzerSymbol together with the two fields below: the box flag picks hidden
	 * versus shown, and a level below 0 selects the small idle box instead of the large warning
	 * box.
	 */
	private boolean showingBlitzerWarning = true;
	private int showingBlitzerWarningLevel = -1;
	private boolean showingBlitzerWarningBox = false;
	
	/**
	 * When set from the developer setting, the speed and sign callbacks also write raw values into
	 * the debug text views.
	 */
	private boolean m_showDebug = false;
	/**
	 * Set once startBoschPermitted has got the camera running; stopBosch tears down only while it
	 * is true, so repeated stop calls are no-ops.
	 */
	private boolean m_boschActive = false;
	private boolean didCheckSensor = false;
	/**
	 * Chooses where the shutter sound plays: on each partial speed-limit detection when true, and
	 * on a matching complete detection when false.
	 */
	private boolean soundOnPartialResult = false;


	public CompanionCameraFragment() {
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.CAMERAFRAGMENT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Pages start muted; the stored per-page mute setting is used only when the STOREMUTE
		// config is present.
		isFragmentMute = true;
		if (AppConfigManager.Instance().hasConfig(AppConfig.STOREMUTE)) {
			isFragmentMute = AppSettingsManager.Instance().isMuteCompCamera();
		}

        if (AppSettingsManager.Instance() != null) {
            m_showDebug = AppSettingsManager.Instance().isDevBoschDebug();
        }
		if (AppConfigManager.Instance().hasConfig(AppConfig.BOSCHSOUNDPARTIAL)) {
			soundOnPartialResult = true;
		}

		return inflater.inflate(R.layout.companioncamera_fragment, container, false);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOWING_BLITZER_WARNING, showingBlitzerWarning);
		outState.putInt(SHOWING_BLITZER_WARNING_LEVEL, showingBlitzerWarningLevel);
		outState.putBoolean(COMPANION_TRAFFIC_IS_MUTE, isFragmentMute);
		// Runs after the state has been written to outState, so it has no effect on what is saved.
		setUserVisibleHint(true);
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		// If a key is missing, Bundle returns false or 0, so a bundle without these keys restores
		// level 0 rather than the initial -1.
		showingBlitzerWarning = inState.getBoolean(SHOWING_BLITZER_WARNING);
		showingBlitzerWarningLevel = inState.getInt(SHOWING_BLITZER_WARNING_LEVEL);
		isFragmentMute = inState.getBoolean(COMPANION_TRAFFIC_IS_MUTE);
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		Log.d("CompanionCameraFragment", "onCreate " + savedInstance);
		// Without the settings manager none of the views, listeners or timeout are set up, so
		// later callbacks find cameraSignTimeout null.
		if (AppSettingsManager.Instance() == null) {
			Log.e("ERROR", "restart Activity");
		}
		else
		{
			initViewsAndClickables();
			initHandler();
			if (ApiHelper.Instance() != null) {
				ApiHelper.Instance().addListener(this);
			}
			// These listener registrations are matched by the removeListener calls in onDestroy.
			FuelStationSearchManager.Instance().addListener(this);
			PreparkSearchManager.Instance().addListener(this);

			cameraSignTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
				
				@Override
				public void timeout() {
					setVisibilityById(R.id.detected_sign, View.GONE);
				}
			});
		}
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstance) {
		super.onViewCreated(view, savedInstance);
		// The turn panel and the navigation data panel share one click handler.
		setButtonClickListener(R.id.camera_direction_view, clickSwitchToNavigation);
		setButtonClickListener(R.id.navigation_data_view, clickSwitchToNavigation);
		setButtonClickListener(R.id.mute_button_camera, clickDoMute);
		setButtonClickListener(R.id.speed_box, clickOpenBlitzer);
		
		iwImageView blaulichtbutton = (iwImageView)findViewById(R.id.blaulicht_button);
		if (blaulichtbutton != null) {
			// The blaulicht button is shown and wired only when that feature is licensed;
			// otherwise it stays gone and gets no click listener.
			if (FeatureManager.Instance().hasFeature(Feature.BLAULICHT)) {
				setButtonClickListener(R.id.blaulicht_button, clickBlaulichtRoute);
				blaulichtbutton.setVisibility(View.VISIBLE);
			}
			else {
				blaulichtbutton.setVisibility(View.GONE);
			}
		}

	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the camera before the listeners are removed, which also resumes the paused map
		// API.
		stopBosch();
		if (ApiHelper.Instance() != null) {
			ApiHelper.Instance().removeListener(this);
		}
		FuelStationSearchManager.Instance().removeListener(this);
		PreparkSearchManager.Instance().removeListener(this);
		if (cameraSignTimeout != null) {
			cameraSignTimeout.reset();
		}
		if (guiElementHandler != null) {
			guiElementHandler.reset();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes state that may have changed while the page was paused; the null category makes
		// onNewPois take its fuel-price branch.
		updateBlitzerBoxVisibility();
		onNewPois(NavigationController.Instance().isRouteGuidanceActive(), null);
	}

	/*
	 * +++
	 * Bosch companion
	 */
		
	public void showUnlimitedSpeedLimitSign( boolean enable ){
		setVisibilityById(R.id.speedlimit_unlimited_box, enable ? View.VISIBLE : View.GONE );
	}

	@Override
	public void setAllGuiElementsVisible(final boolean visible) {
		super.setAllGuiElementsVisible(visible);
		int visibility = visible ? View.VISIBLE : View.GONE;

		// Animates only on API levels above HONEYCOMB and while the page is active; otherwise the
		// views switch state immediately.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && isFragmentActive()) {
			int delay = 0;
			guiElementHandler = new TimeoutHandler(new TimeoutHandlerListener() {
				@Override
				public void timeout() {
					ArrayList<Animator> animList = new ArrayList<Animator>();
					if (visible) {
						animList.add(AnimationHelper.bottomIn(findViewById(R.id.bottom_layout)));
						animList.add(AnimationHelper.topIn(findViewById(R.id.speed_box)));
					}
					else {
						animList.add(AnimationHelper.bottomOut(findViewById(R.id.bottom_layout)));
						animList.add(AnimationHelper.topOut(findViewById(R.id.speed_box)));
					}
					// Drops any null entries so that playTogether receives only real animators.
					animList.removeAll(Collections.singleton(null));
					AnimatorSet set = new AnimatorSet();
					set.playTogether(animList);
					set.addListener(new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
							// When showing, the views are made visible at the start of the
							// slide-in; when hiding they stay visible until the end, so the
							// slide-out can be seen.
							if (visible) {
								setVisibilityById(R.id.bottom_layout, visibility);
								setVisibilityById(R.id.speed_box, visibility);
							}
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							if (!visible) {
								setVisibilityById(R.id.bottom_layout, visibility);
								setVisibilityById(R.id.speed_box, visibility);
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							// A cancelled animation still applies the final visibility, so views
							// are never left half shown.
							onAnimationEnd(animation);
						}
					});
					set.setDuration(700);
					set.start();

				}
			});

			// Showing waits 700 ms and hiding starts at once (delay is 0), and each animation
			// itself runs for 700 ms.
			guiElementHandler.start(visible ? 700 : delay); // delay only when becoming visible

		}
		else {
			setVisibilityById(R.id.bottom_layout, visibility);
			setVisibilityById(R.id.speed_box, visibility);
			// Without animation, translations left over from an earlier slide-out are cleared so
			// the views reappear in place.
			if (visible) {
				AnimationHelper.resetTranslation(findViewById(R.id.bottom_layout));
				AnimationHelper.resetTranslation(findViewById(R.id.speed_box));
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
	}

	/**
	 * initialize handler
	 */
	private void initHandler() {
	}

	/**
	 * handling clicks and initiate views
	 */
	private void initViewsAndClickables() {
		// The mute button state depends on route guidance, so it is set as soon as the views
		// exist.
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
				public void onClick(View view) {
					onPreparkButtonClicked();
				}
			});
		}
	}

	/*
	 *
	 * API listener
	 *
	 */

	@Override
	public void onApiInitialized() {
		// Initialization may be reported from another thread, so the box refresh is posted to the
		// UI thread and checked again there.
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFragmentActive()) {
					updateBlitzerBoxVisibility();
				}
			}
		});
	}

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
	}

	@Override
	public void onSwitchingMapview(boolean switchActive) {
	}

	@Override
	public void onApiNativeException(ApiException apiex) {
	}

	@Override
	public void apiGPSFix(boolean gpsFixAvailable) {
		BuildConfig.checkUIThread();
		if (isFragmentActive()) {
			TextView progressView = (TextView)findViewById(R.id.progress_view);
			if (progressView != null) {
				// The waiting-for-GPS text appears only when the fix is lost during route
				// guidance; in every other case the text is cleared.
				if (gpsFixAvailable == false && RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
					progressView.setText(R.string.map_waiting_gps);
				}
				else {
					progressView.setText("");
				}
			}
		}
	}
	/*
	 *
	 * ApiListener
	 *
	 */

	@Override
	public void onMapTouchEvent(MotionEvent event) {
	}

	@Override
	public void onMapLongPressEvent(float x, float y) {
	}

	@Override
	public void onMapSingleTapEvent(float x, float y) {
	}

	@Override
	public void onBlitzerWarningVisual(boolean showWarning, boolean blinkWarning, int warninglevel, BlitzerType selectedBlitzerType, double selectedBlitzerCameraSpeedKmh) {
		// Truth table for the flag below: warner disabled gives false; no warning gives true;
		// warning with blink gives true; warning without blink gives false.
		if (isFragmentActive()) {
			boolean showbox = BlitzerWarner.isEnabled();
			this.showingBlitzerWarning = showbox && (!showWarning || blinkWarning);
			this.showingBlitzerWarningBox = showbox;
			// The fields are written on the calling thread and read by updateBlitzerSymbol on the
			// UI thread.
			this.showingBlitzerWarningLevel = warninglevel;
			runOnUiThread(new Runnable() {
				public void run() {
					if (isFragmentActive()) {
						updateBlitzerSymbol();
					}
				}
			});
		}
	}

	@Override
	public void onSpeedWarning(boolean showSpeedWarning, boolean blinkSpeedWarning, final double currentSpeedLimit, final double limitSpeed) {
		runOnUiThread(new Runnable() {
			public void run() {
				double speedLimit = currentSpeedLimit;
				// Imperial display divides both km/h values by 1.609, for example 100 becomes
				// 62.15 and is shown as "62".
				if (AppSettingsManager.Instance().isUnitSystemMeters() == false) {
					speedLimit /= 1.609;
				}
				double limit = limitSpeed;
				if (AppSettingsManager.Instance().isUnitSystemMeters() == false) {
					limit /= 1.609;
				}
				TextView speedtext = (TextView)findViewById(R.id.currentspeed_value);
				if (speedtext != null) {
					// A negative value is shown as "-".
					if (speedLimit < 0.) {
						speedtext.setText("-");
					} else {
						speedtext.setText(String.format("%.0f", speedLimit));
					}
					speedtext.setTextColor(getResources().getColor(R.color.black)); // not in red
				}
				int whatsign;
				// Compares the raw km/h parameters, not the converted ones: limit 50 with 51
				// passes because 50.5 <= 51, and it picks the red sign only if the visual speed
				// warning setting is above 0.
				if(limitSpeed > 0 && (limitSpeed+0.5 <= currentSpeedLimit)) {
					if(AppSettingsManager.Instance().getSpeedWarningVisual() > 0) {
						whatsign = R.drawable.speed_tra_ro;
					} else {
						whatsign = R.drawable.speed_tra_gn;
					}
				} else {
					whatsign = R.drawable.speed_tra_gn;
				}
				ImageView iv = (ImageView)findViewById(R.id.currentspeed_view);
				if (iv != null) {
					iv.setImageResource(whatsign);
				}
				RelativeLayout rl = (RelativeLayout)findViewById(R.id.speedlimit_box);
				speedtext = (TextView)findViewById(R.id.speedlimit_text);
				// A limit of 0.01 or less, including negative values, hides the speed-limit box
				// instead of showing a number.
				if (limit > 0.01) {
					if (speedtext != null) {
						speedtext.setText(String.format("%.0f", limit));
					}
					// rl is null while the view is detached or destroyed.
					if (rl != null) {
						rl.setVisibility(View.VISIBLE);
					}
				} else if (rl != null) {
					rl.setVisibility(View.GONE);
				}

				if(m_showDebug) {
					TextView tv = (TextView) findViewById(R.id.tvmapspeedlimit);
					if (tv != null) {
						tv.setText("map: " + SpeedWarner.Instance().getSpeedLimitMapCameraCnt() + " / " + SpeedWarner.Instance().getSpeedLimitMapCameraCntLimit() + " - limit: " + SpeedWarner.Instance().getMapSpeedlimit());
					}
				}
			}
		});
	}
	
	@Override
	public void onSpeedWarningAcoustic(boolean start, AssetFileDescriptor sound) {
		// The acoustic warning plays only while this page is active, so an inactive page stays
		// silent.
		if (isFragmentActive()) {
			super.onSpeedWarningAcoustic(start, sound);
		}
	}
	
	
	@Override
	public void crossingInfoReceived(final String actualStreetName, final String nextStreetName, final String pictoFileName, final CrosswayStreetType streetType, double meters)
	{
		// The base class handles the crossing data first; the redraw below then reads the
		// inherited pictogram and distance fields.
		super.crossingInfoReceived(actualStreetName, nextStreetName, pictoFileName, streetType, meters);

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (isGuiUpdateAllowed())
				{
					drawDirectionPanel();
					drawDestinationPanel();
				}
			}
		});
	}


	/*
	 *
	 * overwrite onSelection methods
	 *
	 */
	@Override
	public void onSelected() {
		super.onSelected();

		// Records FragmentType.MAPFRAGMENT as the active companion.
		AppSettingsManager.Instance().setActiveCompanion(FragmentType.MAPFRAGMENT);

		onNewPois(NavigationController.Instance().isRouteGuidanceActive(), null);
		updateBlitzerBoxVisibility();
		drawDirectionPanel();
		drawDestinationPanel();

		// The fuel-station layout is shown here only when the feature is licensed and its POI
		// source has finished initializing; onNewPois may hide it again.
		if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN) && PoiSourceHelper.isAvailableInit(PoiSourceContentType.CLEVER_TANKEN)) {
			setVisibilityById(R.id.fuelstation_layout, View.VISIBLE);
		}

		startBosch();
	}

	@Override
	public void onUnselected() {
		super.onUnselected();
		stopBosch();
	}

	/*
	 * +++
	 * Bosch companion
	 */

	private void startBosch()
	{
		// The camera starts either directly, when permission is already held, or later from
		// onRequestPermissionsResult.
		getPermissionAndStartBosch();
	}

	private void getPermissionAndStartBosch()
	{
		final String[] permissions = new String[]{Manifest.permission.CAMERA};
		// Before API level M the permission was granted at install, so the camera starts without a
		// runtime check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			startBoschPermitted();
		}
		else if (getActivity().checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED) {
			startBoschPermitted();
		}
		else {
			// The request code ties this request to onRequestPermissionsResult; the camera starts
			// only if the result carries this code and a camera grant.
			getActivity().requestPermissions(permissions, CompanionActivity.START_BOSCH_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionToCamera = false;
		// gr walks grantResults in step with permissions, so each permission is paired with the
		// result at the same index.
		int gr = 0;
		for (String s: permissions) {
			if (s.equals(Manifest.permission.CAMERA) && grantResults[gr] == PackageManager.PERMISSION_GRANTED) {
				permissionToCamera = true;
			}
			gr++;
		}

		// Needs both a camera grant and this request code; a denial or another request's result
		// leaves the camera off.
		if(permissionToCamera && requestCode == CompanionActivity.START_BOSCH_REQUEST_CODE) {
			startBoschPermitted();
		}
	}

	private void startBoschPermitted()
	{
		try {
			m_boschCamera = new BoschCameraView(getActivity());
			FrameLayout fl = (FrameLayout) findViewById(R.id.cameraframe);
			// Clears any earlier camera view so that only one view sits in the frame.
			fl.removeAllViews();
			fl.addView(m_boschCamera);
			if (m_boschCamera != null) {
				m_sdkManager = new BoschSDKManager(getActivity());
				m_sdkManager.bindToMotionService(getActivity());
				// The SDK manager delivers sign detections to this fragment and also drives the
				// camera view it is attached to.
				m_sdkManager.setListener(this);
				m_boschCamera.setSDKManager(m_sdkManager);
			}

			BoschSenderStorage.Instance().setUrls(getString(R.string.server_bosch_drives), getString(R.string.server_bosch_reports));
			// Each start opens a drive in the sender storage, which stopBosch closes with
			// endDrive.
			BoschSenderStorage.Instance().startDrive();

			m_boschActive = true;

			// The map API is paused while the camera runs, and stopBosch resumes it.
			ApiHelper.Instance().onPause();

			// The sensor check runs once per fragment instance, so the dialog appears at most once
			// even if the page is selected many times.
			if (!didCheckSensor) {
				didCheckSensor = true;

				// check if sensors available
				boolean ok = true;
				List<Integer> sensors = SystemManager.Instance().getAvailableSensors();
				if (sensors != null) {
					// Needs a gyroscope (calibrated or uncalibrated), a rotation vector sensor and
					// an accelerometer; a missing one, or a null sensor list, shows the error
					// dialog.
					if (!(sensors.contains(Sensor.TYPE_GYROSCOPE) || sensors.contains(Sensor.TYPE_GYROSCOPE_UNCALIBRATED))) {
						ok = false;
					}
					if (!sensors.contains(Sensor.TYPE_ROTATION_VECTOR)) {
						ok = false;
					}
					if (!sensors.contains(Sensor.TYPE_ACCELEROMETER)) {
						ok = false;
					}
				}
				else {
					ok = false;
				}

				if (!ok) {
					AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(getActivity());
					alert.setTitle(R.string.info);
					alert.setMessage(R.string.dialog_bosch_sensor_error);
					alert.setNeutralButton(R.string.ok, null);
					try {
						// A failure to show the dialog is ignored so that the camera start is not
						// undone.
						alert.show();
					} catch (Exception exc) {}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopBosch()
	{
		try {
			if (m_boschActive) {
				m_boschActive = false;
				if (ApiHelper.Instance() != null) {
					// Resumes the map API that startBoschPermitted paused.
					ApiHelper.Instance().onResume();
				}

				if (m_sdkManager != null) {
					// The listener is cleared before unbinding, so this fragment receives no
					// further callbacks from the manager.
					m_sdkManager.setListener(null);
					m_sdkManager.unbindFromMotionService(getActivity());
					m_sdkManager = null;
				}

				if (m_boschCamera != null) {
					m_boschCamera.uninit();
					m_boschCamera = null;
				}

				FrameLayout fl = (FrameLayout) findViewById(R.id.cameraframe);
				if (fl != null) {
					fl.removeAllViews();
				}
				// The unlimited sign from the last end-of-limit detection would otherwise stay on
				// screen after the camera stops.
				showUnlimitedSpeedLimitSign(false);
				BoschSenderStorage.Instance().endDrive();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void referenceRouteStarted(ApiError result) {
	}

	@Override
	public void setBlaulichtBlinking(boolean onoff) {
		iwImageView blaulichtview = (iwImageView) findViewById(R.id.blaulicht_button);
		if (blaulichtview != null) {
			if (onoff) {
				// Picks the on or off drawable, each in a normal or alternative-theme variant.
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
	}


	/*
	 *
	 * PoiSearcherListener / PoiSearcherListener / Poi handling
	 *
	 */

	@Override
	public void onBlitzerCategoryAvailable() {
		// The first check skips posting the refresh when the page is inactive.
		if (isFragmentActive()) {
			runOnUiThread(new Runnable() {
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
	public void onNewPois(final boolean calledOnRouteGuidanceStart, final PoiCategory lastPoiCategoryFound) {
		if (isFragmentActive()) {

			PoiType type = PoiCategoryHelper.getPoiType(lastPoiCategoryFound);
			// A null category, as passed from onResume and onSelected, or the fuel-price POI type
			// refreshes the fuel widgets; other categories go only to the base class.
			if (type == null || type == PoiType.CLEVER_TANKEN) {

				runOnUiThread(new Runnable() {
					public void run() {
						String fuelpriceText = "";
						// With no cheapest station the price text stays empty, which selects the
						// off drawable below.
						if (FuelStationSearchManager.Instance().getCheapestFuelstation() != null) {
							fuelpriceText = WaypointHelper.getPreferredFuelPriceWithoutTypeText(FuelStationSearchManager.Instance().getCheapestFuelstation());
						}

						TextView fuelprice = (TextView) findViewById(R.id.fuelstation_price);
						if (fuelprice != null) {
							fuelprice.setText(fuelpriceText);
						}
						iwImageView iv = (iwImageView) findViewById(R.id.fuelstation_button);
						if (iv != null) {
							// A lower-preference value of 0 shows the fuel layout (if the feature
							// and source are ready); any other value hides it.
							if (AppSettingsManager.Instance().getCompanionTrafficLowerPreference() == 0) {
								if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN) && PoiSourceHelper.isAvailableInit(PoiSourceContentType.CLEVER_TANKEN)) {
									setVisibilityById(R.id.fuelstation_layout, View.VISIBLE);
								}
								if (fuelpriceText.isEmpty() == false) {
									iv.setImageResource(R.drawable.button_fuelstation);
								} else {
									iv.setImageResource(R.drawable.button_fuelstation_off);
								}
							}
							else {
								setVisibilityById(R.id.fuelstation_layout, View.GONE);
							}
						}
					}
				});
			}

			super.onNewPois(calledOnRouteGuidanceStart, lastPoiCategoryFound);
		}
	}

	@Override
	public void onPoiSearchError(ApiError retVal) {
	}

	@Override
	public void onBeforeNavigationIsStarted(boolean simulation) {
	}

	@Override
	public void onRouteDataUpdate( RouteData routeData, double distanceToDestination, boolean navigeationStartedNow )
	{
		if (isGuiUpdateAllowed()) {
			// Flow data is shown only for an active off-board route; otherwise routeData is
			// dropped, so the bar gets null data with length -1.
			if (!NavigationController.Instance().isRouteGuidanceActive() || !NavigationController.Instance().isOffboardRoute()) {
				routeData = null;
			}
			final List<FlowData> flowData = routeData != null ? routeData.flowData : null;
			final double flowDataLength = routeData != null ? routeData.flowDataLength : -1;
			runOnUiThread( new Runnable()
			{
				public void run()
				{
					FlowBarView flowBar = (FlowBarView) findViewById( R.id.flow_bar );
					if (flowBar != null) {
						flowBar.setFlowData( flowData, flowDataLength, AppSettingsManager.Instance().getFlowDataMaxLength() );
						flowBar.setVisibility( View.VISIBLE);
					}
					FlowData firstflow = null;
					if (flowData != null) {
						if (flowData.size() > 0) {
							firstflow = flowData.get(0);
						}
					}
					ImageView v = (ImageView)findViewById(R.id.flow_bar_car);
					if (v != null) {
						if (firstflow != null) {
							// The car icon takes the color of the first flow segment: red, yellow
							// as orange, and any other color as green.
							switch (firstflow.color) {
								case RED:
									v.setImageResource(R.drawable.ic_flow_car_red);
									break;
								case YELLOW:
									v.setImageResource(R.drawable.ic_flow_car_orange);
									break;
								default:
									v.setImageResource(R.drawable.ic_flow_car_green);
									break;
							}
						}
						// An empty or missing flow list hides the car icon.
						v.setVisibility(firstflow != null ? View.VISIBLE : View.GONE);
					}
				}
			} );
		}
	}

	@Override
	public void onRouteDataUpdateStarted()
	{
	}

	protected void onFuelstationButtonClicked() {
		Intent intent = new Intent(getActivity(), CameraFuelActivity.class);
		// The cheapest station is attached as the "waypoint" extra only during route guidance;
		// otherwise the activity starts without it.
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && FuelStationSearchManager.Instance().getCheapestFuelstation() != null) {
			intent.putExtra("waypoint", FuelStationSearchManager.Instance()
					.getCheapestFuelstation());
		}
		startActivity(intent);
	}

	protected void onPreparkButtonClicked() {
		Intent intent = new Intent(getActivity(), CameraPreparkActivity.class);
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && PreparkSearchManager.Instance().getNearestWaypoint() != null) {
			intent.putExtra("waypoint", PreparkSearchManager.Instance().getNearestWaypoint());
		}
		startActivity(intent);
	}

	/*
	 *
	 * GUI handling
	 *
	 */

	private void drawDestinationPanel() {
		BuildConfig.checkUIThread();

		// The arrival-time panel is only ever made visible here; cleanupAfterNavigation hides it.
		if (isFragmentActive() && RouteGuidanceManager.Instance().isRouteGuidanceActive() ) {
			updateNavigationDataLayout(NavigationDataType.ARRIVAL_TIME, (TextView) findViewById(R.id.navigation_data_camera_text), null, null, null);
			setVisibilityById(R.id.navigation_data_view, View.VISIBLE);
		}
	}

	private void drawDirectionPanel() {
		BuildConfig.checkUIThread();

		if (isFragmentActive()) {
			View directionView = findViewById(R.id.camera_direction_view);
			ImageView directionViewImage = (ImageView) findViewById(R.id.direction_view_image);

			// The negated test is also true for NaN, and then the >= test below fails, so a NaN
			// distance shows the pictogram with blank distance texts.
			if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && !(distanceNextPictogram < 0.0f)) {
				if (directionView != null) {
					directionView.setVisibility(View.VISIBLE);
				}
				int picogramresource = ResourceManager.Instance().getPictogramResource(nextPictogram, useAlternativeTheme);
				// A resource id of 0 or less leaves the previous image in place.
				if (picogramresource > 0) {
					if (directionViewImage != null) {
						directionViewImage.setImageResource(picogramresource);
						directionViewImage.setVisibility(View.VISIBLE);
					}
				}

				if (distanceNextPictogram >= 0.0f) {
					if (findViewById(R.id.camera_direction_text) != null) {
						((TextView) findViewById(R.id.camera_direction_text)).setText(Util.formatLengthWithoutUnit(distanceNextPictogram));
					}
					if (findViewById(R.id.camera_direction_text_unit) != null) {
						((TextView) findViewById(R.id.camera_direction_text_unit)).setText(Util.getLengthUnit(distanceNextPictogram));
					}
				} else {
					if (findViewById(R.id.camera_direction_text) != null) {
						((TextView)findViewById(R.id.camera_direction_text)).setText("");
					}
					if (findViewById(R.id.camera_direction_text_unit) != null) {
						((TextView)findViewById(R.id.camera_direction_text_unit)).setText("");
					}
				}
			} else {
				// Without guidance, or with a negative distance, the panel is made invisible
				// rather than gone, so it keeps its layout space.
				if (directionView != null) {
					directionView.setVisibility(View.INVISIBLE);
				}
				if (directionViewImage != null) {
					directionViewImage.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void cleanupAfterNavigation() {
		setVisibilityById(R.id.direction_view_image, View.GONE);
		setVisibilityById(R.id.camera_direction_view, View.GONE);
		setVisibilityById(R.id.navigation_data_view, View.GONE);
	}

	private void updateBlitzerBoxVisibility() {
		// Re-reads the warner's enabled state and then redraws; the warning level and blink flag
		// keep their last values.
		showingBlitzerWarningBox = BlitzerWarner.isEnabled();
		updateBlitzerSymbol();
	}

	private void updateBlitzerSymbol() {
		BuildConfig.checkUIThread();
		
		ImageView ivg = (ImageView)findViewById(R.id.trafficam_view_grand);
		ImageView ivp = (ImageView)findViewById(R.id.trafficam_view_petit);
		ImageView ivrfs = (ImageView)findViewById(R.id.trafficam_radar_fixed_symbol);
		RelativeLayout rlg = (RelativeLayout)findViewById(R.id.trafficam_box_grand);
		RelativeLayout rlp = (RelativeLayout)findViewById(R.id.trafficam_box_petit);
		// Four states in order: box off hides everything; level below 0 shows the small idle box;
		// warning flag false hides the large box; otherwise the large box shows the level.
		if (showingBlitzerWarningBox == false) {
			if (rlg != null) {
				rlg.setVisibility(View.GONE);
			}
			if (rlp != null) {
				rlp.setVisibility(View.INVISIBLE);
			}
			if (ivg != null) {
				ivg.setVisibility(View.GONE);
			}
			if (ivp != null) {
				ivp.setVisibility(View.INVISIBLE);
			}
			if (ivrfs != null) {
				ivrfs.setVisibility(View.GONE);
			}
		} 
		else if (showingBlitzerWarningLevel < 0) {
			if (rlg != null) {
				rlg.setVisibility(View.GONE);
			}
			if (ivg != null) {
				ivg.setVisibility(View.GONE);
			}
			if (rlp != null) {
				rlp.setVisibility(View.VISIBLE);
			}
			if (ivp != null) {
				// The idle icon shows the no-radar drawable when the POI categories are missing or
				// the mobile data is out of date.
				if (BlitzerWarner.Instance().hasBlitzerPoiCategories() == false || BlitzerWarner.Instance().isMobileBlitzerUp2Date() == false) {
					ivp.setImageResource(R.drawable.ic_tra_no_radar);
				}
				else {
					ivp.setImageResource(R.drawable.ic_tra_radar_fixed_gn);
				}
				ivp.setVisibility(View.VISIBLE);
			}
			if (ivrfs != null) {
				ivrfs.setVisibility(View.GONE);
			}
		} else if (showingBlitzerWarning == false) {
			if (ivg != null) {
				ivg.setVisibility(View.INVISIBLE);
			}
			if (ivrfs != null) {
				ivrfs.setVisibility(View.INVISIBLE);
			}
			if (rlg != null) {
				rlg.setVisibility(View.INVISIBLE);
			}
		} else {
			if (rlp != null) {
				rlp.setVisibility(View.INVISIBLE);
			}
			if (ivp != null) {
				ivp.setVisibility(View.INVISIBLE);
			}

			if (ivrfs != null) {
				// Levels 0 to 11 show the fixed-camera symbol over the progress image; level 12
				// hides it and uses its own drawable.
				if(showingBlitzerWarningLevel >= 0 && showingBlitzerWarningLevel <= 11) {
					ivrfs.setVisibility(View.VISIBLE);
				} else {
					ivrfs.setVisibility(View.GONE);
				}
			}

			if (ivg != null) {
				switch(showingBlitzerWarningLevel ) {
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
				case 12:
					ivg.setImageResource(R.drawable.ic_tra_radar_fixed_ro);
					break;
				// A level above 12 keeps whatever image the view had before.
				default:
					break;
				}
				ivg.setVisibility(View.VISIBLE);
			}

			if (rlg != null) {
				rlg.setVisibility(View.VISIBLE);
			}
		}
	}

	/*
	 *
	 * overwrite methods for clearing the GUI and reset the data.
	 *
	 */

	@Override
	public void onNavigationStopped() {
		super.onNavigationStopped();

		runOnUiThread(new Runnable() {
			public void run() {
				cleanupAfterNavigation();
			}
		});
	}

	@Override
	public void destinationReached(int destinationIndex) {
		super.destinationReached(destinationIndex);
		runOnUiThread(new Runnable
				() {
			public void run() {
				// Cleanup runs only when no destination is left, so reaching an intermediate
				// waypoint keeps the panels.
				if (NavigationController.Instance().getCurrentDestination() == null) {
					cleanupAfterNavigation();
				}
			}
		});
	}

	@Override
	protected void updateMuteButtonState() {
		if (isFragmentActive()) {
			final iwImageView mute_button = (iwImageView) findViewById(R.id.mute_button_camera);
			if (mute_button != null) {
				// The button reference is found on the calling thread, while visibility and image
				// are set on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						// The mute button appears only during route guidance; otherwise it is
						// gone.
						if (RouteGuidanceManager.Instance().isRouteGuidanceActive()) {
							mute_button.setVisibility(View.VISIBLE);
							if (isFragmentMute) {
								mute_button.setImageResource(R.drawable.button_mute, R.drawable.button_mute_alt);
							} else {
								mute_button.setImageResource(R.drawable.button_no_mute, R.drawable.button_no_mute_alt);
							}
						}
						else {
							mute_button.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	@Override
	public void onBlitzerPassed(String poiId, String poiName, BlitzerType blitzerType) {
	}

	/**
	 * Value of the last partial sign with a non-null type, in km/h as passed to
	 * onBoschCameraSpeed; -1 until one arrives.
	 */
	private int m_currentSpeedLimit=-1;
	
	@Override
	public void detectedCompleteSign(Bitmap completeSign, RoadSignType roadSignType, int value) {
		Log.i("CompanionCamera", "detectedCompleteSign value " + value + " Bitmap " + completeSign + " type: " + roadSignType);

		if (isFragmentActive() && roadSignType != null) {
			
			if(m_showDebug) {
				TextView tv = (TextView) findViewById(R.id.tvcompletesign);
				if (tv != null) {
					tv.setText("comp: " + roadSignType + " " + value);
				}
			}

			// Acts only when the value matches the last partial detection: after a partial 80, a
			// complete 80 is counted and shown, while a complete 100 is ignored.
			if(value== m_currentSpeedLimit){
				switch (roadSignType) {
					case VARIABLESPEEDLIMIT:
					case SPEEDLIMIT:
					case ENDOFALL:
					case ENDOFSPEEDLIMIT:
					case VARIABLEENDOFSPEEDLIMIT:
					case VARIABLEENDOFALL:
						MaptripStatisticsManager.Instance().inc( MaptripStatsType.BOSCH_COMPLETE, 1 );
						if (soundOnPartialResult == false) {
							playBoschCameraSound();
						}
						// Looks up the view directly through getView, not through the null-safe
						// findViewById used elsewhere.
						ImageView signBitmap = (ImageView) getView().findViewById(R.id.detected_sign);
						if (completeSign != null) {
							signBitmap.setImageBitmap(completeSign);
							signBitmap.setVisibility(View.VISIBLE);
							if (cameraSignTimeout != null) {
								// Each new bitmap restarts the 30-second hide timer.
								cameraSignTimeout.start(30000);
							}
						}
						else {
							signBitmap.setVisibility(View.GONE);
						}
						break;
					default:
				}
			}
		}
	}

	@Override
	public void detectedOverTakingSign(RoadSign roadSign, boolean isAdditionalSign) {
	}

	@Override
	public void detectedSpeedlimitSign(RoadSign roadSign, boolean isAdditionalSign) {
		if (isFragmentActive() && roadSign != null) {
			RoadSignType roadSignType = roadSign.getMainSignType();
			int value = roadSign.getMainSignValue();
			if (roadSignType != null) {
                // Stored for any non-null type, so a partial of another type can also change the
                // value the complete detection must match.
                m_currentSpeedLimit = value;
				switch (roadSignType) {
					case VARIABLESPEEDLIMIT:
					case SPEEDLIMIT:
						MaptripStatisticsManager.Instance().inc( MaptripStatsType.BOSCH_PARTIAL, 1 );
						myActivity().onBoschCameraSpeed(value); // in kmh
						showUnlimitedSpeedLimitSign(false);
						if (soundOnPartialResult) {
							playBoschCameraSound();
						}
						break;
					case ENDOFALL:
					case ENDOFSPEEDLIMIT:
					case VARIABLEENDOFSPEEDLIMIT:
					case VARIABLEENDOFALL:
						MaptripStatisticsManager.Instance().inc( MaptripStatsType.BOSCH_PARTIAL, 1 );
						// End-of-limit signs report -2 instead of a speed and show the unlimited
						// sign.
						myActivity().onBoschCameraSpeed(-2); // in kmh, unlimited sign
						showUnlimitedSpeedLimitSign(true);
						if (soundOnPartialResult) {
							playBoschCameraSound();
						}
						break;
					default:
				}

				// Each partial detection hides the previous complete-sign bitmap until a matching
				// complete detection arrives.
				setVisibilityById(R.id.detected_sign, View.GONE);
				if(m_showDebug) {
					TextView tv = (TextView) findViewById(R.id.tvpartialsign);
					if (tv != null) {
						tv.setText("part: " + roadSignType + " " + value);
					}
				}
			}
		}
	}

	@Override
	public void apiGPSLocation(Location location) {
		// Real GPS fixes go to the SDK only outside simulation; apiPositionUpdate covers
		// simulation, so each mode has one source.
		if (RouteGuidanceManager.Instance().isSimulation() == false && m_sdkManager != null) {
			m_sdkManager.updateLocation(location);
        }
	}

	@Override
	public void apiPositionUpdate(double latitude, double longitude, double altitude, double speedkmh, double course, double horizontalAccuracy, Date gpstime) {
		if (RouteGuidanceManager.Instance().isSimulation() && m_sdkManager != null) {
			Location loc = new Location("");
			loc.setLatitude(latitude);
			loc.setLongitude(longitude);
			loc.setAltitude(altitude);
			// Location speed is in m/s, so km/h is divided by 3.6, for example 36 km/h becomes 10
			// m/s.
			loc.setSpeed((float)(speedkmh/3.6));
			loc.setBearing((float)(course) );
			loc.setAccuracy((float)horizontalAccuracy);
			loc.setTime(gpstime.getTime());
            m_sdkManager.updateLocation(loc);
        }
	}

	@Override
	protected void doMapConfig() {
	}

	private void playBoschCameraSound() {
		try {
			// Plays the shutter sound from a raw resource; if opening or playing fails, no sound
			// plays and the error is ignored.
			AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.camera_shutter);
			if (afd != null) {
				MaptripMediaPlayer.Instance().play(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength(), true);
			}
		} catch (Exception exc) {
		}
	}


}
