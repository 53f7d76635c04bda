package de.velravik.maptrip;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Licence;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.bluetooth.BluetoothA2dpConnection42;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.external.briroto.BrirotoHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerTestPeriod;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.mti.MTIHandlerCustomFunction;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.sound.MaptripMediaQueue;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.sound.SoundHelper;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.KeyHandling;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import java.util.List;

import org.acra.ACRA;

public class CompanionActivity extends RequestCompanionPermissionsActivity
		implements ApiListener, ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener, RouteDataListener, 
			NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, BlitzerWarnerListener,
			ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener,
			PlayServicesClientListener, IBluetoothReconfigureListener
{

	private static int currentViewPagerIndex = 0;
	private static boolean glInitialized = false;
	public AppVersion appVersion;
	private boolean intentMTI;
	private CompanionPagerAdapter viewPagerAdapter;

	private boolean doNotKillProcess = false;
	
	private Handler handlerCompleteInitialized;
	private Handler handlerCallingApp = null;
	private Waypoint intentWaypoint = null;
	private Itinerary intentItinerary = null;
	private boolean intentSimulation = false;
	private boolean intentFollowMePause;
	private boolean intentFollowMeContinue;
	private boolean intentStopNavigation;
	private boolean intentShowEvacRoute;
	private boolean intentRefRouteIgnoreStart;
	private String intentRefRoute;
	private String intentFollowMeRoute;
	private String intentOpenLRRoute;
	private boolean reinitApiListeners = true;
	private static boolean skipEvacuationActivity = false;
	
	private DispatcherDlgFragment dispatcherDialog = null;
	private EvacuationDlgFragment evacuationDialog = null;

	public static void showBluetoothAudioWarningStatic(Context context) {
        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(context);
        builder.setMessage(R.string.bluetooth_audio_warning)
               .setTitle (R.string.bluetooth_title)
               .setCancelable(false)
               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
               {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    	// nothing
                    }
               });
        // show() can throw, for example when the context is no longer valid, and the exception is
        // ignored.
        try {
        	builder.show();
		} catch (Exception e) {
		}
	}

	public void showBluetoothAudioWarning() {
		showBluetoothAudioWarningStatic(this);
	}

	@Override
	public void onBluetoothConfigurationChanged(Context ctx) {
		final CompanionActivity activity = this;
		// Bluetooth callbacks may arrive off the UI thread, so dialogs and audio rerouting are
		// posted to it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (AppSettingsManager.Instance().isShowBluetoothConfigurationChangedAdvice()) {
					AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(activity);
					builder.setTitle(R.string.bluetooth_title).setCancelable(false).setNeutralButton(R.string.ok, null);
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View view = inflater.inflate(R.layout.alert_dialog_checkbox, null);
		            
		            TextView tv = (TextView) view.findViewById(R.id.message);
					tv.setText(R.string.bluetooth_audio_changed);
					
					CheckBox cb = (CheckBox) view.findViewById(R.id.dont_show_next_time_checkbox);
					cb.setChecked(false);
					cb.setText(R.string.not_again);
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									   @Override
									   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										   // The checkbox writes the setting immediately, so
										   // ticking and unticking it before OK takes effect at
										   // once.
										   if (isChecked)
											   AppSettingsManager.Instance().setShowBluetoothConfigurationChangedAdvice(false);
										   else
											   AppSettingsManager.Instance().setShowBluetoothConfigurationChangedAdvice(true);
									   }
								   });
					
					builder.setView(view);
					Dialog dlg = AlertDialogBuilderFactory.createDialog(builder);
					tv.setTag(dlg);
					cb.setTag(dlg);
					try {
						dlg.show();
					} catch (Exception e) {
					}
				}
				
				// Audio output is rerouted whether or not the advice dialog is shown.
				MaptripMediaPlayer.Instance().enableSoundOutputUnderBluetooth();
				MaptripMediaQueue.Instance().reinit();
				SoundHelper.outputSoundToSpeaker(activity);
				MaptripTTSManager.Instance().reinitTTS(activity);
				CompanionActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
		});
	}
	
	@Override
	public void onBluetoothConfigurationNeedsChange(Context ctx) {
		final CompanionActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(activity);
		        builder.setMessage(R.string.bluetooth_audio_notchanged)
		               .setTitle (R.string.bluetooth_title)
		               .setCancelable(false)
		               .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		               {
		                    public void onClick(DialogInterface dialog, int id)
		                    {
		                    	// nothing
		                    }
		               });
		        try {
		        	builder.show();
				} catch (Exception e) {
				}
				
				// The audio is forced to the speaker only when the always-to-speaker setting is
				// on.
				if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
					MaptripMediaPlayer.Instance().enableSoundOutputUnderBluetooth();
					SoundHelper.outputSoundToSpeaker(activity);
					CompanionActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				}
			}
		});
	}
	
	@Override
	public void onMapviewCreated() {

		// Prevent calls before the API was created
		if (ApiHelper.Instance() == null) {
			// Calls that arrive before ApiHelper exists return here, so intentMTI is not consumed
			// and stays set for the next call after the API is up.
			return;
		}

		// The MTI flag is copied and cleared at once so it applies only to this map view creation.
		// The delayed reference-route start below reads the copy, not the field.
		final boolean sendByMTI = intentMTI;
		intentMTI = false; 

		Log.i("CompanionActivity", "onMapviewCreated");

		// Evtl. wenn MV komplett neu instanziiert wurde, dann alle Listener neu
		// setzen
		if (ApiHelper.Instance().shouldReInitApiListeners()) {
			reinitApiListeners = true;
		}

		setMaptripApiListeners();

		// glInitialized is static, so it stays true across activity instances for the rest of the
		// process.
		glInitialized = true;

		// Inform waiting threads
		handlerCompleteInitialized.sendEmptyMessage(0);

		// Inform app
		if (handlerCallingApp != null) {
			handlerCallingApp.sendEmptyMessage(0);
		}

		// Set default car icon position
		MapviewerHelper.setCarIconDefaultPosition(getApplicationContext(), SystemManager.Instance().getOrientation());

		// MV enable Day/Night Mode
		Mapviewer.setDayNightMode(AppSettingsManager.Instance().getMapviewerDayNightMode());

		disablePowerSave();

		// handle the actions requested by the starting intent
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BlitzerWarner.Instance().updateCategories();
				boolean showEvacDialog = false;

				if (intentWaypoint != null) {
					startNavigation(intentWaypoint, intentSimulation);
					intentWaypoint = null;
					intentSimulation = false;
				}

				if (intentItinerary != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The field is checked again because another path may have consumed or
							// cleared the pending itinerary during the delay.
							if (intentItinerary != null) {
								startNavigation(intentItinerary, intentSimulation);
								intentItinerary = null;
								// The itinerary and waypoint paths reset intentSimulation after
								// use. The follow-me, OpenLR and reference-route paths do not, so
								// a delayed start can still see the simulation flag.
								intentSimulation = false;
							}
						}
					}, 1000);
				}

				if (intentFollowMeRoute != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentFollowMeRoute != null) {
								startFollowMe(intentFollowMeRoute, intentSimulation);
								intentFollowMeRoute = null;
							}
						}
					}, 1000);
				}

				if (intentShowEvacRoute) {
					openEvacuateRouteDialogAndStartEvacuation();
					intentShowEvacRoute = false;
				}

				if (intentOpenLRRoute != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentOpenLRRoute != null) {
								startOpenLR(intentOpenLRRoute, intentSimulation);
								intentOpenLRRoute = null;
							}
						}
					}, 1000);
				}

				if (intentRefRoute != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (intentRefRoute != null) {
								startRefRoute(intentRefRoute, intentSimulation, intentRefRouteIgnoreStart, 
										AppSettingsManager.Instance().isShowRefRouteAdvice() && !sendByMTI);
								intentRefRoute = null;
							}
						}
					}, 1000);
				}

				if (intentFollowMeContinue) {
					ApiError err = FollowMeController.Instance().continueFollowMeRoute();
					if (err != ApiError.OK) {
						CommonDialogs.showFollowStartedErrorDialog(CompanionActivity.this);
					}
					intentFollowMeContinue = false;
				}

				if (intentFollowMePause) {
					FollowMeController.Instance().pauseFollowMeRoute();
					intentFollowMePause = false;
				}

				if (intentStopNavigation) {
					RouteGuidanceManager.Instance().stopRouteGuidance();
					ItineraryHelper.deleteTemporaryItinerary();
					intentStopNavigation = false;
				}
				// the start dialog is shown only once
				if (Licence.checkLicence() != ApiError.OK) {
					skipEvacuationActivity = true;

				}
				// Being static, this flag limits the evacuation dialog to the first map view
				// creation in the process, even when the activity is recreated.
				if (!skipEvacuationActivity) {
					openEvacuationDialog();
					showEvacDialog = true;
					skipEvacuationActivity = true;
				}

				// When the evacuation dialog was just opened, the map loader dialog is closed 1000
				// ms later instead of immediately.
				if (showEvacDialog) {
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMapLoaderDialog(false);
						}
					}, 1000);
				} else {
					showMapLoaderDialog(false);
				}
			}
		});

		applyUgcDataIfLoggedIn(false);
	}

	@Override
	public void onApiNativeException(final ApiException exc) {
		Log.i("CompanionActivity", "onApiNativeException");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each reporting step sits in one try block, so a failure in any step skips the
				// rest of the report silently. finish() and the crash activity start still run.
				if (MaptripApplication.isACRAEnabled()) {
					try {
                        Logging.disableFileLogging();

                        List<String> lastActions = Statistics.Instance().getLastActionList();
						String actions = "";
						for (String s : lastActions) {
							// Each action is followed by ", \n", so the result keeps a trailing
							// separator. An empty list gives an empty string.
							actions += (s + ", \n");
						}
						ACRA.getErrorReporter().putCustomData("LastActions", actions);
						if (ApiHelper.Instance() != null) {
							ACRA.getErrorReporter().putCustomData("MaptripDeviceId", ApiHelper.Instance().getDeviceId());
						}
						if (!AppSettingsManager.Instance().isHasNavigated()) {
							ACRA.getErrorReporter().putCustomData("HasNotNavigated", "true");
						}
						ACRA.getErrorReporter().handleException(exc);
						showNotification(false, null);
					} catch (Exception e) {
					}
				}
				finish();

				Intent i = new Intent(CompanionActivity.this, CrashHandlerActivity.class);
				// FLAG_ACTIVITY_NO_HISTORY keeps the crash screen out of the back stack.
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
			}
		});
	}

	@Override
	public void onMapTouchEvent(MotionEvent event) {
		// Nothing interesting
	}

	@Override
	public void onMapLongPressEvent(float x, float y) {
		// Nothing interesting
	}

	@Override
	public void onMapSingleTapEvent(float x, float y) {
		// Nothing interesting
	}

	private void checkLicenseWithCurrentGps(Location loc) {
		// The trial check uses the GPS fix time rather than the device clock. A negative
		// remaining-days value means the period has expired.
		Time gpsTime = new Time();
		gpsTime.set(loc.getTime());
		// This branch covers an expired trial without a full licence. It leads back to the start
		// activity once the dialog is dismissed.
		if (LicenseManager.Instance().getTestPeriodRemainingDays(gpsTime) < 0 && !LicenseManager.Instance().isFullLicense()) {
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setMessage(R.string.license_trial_period_end).setTitle(R.string.license_trial_period)
			.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nothing
				}
			});
			Dialog dialog = AlertDialogBuilderFactory.createDialog(builder);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					Intent intent = new Intent(CompanionActivity.this, MaptripApplication.getStartActivity());
					// doNotKillProcess is set before finishActivity(), so finishing this activity
					// does not end the process while the start activity is launched.
					doNotKillProcess = true;
					finishActivity();
					startActivity(intent);
				}
			});
			try {
				dialog.show();
			} catch (Exception e) {
			}
		} else if (LicenseManagerTestPeriod.Instance() != null
						&& LicenseManagerTestPeriod.Instance().getTestPeriodRemainingDays(gpsTime) < 0) {
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setMessage(R.string.license_trial_period_end_login).setTitle(R.string.license_trial_period)
							.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Intent intent = new Intent(CompanionActivity.this, ProductsActivity.class);
									finishActivity();
									startActivity(intent);
								}
							});

			Dialog dialog = AlertDialogBuilderFactory.createDialog(builder);

			try {
				dialog.show();
			} catch (Exception e) {
			}
		}

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		boolean retValue = true;
			
		Log.i("CompanionActivity", "dispatchKeyEvent code "+e.getKeyCode()+" event "+e.getAction());
			 
		int keycode = e.getKeyCode();
		
		// The minimize key sends the task to the back without finishing it. Only key-up events
		// trigger it.
		if (keycode == KeyHandling.keycode_minimize && e.getAction() == KeyEvent.ACTION_UP) {
			moveTaskToBack(true);
			
		} else if (keycode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {// Back
			Log.i("CompanionActivity", "Back Button pressed");
			// hand the back key to the calling application only if configured and an intent is available
			if ((!AppSettingsManager.Instance().isOverrideAppExitAndBackKey() && !MTIHandlerCustomFunction.isCallAppOnExit())
					|| MTIHandlerCustomFunction.getUserApplicationIntent() == null) {
				Log.i("CompanionActivity", "Back Button pressed "+FeatureManager.Instance().hasFeature(Feature.DISPATCHER)
						+" "+AppSettingsManager.Instance().isDispatcherEnabled()
						+" "+AppConfigManager.Instance().hasConfig(AppConfig.NODISPATCHER)
						+" "+AppSettingsManager.Instance().isCallingApp()
						+" "+MTI.isEnabled());
				if (FeatureManager.Instance().hasFeature(Feature.EVACUATION) &&
					!AppSettingsManager.Instance().isCallingApp() && !MTI.isEnabled())
				{
					openEvacuationDialog();
					
				} else if (FeatureManager.Instance().hasFeature(Feature.DISPATCHER) &&
					AppSettingsManager.Instance().isDispatcherEnabled() &&
					!AppConfigManager.Instance().hasConfig(AppConfig.NODISPATCHER) &&
				    !AppSettingsManager.Instance().isCallingApp() && !MTI.isEnabled())
				{
				    openDispatcherDialog();
				    
				}
				else if (AppSettingsManager.Instance().redirectCloseAppToMainMenu()) {
				    openMenu();
				    // Returning false tells the framework that this key event was not consumed.
				    retValue = false;
				    
				} else {
					
					showExitApplicationDialog();
				}
			} else {
				Intent processName = MTIHandlerCustomFunction.getUserApplicationIntent();
				try {
					startActivity(processName);
				} catch (Exception ex) {
					
				}
				// The event is reported as not consumed even when the user application was
				// started.
				retValue = false;
			}
			
		} else {
			// dispatch key events to current fragment
			try {
				// Every fragment in the adapter is offered the key, not just the visible one, and
				// the first that handles it stops dispatch. Any exception here, for example an
				// adapter that is not set yet, falls through to the default handling.
				for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
					if (viewPagerAdapter.getItem(i).dispatchKeyEvent(e)) {
						return retValue;
					}
				}
			} catch (Exception ex) {}

			retValue = super.dispatchKeyEvent(e);
		}
		
		  return retValue;
	}


	private void checkInternetConnectionAvailableOnOffboard() {
		// check for internet only when on offboard
		if (ApiHelper.Instance() != null) {
			// The network warning appears only in OFFBOARD computation mode. Without ApiHelper,
			// nothing is checked.
			if (ApiHelper.Instance().getNavigationInit() == ComputationSite.OFFBOARD && !SystemManager.Instance().isInternetConnectionAvailable()) {
				CommonDialogs.showNoNetworkDialog(CompanionActivity.this);
			}
		}
	}
	
	public void exitApplication() {
		Log.i("CompanionActivity", "exitApplication");
		if( FeatureManager.Instance().hasFeature(Feature.BRIROTO) ) {			
			BrirotoHelper gh = BrirotoHelper.getInstance();
			if (gh != null) {
				gh.expireBriroto();
			}
		}
		
		// reset() runs whether or not the BRIROTO feature is present.
		BrirotoHelper.reset();
		
		// while the camera fragment is shown, let the map activity exit the application
		if (currentViewPagerIndex >= 0 && currentViewPagerIndex < viewPagerAdapter.getCount()
				&& viewPagerAdapter.getItemType(currentViewPagerIndex) == FragmentType.CAMERAFRAGMENT) {
			Intent intent = new Intent(this, MaptripApplication.getMapActivity());
			// The map activity reads this extra and performs the exit itself.
			intent.putExtra("exit_application_direct", true);
			startActivity(intent);
                    	
		} else {
			if (dispatcherDialog != null) {
			    try {
			    	// Dialog window animations are switched off so the dialogs do not animate out
			    	// during exit. An exception is only printed if the dialog or its window is
			    	// already gone.
			    	dispatcherDialog.getDialog().getWindow().setWindowAnimations(R.style.NoAnimation);
			    } catch (Exception exc) {
			        exc.printStackTrace();
			    }
			}
			
			if (evacuationDialog != null) {
			    try {
			    	evacuationDialog.getDialog().getWindow().setWindowAnimations(R.style.NoAnimation);
			    } catch (Exception exc) {
			        exc.printStackTrace();
			    }
			}
			
			// Bluetooth A2DP teardown applies only to the MAPTRIP and MAPTRIP_STORE versions. The
			// listener is cleared first so the teardown does not trigger reconfiguration callbacks
			// on this activity.
			if (appVersion == AppVersion.MAPTRIP || appVersion == AppVersion.MAPTRIP_STORE) {
				BluetoothA2dpConnection42 newstrangething = new BluetoothA2dpConnection42();
				BluetoothA2dpConnection42.setBluetoothReconfigureListener(null);
				newstrangething.reconnectandunitialize(getApplicationContext());
			}
			finishActivity();
		}
	}
	
	public void restartActivity() {
		Log.i("CompanionActivity", "restartActivity");
		// Setting this before finishActivity() keeps the process alive for the restarted start
		// activity.
		doNotKillProcess = true;
		finishActivity();
		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		startActivity(intent);
	}
	

}
