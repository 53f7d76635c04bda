package de.velravik.maptrip;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.gui.FeedbackDialogProvider;
import de.velravik.gui.FontTextView;
import de.velravik.gui.iwImageView;
import de.velravik.gui.iwLinearLayout;
import de.velravik.gui.iwRelativeLayout;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.callingapp.CallingApp;
import de.velravik.maptrip.callingapp.CallingAppManager;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptrip.enums.UpgradeInfo;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.R;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.ugc.UgcData;
import de.velravik.ugc.UgcLogin;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import java.util.ArrayList;
import java.util.List;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener, ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener, RouteDataListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener {

	private static boolean useAlternativeTheme = false;
	private static int blitzerCnt = -1;
	private BezelSwipeViewPager viewPager;
	private CompanionPagerAdapter viewPagerAdapter;

	public double SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK = 5.00;

	private TimeoutHandler bannerChangeHandler = null;
	private TimeoutHandler delayBeforeContinueNavigation = null;
	private TimeoutHandler doNotContinueWithNavigationHandler = null;

    private int callingAppIndex = 0;
    private Waypoint tempCallingAppWaypoint = null;
    private List<CallingApp> bannerToShowList = null;

	/**
	 * Starts a reference route navigation
	 * @param simulate true if navigation should be simulated, false otherwise
	 */
	public void startRefRoute(final String refRouteFile, final boolean simulate, final boolean ignoreStart, final boolean showRefRouteAdvice) {
		closeDispatcherDialog();
		closeEvacuationDialog();

		// Both guidance modes are stopped before a new route starts, so only one of them runs at a
		// time.
		FollowMeController.Instance().stopRouteGuidance();
		NavigationController.Instance().stopRouteGuidance();

		// Without the advice, navigation starts directly. With it, navigation only starts when the
		// user presses continue, and cancel leaves both guidances stopped.
		if (showRefRouteAdvice == false) {
			NavigationController.Instance().startRefRouteNavigation(refRouteFile, simulate, ignoreStart);
		} else {
			final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
			builder.setTitle(R.string.advice);
			LayoutInflater inflater = (LayoutInflater) CompanionActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.alert_dialog_checkbox, null);

			TextView tv = (TextView) layout.findViewById(R.id.message);
			tv.setText(R.string.map_refroute_advice);

			CheckBox cb = (CheckBox) layout.findViewById(R.id.dont_show_next_time_checkbox);
			cb.setChecked(false);

			cb.setText(R.string.not_again);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox writes the setting immediately, even if the dialog is then
					// cancelled.
					if (isChecked) {
						AppSettingsManager.Instance().setShowRefRouteAdvice(false);
					} else {
						AppSettingsManager.Instance().setShowRefRouteAdvice(true);
					}
				}
			});

			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.contin, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NavigationController.Instance().startRefRouteNavigation(refRouteFile, simulate, ignoreStart);
				}
			});
			builder.setView(layout);
			Dialog dlg = AlertDialogBuilderFactory.createDialog(builder);
			tv.setTag(dlg);
			cb.setTag(dlg);
			// Show failures are swallowed, for example when the activity is no longer able to show
			// a dialog.
			try {
				dlg.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starts an OpenLR navigation
	 *
	 * @param simulate true if navigation should be simulated, false otherwise
	 */
	public void startOpenLR(final String openLRFile, final boolean simulate) {
		FollowMeController.Instance().stopRouteGuidance();
		NavigationController.Instance().stopRouteGuidance();
		NavigationController.Instance().startOpenLRNavigation(openLRFile, simulate);
	}

	@Override
	public void OnFollowMeStarted() {
		runOnUiThread(new Runnable() {
			public void run() {
                // Swiping is disabled while follow-me guidance is active. It is turned back on
                // when guidance stops, pauses or fails to start.
                setSwipeEventsDisabled(true);
				closeDispatcherDialog();
				closeEvacuationDialog();
			}
		});
	}

	@Override
	public void OnFollowMeStopped() {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(false);
			}
		});
	}

	@Override
	public void OnFollowMePaused() {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(false);
			}
		});
	}

	@Override
	public void OnFollowMeContinued() {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(true);
			}
		});
	}

	@Override
	public void OnStartFollowMeError(ApiError err) {
		runOnUiThread(new Runnable() {
			public void run() {
                setSwipeEventsDisabled(false);
			}
		});
	}

	@Override
	public void followMeRouteProgress(final double progressInPercent) {

	}

	@Override
	public void followMeEvent(final int event, final String formattedEvent) {

	}

	@Override
	public void followMeAction(final de.velravik.android.maptripapi.enums.FmrActionType actionType,
							   final String actionText) {

	}

	@Override
	public void onLocationProcessingModeChanged() {

		MapviewerActionOnGps action = GpsHelper.Instance().getMapviewerActionOnGps();
		// The frame-rate cap only applies while the map follows the car. A value of 0 removes the
		// limit.
		if (action == MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON) {
			// limit the frame rate to the configured navigation frame rate
			ApiHelper.Instance().setMapviewerMaxFrameRate(AppSettingsManager.Instance().getMapviewerNavigationFrameRate());
		} else {
			// remove the limits in non navigation mode
			ApiHelper.Instance().setMapviewerMaxFrameRate(0);
		}
	}

	@Override
	public void onBlitzerWarningVisual(boolean soundenabled, boolean visualenabled, int blitzer_id, BlitzerType blitzer_type, double distance) {

	}

	@Override
	public void onBlitzerWarnerAcoustic(boolean startWarning, AssetFileDescriptor afd) {

	}

	@Override
	public void onBlitzerSpeed(double progress) {

	}

	@Override
	public void onBlitzerPassed(String Blitzerid, String BlitzerStreet, BlitzerType selectedBlitzerType) {
		blitzerCnt++;

		openCameraPassedConfirmDialog(Blitzerid, BlitzerStreet, selectedBlitzerType);
        // blitzerCnt starts at -1, so the first passed camera raises it to 0 and 0 % 10 == 0. A
        // fixed camera passed then, and at every tenth count after it (10, 20, ...), opens the
        // upgrade dialog. The counter is static, so it keeps counting across activity instances.
        if (selectedBlitzerType == BlitzerType.CAMERA_FIXED && blitzerCnt % 10 == 0) {
            openUpgradeDialog(UpgradeInfo.BLITZER);
        }

		if (selectedBlitzerType == BlitzerType.CAMERA_MOBILE) {
			// The statistic counts only mobile cameras, while the upgrade prompt above counts only
			// fixed ones.
			MaptripStatisticsManager.Instance().inc(MaptripStatsType.BLITZER_REACHED, 1);
		}
	}

	@Override
	public void onBlitzerCategoryAvailable() {

	}

	public void openCameraPassedConfirmDialog(String BlitzerId, String BlitzerStreet, BlitzerType selectedBlitzerType){
		// The confirmation dialog is only offered for mobile cameras, and only when no MySpin
		// connection is active.
		if (!MySpinHelper.Instance().isConnected()) {
			if (selectedBlitzerType == BlitzerType.CAMERA_MOBILE) {				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Any dialog already shown under the "dialog" tag is removed first, so at most one
				// such dialog is visible.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				
				CameraReportConfirmFragment newFragment = new CameraReportConfirmFragment();
				newFragment.setCancelable(false);
				newFragment.setBlitzerId(BlitzerId);
				newFragment.setBlitzerStreetname(BlitzerStreet);
				newFragment.setBlitzertypInfo(selectedBlitzerType);
	
				try {
					newFragment.show(ft, "dialog");
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onCameraReportConfirmed() {

	}

	@Override
	public void onCameraReportRejected() {

	}

	private String buildDescriptionString(Waypoint wpt)
	{
		String s = new String();
		if(wpt != null)
		{
			s = wpt.getCity();
			// A separator is only added when both parts are non-empty. For example, "Bonn" and
			// "Main St" give "Bonn, Main St", while an empty street gives just "Bonn". A null
			// waypoint gives an empty string.
			if (wpt.getStreet().length() > 0 && wpt.getCity().length() > 0)
				s = s.concat(", ");
			s = s.concat(wpt.getStreet());
		}
		return s;
	}

	private void showContinueNavigationToNextDestinationAlert(Waypoint wptReached, Waypoint wptNext)
	{
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.go_on_routing_title);
		String s = getResources().getText(R.string.go_on_routing_question).toString();
		String sMsg1 = buildDescriptionString(wptReached);
		String sMsg2 = buildDescriptionString(wptNext);
		// %%1 and %%2 in the text are placeholders, replaced by the reached and the next waypoint.
		s = s.replace("%%1", sMsg1).replace("%%2", sMsg2);
		builder.setMessage(s);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continueNavigationToNextDestination();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancelNavigationToNextDestination();
			}
		});

		delayBeforeContinueNavigation = new TimeoutHandler(new TimeoutHandlerListener()
		{
			@Override
			public void timeout() {
				continueNavigationToNextDestination();
			}
		});

		// If neither button is pressed within 11 seconds, the route continues to the next
		// destination as if "yes" had been chosen. The timer is not stopped by either button here.
		delayBeforeContinueNavigation.start(11000);

		Dialog dlg = AlertDialogBuilderFactory.createDialog(builder);
		dlg.show();
	}

	private void doNotContinueWithNavigation() {
		// The end-of-navigation cleanup only runs once no collection points are left. While the
		// follow-me controller still reports remaining points, nothing is deleted or reset.
		if (FollowMeController.Instance().getRemainingCollectionPointsNum() <= 0) {
            // after a delay, show the feedback dialog every x successful navigations
            doNotContinueWithNavigationHandler = new TimeoutHandler(new TimeoutHandlerListener() {
                @Override
                public void timeout() {
                    if (AppSettingsManager.Instance().isFeedbackEnabled() && AppSettingsManager.Instance().showRouteQualityDialog()) {
                        int cnt = AppSettingsManager.Instance().increaseSuccessfulNavigationCounter();
                        // The counter is compared against a double, so the modulo is floating
                        // point. With 5.0, the feedback dialog shows at counts 5, 10, 15 and so
                        // on.
                        if (cnt % SUCCESSFUL_NAVIGATIONS_TILL_FEEDBACK == 0) {
                            FeedbackDialogProvider dialogProvider = new FeedbackDialogProvider(true);
                            dialogProvider.showFeedbackDialog(CompanionActivity.this);
                        }
                    }
                }
            });
            // The feedback check runs 10 seconds later. The itinerary reset and car-icon update
            // below happen right away, without waiting for it.
            doNotContinueWithNavigationHandler.start(10000);

			ItineraryHelper.deleteTemporaryItinerary();
			GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
			MapviewerHelper.updateCarIcon(this);
		}
	}

	private void continueNavigationToNextDestination()
	{
	}

	private void cancelNavigationToNextDestination()
	{
		NavigationController.Instance().stopRouteGuidance();
	}

	public void continueNavigationAfterFuelstationReached()
	{
		Itinerary itn = new Itinerary();
		ApiError error = itn.loadFromFile(ItineraryHelper.getMostRecentRouteBeforeDrivingToFuelstationFilename());
		if(error == ApiError.OK)
		{
			ItineraryHelper.deleteTemporaryItinerary();
			// The saved route restarts from the current GPS position, which is inserted as the
			// first waypoint.
			itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
			Intent intent = new Intent(this, CompanionActivity.class);
			intent.putExtra("itinerary", itn);
			startActivity(intent);
		}
		// The fuel-station flag is cleared even when loading the saved route fails.
		if(NavigationController.Instance().getNavigationToFuelstation()) {
            NavigationController.Instance().setNavigationToFuelstation(false);
        }
	}

	private void executeCallingAppRequest() {
		Log.i("CompanionMapFragment", "executeCallingAppRequest");

        // The current itinerary is deleted before the waypoint is resolved. If geocoding later
        // fails, the old route is gone anyway.
        if (AppSettingsManager.Instance().getCallingAppData().wasHandled()) return;
        // we got a calling app waypoint, delete current
        // itinerary
        ItineraryHelper.deleteCurrentItineray();

		Log.i("CompanionMapFragment", "executeCallingAppRequest callingAppData");
		continueCallingAppExecution();
	}

	private void continueCallingAppExecution() {
        if (AppSettingsManager.Instance().getCallingAppData().wasHandled()) return;

        boolean useOnlineGeocoder;

        if (AppSettingsManager.Instance().isOnlineGeocodingAllowed() && AppSettingsManager.Instance().isOnlineGeocodingEnabled())
            useOnlineGeocoder = true;
        else
            useOnlineGeocoder = false;

        final Waypoint callinAppWpt = AppSettingsManager.Instance().getCallingAppData().getWaypoint();

        Log.i("CompanionMapFragment", "executeCallingAppRequest waypoint " + callinAppWpt);

        // A request with coordinates skips geocoding. An address-only request is geocoded. A
        // request with neither only gets marked handled.
        if (AppSettingsManager.Instance().getCallingAppData().isLocationSet()) {
            Log.i("CompanionMapFragment", "callingApp got coordinate location");
            tempCallingAppWaypoint = callinAppWpt;
            handleCallingAppWaypoint();
        } else if (AppSettingsManager.Instance().getCallingAppData().isAddressSet()) {
            final OnlineGeocodingFinishedListener listener = new OnlineGeocodingFinishedListener() {
                @Override
                public void onGeocodingFinished(List<Waypoint> waypoint) {
                    Log.i("CompanionMapFragment", "callingApp onGeocodingFinished " + waypoint);
                    if (waypoint != null) {
                        // Only the first geocoder result is used. A non-null but empty list would
                        // make get(0) throw.
                        tempCallingAppWaypoint = waypoint.get(0);
                    } else {
                        Log.i("CompanionMapFragment", "callingApp do onboard geocoding");

                        // This runs when the online geocoder returns null, or directly when online
                        // geocoding is off. If the onboard lookup also finds nothing,
                        // tempCallingAppWaypoint keeps its previous value, which may be non-null.
                        Waypoint wpt = GeocoderHelper.listAndGeocodeSingleAddress(callinAppWpt);
                        if (wpt != null)
                            tempCallingAppWaypoint = wpt;
                    }

					if (tempCallingAppWaypoint != null) {
						handleCallingAppWaypoint();
					}
                }
            };

            if (useOnlineGeocoder) {
                Log.i("CompanionMapFragment", "callingApp useOnlineGeocoder");
                OnlineGeocoder geocoder = new OnlineGeocoder(callinAppWpt, listener, CompanionActivity.this);
                geocoder.doQuery();
            } else {
                Log.i("CompanionMapFragment", "callingApp use Onboard Geocoder");

                // Passing null sends the request straight to the onboard geocoding branch of the
                // listener.
                listener.onGeocodingFinished(null);
            }
        }
        // The request is marked handled as soon as this method returns, even though online
        // geocoding may still be running. The handled check above then stops a second call from
        // starting another lookup or clearing the itinerary again.
        AppSettingsManager.Instance().getCallingAppData().setHandled();
	}


    private void showNextCallingAppBanner() {
        if (bannerToShowList == null || bannerToShowList.size() == 0 ) {
            return;
        }

        // The index wraps to 0 when it reaches the end, so banners rotate in a cycle. This also
        // covers a list that got shorter since the last call.
        if (callingAppIndex >= bannerToShowList.size()) {
            callingAppIndex = 0;
        }

        CallingApp app = bannerToShowList.get(callingAppIndex);
        if (app != null) {
            Uri logoPath = app.getBannerUri();
            Intent launchIntent;
            if (app.isInstalled()) {
                launchIntent = getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(R.string.appstore_prefix) + app.getPackageName()));
            }

            setBanner(logoPath, launchIntent);
            // The index only advances when an entry is shown. A null entry at this index stops the
            // rotation from moving past it.
            callingAppIndex++;
        }
    }

    /**
     * The banner is pushed to every page of the pager, so it stays the same on whichever page is
     * visible.
     */
    private void setBanner(Uri logoPath, Intent launchIntent) {
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            viewPagerAdapter.getItem(i).setBanner(logoPath, launchIntent);
        }
    }

    public void setBanner() {
        UgcLogin userGeneratedContentLogin = new UgcLogin();
        UgcData data = new UgcData(userGeneratedContentLogin, ApiHelper.getUserDataPath());

        // Stop any running rotation first. Otherwise a second call would leave an old timer still
        // changing banners.
        if (bannerChangeHandler != null) {
            bannerChangeHandler.stop();
        }


        //Check For CallingApp
        if (AppSettingsManager.Instance().isCallingApp()) {
            if (CallingAppManager.Instance() != null) {
                CallingApp callingApp = CallingAppManager.Instance().getCallingApp(LicenseManager.Instance().getCallingApp());
                // callingApp is used without a null check, so an unknown calling-app id fails
                // here.
                setBanner(callingApp.getBannerUri(), getPackageManager().getLaunchIntentForPackage(callingApp.getPackageName()));
            }
        } else {
            // check for custom banner from UGC data
            if (!data.getBannerPath().isEmpty() && userGeneratedContentLogin.isLicenceValid()) {
                setBanner(Uri.parse(data.getBannerPath()), new Intent());
            } else if (LicenseManager.Instance().isStandAlone() && !LicenseManager.Instance().isFullLicense()) {
                bannerToShowList = new ArrayList<CallingApp>();

                if (CallingAppManager.Instance() != null) {
                    // This replaces the empty list created above, and the commercial apps are
                    // appended to the list returned by the manager.
                    bannerToShowList = CallingAppManager.Instance().getCallingAppsStandAlone();
                    bannerToShowList.addAll(CallingAppManager.Instance().getCallingAppsCommercials());
                }

                bannerChangeHandler = new TimeoutHandler(new TimeoutHandlerListener() {
					@Override
					public void timeout() {
						showNextCallingAppBanner();
						// The handler re-arms itself, so after the first banner the rotation
						// repeats every 20 seconds until setBanner() stops it.
						bannerChangeHandler.start(20000);
					}
				});

				showNextCallingAppBanner();
				// The first banner is shown at once, and the next change comes 1 second later;
				// after that the interval is 20 seconds.
				bannerChangeHandler.start(1000);
            }
        }
    }

	private void handleCallingAppWaypoint() {
		if (tempCallingAppWaypoint != null) {
			Log.i("CompanionMapFragment", "handleCallingAppWaypoint " + tempCallingAppWaypoint);
			String callingAppName = SystemManager.Instance().getPackageAppName(LicenseManager.Instance().getCallingApp());


			// The waypoint is renamed with the prefixed app name only when an app name is found.
			// Navigation starts either way.
			if (callingAppName != null && tempCallingAppWaypoint != null) {
				String address_prefix = getResources().getString(R.string.map_recent_calling_app_destination);
				callingAppName = address_prefix + " " + callingAppName;
				tempCallingAppWaypoint.setName(callingAppName);
			}
			startNavigation(tempCallingAppWaypoint, false);
		}
	}

	public int getViewPageCount() {
		// Returns 0 before the adapter exists.
		return viewPagerAdapter == null ? 0 : viewPagerAdapter.getCount();
	}

	public void stopGpxRecording() {
		final AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
		builder.setTitle(R.string.stop_gpx_recording);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GpsHelper.stopGpsRecording();

				for (int i = 0; i < CompanionActivity.this.viewPagerAdapter.getCount(); i++) {
					CompanionActivity.this.viewPagerAdapter.getItem(i).showGpxRecordingButton(false);
				}
				ItineraryHelper.rescanItinerayDirs();
			}
		});
		Dialog dialogGPS = AlertDialogBuilderFactory.createDialog(builder);
		try {
			dialogGPS.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Switches to or from the alternative theme and updates the layout elements.
	 *
	 * @param enable
	 *            true enables the alternative theme
	 */
	public void useAlternativeTheme(boolean enable) {

		useAlternativeTheme = enable;

		updateLayoutElements();
	}
	
	/**
	 * Resets all layout elements of this activity.
	 */
	private void resetLayoutElements() {
		FontTextView.reset();
		iwLinearLayout.reset();
		iwRelativeLayout.reset();
		iwImageView.reset();
	}

	/**
	 * Enables/disables the swipe events of the viewpager structure.
	 *
	 * @param val true ? swipe events will be ignored
	 */
	public void setSwipeEventsDisabled(boolean val) {
		if (viewPager != null) {
			viewPager.setSwipeEventsDisabled(val);
		}
	}

	/**
	 * Returns if the swipe events of the viewpager structure are disabled.
	 * @return true ? swipe events are ignored
	 */
	public boolean isSwipeEventsDisabled() {
		return viewPager == null ? false : viewPager.isSwipeEventsDisabled();
	}
}
