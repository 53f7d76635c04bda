package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.view.IGLMapView;
import de.velravik.android.api.view.MapView;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.mti.enums.Info;
import de.velravik.bluetooth.BluetoothInfoSender;
import de.velravik.bluetooth.BluetoothSPPClient;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.bosch.sender.BoschSenderStorage;
import de.velravik.config.BuildConfig;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.AppDialog;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.horizont.HorizontController;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.RankingServerHandler;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.WakeLockManager;
import de.velravik.websocket.WebSocketDataHandler;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements
		ApiListener, ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener,
		RouteDataListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, BlitzerWarnerListener,
		ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener,
        HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener
{
	/**
	 * Static so the page indices outlive this activity instance. currentViewPagerIndex is the page
	 * last reported as selected; nextViewpagerIndex is the page onPageSelected reported and is
	 * copied over once scrolling goes idle.
	 */
	private static int currentViewPagerIndex = 0;
	private static int nextViewpagerIndex = 0;
	private static boolean firstApiInit = true;

    private Handler handlerIntentProcessor;
	private Dialog mapLoaderDialog;

	private BezelSwipeViewPager viewPager;
	private CompanionPagerAdapter viewPagerAdapter;
	private Handler storedRouteComparisonHandler;
	private boolean noLibraryError = false;
	private boolean firstStart = true;
    /**
     * Static and true only while setTemporaryMute(true) is in effect. setTemporaryMute(false) uses
     * it to undo only a mute that it set itself.
     */
    private static boolean isTemporaryMute;
    private boolean finshedActivity = false;
	private MaptripBroadcastReceiver broadcastReceiver = null;
    private double currentSpeedKmh=0;

	/**
	 * These flags are static, so they keep their values across activity instances. finishActivity
	 * clears applicationInitialized and glInitialized.
	 */
	private static boolean applicationInitialized = false;
	private static boolean glInitialized = false;
	private static boolean appWasClosed = false;

	private static NmeaReceiver nmeaReceiver = null;

	private static boolean isMapSwitchingActive = false;


    /**
     * Tears down the app in a fixed order. Statistics are saved first, then helper singletons are
     * uninitialised, then receivers and fragments, then MTI, and ApiHelper last. Most steps below
     * still rely on the map API being alive.
     */
    public void finishActivity(){
        Log.i("CompanionActivity", "finishActivity");
		appWasClosed=true;
		HttpStatisticsManager.exportSummary();
		Statistics.Instance().exitApplication();
		MaptripStatisticsManager.Instance().saveAll();                      
		HorizontController.Instance().uninit();
        RouteDataManager.Instance().uninit();
        FuelStationSearchManager.Instance().uninit();
		PreparkSearchManager.Instance().uninit();
        BlitzerWarner.Instance().uninit();
        BoschSenderStorage.reset();
        RankingServerHandler.reset();
		ItineraryHelper.deleteTemporaryItinerary();
		ItineraryHelper.deleteCurrentItineray();
		WakeLockManager.Instance().uninit();

		
		// Unregisters only a receiver that is registered. The field is cleared in both cases, so a
		// second call does nothing here.
		if (broadcastReceiver != null) {
            if (broadcastReceiver.isRegistered)
                unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
		}
        // viewPagerAdapter must be set before this runs; there is no null check.
        for (int i = 0; i < viewPagerAdapter.getCount(); i++){
            viewPagerAdapter.getItem(i).onExitApplication();
        }
		if(AppConfigManager.Instance().hasConfig(AppConfig.ESRI)){
            WebSocketDataHandler.Instance().uninit();

        }
		if(AppConfigManager.Instance().hasConfig(AppConfig.BLUETOOTH)){
			BluetoothSPPClient.Instance().uninit();
            BluetoothInfoSender.reset();
		}
		if (nmeaReceiver != null)
			nmeaReceiver.close();
		nmeaReceiver = null;
		// When the native library failed to load (noLibraryError), MTI, file logging, the
		// notification and ApiHelper are all skipped.
		if (!noLibraryError) {
            Logging.disableFileLogging();
			if (MTI.Instance() != null) {
				MTI.Instance().sendInfoMessage(Info.SERVER_IS_CLOSING);
				MTI.Instance().setEnabled(false);
			}
		}
		if(!noLibraryError) {
			showNotification(false, null);
		}
		if (ApiHelper.Instance() != null && !noLibraryError) {
			IGLMapView gl = ApiHelper.Instance().getGLSurfaceView();
			if (GpsHelper.isRecording())
				GpsHelper.stopGpsRecording();
			if (gl != null) {
                // The runnable runs later on the GL thread, possibly after uninitialize() below.
                // The isInitialized() check makes it do nothing in that case. Exceptions from
                // restoring the POIs are dropped.
                gl.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (ApiHelper.isInitialized()) {
                            Log.i("CompanionActivity", "finishActivity show Pois");
                            try {
                            	MapviewerHelper.hideAllPoisTemporary(false);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
			}
            // Runs after the GL event has been queued, so that the event is queued while the
            // surface still exists.
            ApiHelper.Instance().uninitialize();
 		}

		// These are cleared only after everything above, so a restart does a full init again.
		applicationInitialized = false;
		glInitialized = false;
        finshedActivity = true;
        finish();
	}

	/**
	 * Any existing loader dialog is always dismissed first, so at most one dialog exists. With
	 * anzeigen=true a new dialog is shown only on the first API init. With anzeigen=false the
	 * dialog is not recreated: the placeholder view is hidden instead, and on the first start the
	 * screen orientation is unlocked.
	 */
	private void showMapLoaderDialog(boolean anzeigen) {
		Log.i("CompanionActivity", "showMapLoaderDialog " + anzeigen);
        if (mapLoaderDialog != null){
            try {
                mapLoaderDialog.dismiss();
            }catch (Exception e){}
            mapLoaderDialog=null;
        }
        if (anzeigen) {
            if (firstApiInit) {
                findViewById(R.id.maploader).setVisibility(View.VISIBLE);
                mapLoaderDialog = new AppDialog(this, R.style.AppTheme_NoTitleBar);
                mapLoaderDialog.setContentView(R.layout.start_screen);
                ImageView splashScreen = (ImageView) mapLoaderDialog.findViewById(R.id.splash_image);
                if (splashScreen != null)
                    splashScreen.setImageURI(ResourceManager.Instance().getSplashScreenUri());
                final ProgressBar progressView = (ProgressBar) mapLoaderDialog.findViewById(R.id.progressbar);
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                    // -1 means no custom colour, so the default progress tint is kept.
                    if (ResourceManager.Instance().getColorProgressBar() != -1){
                        progressView.getIndeterminateDrawable().setColorFilter(
                                getResources().getColor(ResourceManager.Instance().getColorProgressBar()), PorterDuff.Mode.SRC_IN);
                    }
                }
                // show() can throw if the window is already gone. The error is ignored and the
                // dialog simply does not appear.
                try{
                    mapLoaderDialog.show();
                }catch (Exception e){}
            }
        } else {
            View v = findViewById(R.id.maploader);
            if (v != null)
                v.setVisibility(View.GONE);
            if (firstStart && SystemManager.Instance() != null){
                SystemManager.Instance().unlockOrientation(this);
            }
        }

	}

	/**
	 * This dialog cannot be cancelled, so OK, which exits the app, is the only way out.
	 */
	private void showLibraryErrorDialog() {
		android.app.AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(this).setMessage(
				getString(R.string.library_error)).setTitle(getString(R.string.error)).setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitApplication();
					}
				});
        try {
            alert.show();
        } catch (Exception e) {
        }
	}

	/**
	 * Like the library error dialog, the only way out is to exit the app.
	 */
	private void showInitErrorDialog() {
		android.app.AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(this).setMessage(getString(R.string.init_error))
				.setTitle(getString(R.string.error)).setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        exitApplication();
					}
				});
        try {
            alert.show();
        } catch (Exception e) {
        }

    }

	private void showNotification(boolean on, Waypoint destination) {

	}


	/**
	 * Must be called on the UI thread. The loader overlay is hidden before leaving so it does not
	 * stay over the screen when the user comes back.
	 */
	@Override
	public void startActivity(Intent intent) {
		BuildConfig.checkUIThread();
		showMapLoaderDialog(false);
		super.startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.hold);
	}
	
	/**
	 * Mutes both media playback and TTS, and stops the current sound. Unmuting only happens when
	 * this method set the mute, so a mute set elsewhere is not lifted.
	 */
	public void setTemporaryMute(boolean mute) {	
		Log.i("CompanionActivity", "setTemporaryMute " + mute);
		if (mute) {
			isTemporaryMute = true;
			MaptripMediaPlayer.Instance().setMute(true);
			MaptripTTSManager.Instance().setMute(true);
			MaptripMediaPlayer.Instance().stop();
		} else {
			if(isTemporaryMute){
				MaptripMediaPlayer.Instance().setMute(false);
				MaptripTTSManager.Instance().setMute(false);
				isTemporaryMute = false;
			}
		}
	}

    /**
     * While the map view switches, the viewpager is told to block paging and the surface is
     * unregistered from MySpin. When switching ends, the stored route comparison is triggered and
     * the new active surface is registered again.
     */
    @Override
    public void onSwitchingMapview(boolean switching) {
        Log.i("CompanionActivity", "onSwitchingMapview "+switching);
        viewPager.setMapviewSwitching(switching);
        isMapSwitchingActive = switching;
        if (!switching) {
            storedRouteComparisonHandler.sendEmptyMessage(0);
            MySpinHelper.Instance().registerSurfaceView(getActiveSurfaceView());
        }else{
            MySpinHelper.Instance().unregisterSurfaceView();
        }
    }

	/**
	 * Fragments are marked as paging whenever the pager is not idle.
	 */
	public void onViewPagerState(int state) {
		viewPager.setViewPagerState(state);
		CompanionFragment.setViewPagerActive((state != ViewPager.SCROLL_STATE_IDLE));
	}

	@Override
	public void onPageScrollStateChanged(final int pageState) {
		Log.i("ViewPager", "onPageScrollStateChanged " + pageState + " "+viewPager.getScrollX());

		// On drag start, every fragment is told about the scroll, not just the visible one.
		if (pageState == ViewPager.SCROLL_STATE_DRAGGING){
			onViewPagerState(pageState);
            for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                IViewpagerFragmentLifecycle fragmentToNotify = ((IViewpagerFragmentLifecycle) viewPagerAdapter.getItem(i));
                fragmentToNotify.onStartScrolling();
            }
            hideViewPagerArrows();
        }else if(pageState == ViewPager.SCROLL_STATE_SETTLING){
            onViewPagerState(pageState);
        }else if (pageState == ViewPager.SCROLL_STATE_IDLE) {
            if (currentViewPagerIndex != nextViewpagerIndex){ // selected new fragment
                viewPager.post(new Runnable() {
                    public void run() {
                        notifyFragmentSelected(nextViewpagerIndex);
                        currentViewPagerIndex = nextViewpagerIndex;
                    }
                });
            }
            onViewPagerState(pageState);
            storedRouteComparisonHandler.sendEmptyMessage(0);
        }
	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i("ViewPager", "onPageScrolled " + position + " "+positionOffset+" "+ positionOffsetPixels+ " "+viewPager.getScrollX());
    }

    /**
     * The intent processor is triggered only once map configuration has finished.
     */
    public void onFragmentMapConfiguration(boolean doingConfiguration){
        if(viewPager != null){
            viewPager.setDoingMapConfig(doingConfiguration);
        }
        // notify finish only if not doingMapConfiguration anymore
        if (!doingConfiguration) {
            handlerIntentProcessor.sendEmptyMessage(0);
        }
    }

    /**
	 * Make fragment Id in the View Pager
	 *
	 * This method creates the tag under which the view pager stores the fragment.
	 *
	 * @param viewId the identifier of the container with the view pager (the view pager )
	 * @param index the index of the fragment
	 */
	
    private static String makeFragmentName(int viewId, long index)
    {
         // This must match the tag that FragmentPagerAdapter gives its fragments, or
         // findFragmentByTag returns null. For example, view id 5 and item id 2 give
         // "android:switcher:5:2".
         return "android:switcher:" + viewId + ":" + index;
    }

	@Override
	public void onPageSelected(int newPosition) {
        Log.i("ViewPager", "onPageSelected "+newPosition);
		nextViewpagerIndex = newPosition;
	}

	/**
	 * Returns early while the pager restores its state. The caller still advances
	 * currentViewPagerIndex afterwards. A fragment whose tag is not found is skipped. Route data
	 * is pushed only when the new fragment exists.
	 */
	private void notifyFragmentSelected(int newPosition) {
		Log.i("CompanionActivity", "notifyFragmentSelected " + newPosition + " currentPos "+currentViewPagerIndex);
        Log.i("ViewPager", "notifyFragmentSelected "+newPosition);
        if (viewPager.isRestoring()) {
            Log.i("CompanionActivity", "notifyFragmentSelected BezelSwipeViewPager restoring");
            return;
        }
        String currentActiveFragmentTag = makeFragmentName(viewPager.getId(), viewPagerAdapter.getItemId(currentViewPagerIndex));
        String nextActiveFragmentTag = makeFragmentName(viewPager.getId(), viewPagerAdapter.getItemId(newPosition));
        IViewpagerFragmentLifecycle fragmentToNotify = ((IViewpagerFragmentLifecycle) getSupportFragmentManager().findFragmentByTag(currentActiveFragmentTag));
        if (fragmentToNotify != null)
            fragmentToNotify.onUnselected();
        fragmentToNotify = ((IViewpagerFragmentLifecycle) getSupportFragmentManager().findFragmentByTag(nextActiveFragmentTag));
        if (fragmentToNotify != null){
            fragmentToNotify.onSelected();
            showAndDisableViewPagerArrows(newPosition);
			onRouteDataUpdate(RouteDataManager.Instance().getRouteData(), RouteDataManager.Instance().getCurDistanceToDestination(), false);
            CompanionFragment curFragment = getActiveFragment();
            if(curFragment != null && !curFragment.hasMap()){
                getNextFragmentWithMap();
            }
        }
	}

    public CompanionFragment getActiveFragment() {
        return viewPagerAdapter == null ? null : (CompanionFragment) viewPagerAdapter.getItem(currentViewPagerIndex);
    }
    /**
     * Searches only pages after the current one and returns the first page with a map. Returns
     * null when there is no such page or no adapter.
     */
    private CompanionFragment getNextFragmentWithMap() {
        if (viewPagerAdapter != null) {
            for (int i = currentViewPagerIndex + 1; i < viewPagerAdapter.getCount(); i++) {
                CompanionFragment frag = ((CompanionFragment) viewPagerAdapter.getItem(i));
                if (frag.hasMap()) {
                    return frag;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Non-null only when MapView.mustUseSurfaceView is set and the active fragment has a map view.
     */
    public View getActiveSurfaceView() {
        View view = null;
        if (MapView.mustUseSurfaceView) {
            CompanionFragment curFragment = getActiveFragment();
            if (curFragment != null) {
                SwitchableMapView mapView = curFragment.getMapView();
                if (mapView != null) {
                    view = mapView.getSurfaceView();
                }
            }
        }
        return view;
    }

    /**
     * The speed is stored and sent to every page. viewPagerAdapter must not be null here.
     */
    public void setCurrentSpeed(final double speedKmh){
        currentSpeedKmh=speedKmh;
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            ((IViewpagerFragmentLifecycle) viewPagerAdapter.getItem(i)).onCurrentSpeed(speedKmh);
        }
    }

	public void onClickButtonMute() {
        if(viewPagerAdapter!=null){
            for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
                ((IViewpagerFragmentLifecycle) viewPagerAdapter.getItem(i)).onMutePressed();
            }
        }
	}

	public void onClickSwitchToNavigation() {
		setActiveFragment(FragmentType.MAPFRAGMENT);
	}

	/**
	 * Camera and traffic pages cannot be opened while route guidance is active.
	 */
	public void onClickSwitchToCamera() {
		if (!FollowMeController.Instance().isRouteGuidanceActive())
			setActiveFragment(FragmentType.CAMERAFRAGMENT);
	}

	public void onClickSwitchToTraffic() {
		if (!FollowMeController.Instance().isRouteGuidanceActive())
			setActiveFragment(FragmentType.TRAFFICFRAGMENT);
	}

	public void onClickOpenBlitzerReport() {
		if (BlitzerWarner.isEnabled())
			openCameraReportDialog();
	}

	public void onClickOpenMenu() {
		openMenu();
	}

	public void onClickButtonTraffic() {
		if (FeatureManager.Instance().hasFeature(Feature.TRAFFIC_EVENTS)){
			// Traffic events are not shown for offboard-computed routes; a toast is shown instead.
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD)
				Toast.makeText(this, R.string.traffic_offboard_info, Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(this, TrafficActivity.class));
		}
	}

	public void onClickButtonHorizon() {
		if (FeatureManager.Instance().hasFeature(Feature.HORIZONT)){
			startActivity(new Intent(this, HorizontListActivity.class));
		}
	}

	public void showLEZWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_low_emission_zone);
		builder.setMessage(R.string.map_low_emission_zone_error);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}
	
	public void showRouteTruckattViolationWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_truckatt_violated);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showMultipleRouteWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_multiple_warnings);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showRouteDestinationMovedWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_destination_moved);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showRouteVehicletypeViolationWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_vehicletype_violated);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}

	public void showResidentialRoadViolationWarningDialog() {
		android.app.AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.map_blocked_route);
		builder.setMessage(R.string.warning_route_resident_only_violated);
		builder.setNeutralButton(R.string.ok, null);
		try {
			builder.show();
		} catch (Exception e) {
		}
	}
}
