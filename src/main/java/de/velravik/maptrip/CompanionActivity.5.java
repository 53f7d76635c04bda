package de.velravik.maptrip;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.widget.Toast;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.bluetooth.BluetoothA2dpConnection42;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.InternalHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripMediaPlayer;
import de.velravik.sound.SoundHelper;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.ApiTest;
import de.velravik.util.Log;
import de.velravik.util.MemoryLogger;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;
import de.velravik.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.acra.ACRA;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener, 
	  ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener,
	  RouteDataListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, BlitzerWarnerListener, ICameraReportConfirmListener, 
	  iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener, PlayServicesClientListener, IBluetoothReconfigureListener
{

	private static RouteComparison storedRouteComparison;
	
	private BezelSwipeViewPager viewPager;

	private static boolean applicationInitialized = false;
	private static boolean glInitialized = false;
	private static boolean isActivityActive = false;
	private static boolean restartMapActivity = false;
	private static boolean isMapSwitchingActive = false;
	private static boolean skipDispatcherActivity = false;
	private boolean firstStart=true;
	private boolean doNotKillProcess = false;
	private boolean isDestroyed = false;
	
	public AppVersion appVersion;
	
	private String mapDataInfo = "";

	private Handler handlerCompleteInitialized;
	private Handler handlerGLThreadUninitComplete;
	private boolean handlerCompleteInitializedExecuted;	

	private Handler storedRouteComparisonHandler;
	
	private Handler blitzerTestHandler;
	private Handler testHandler;
	private Handler vhpTestHandler;
	private Handler orientationChangeTestHandler;
	private Handler dumpNativeHeapHandler;
	private Handler memoryLogHandler;
	
	private TimeoutHandler reInitLiveServiceHandler = null;
	private TimeoutHandler resetBoschSpeedLimitHandler = null;
	private TimeoutHandler hideDestinationArrowHandler = null;
	private TimeoutHandler badConnectionHandler = null;
	
	private int httpStatisticsConnectionCnt = 0;
	
	/**
	 * Builds every handler and timeout used by this activity; all Handlers post to the main
	 * looper, so their bodies run on the UI thread and may touch views directly.
	 */
	private void initHandler() {

		handlerCompleteInitialized = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("CompanionActivity", "completeInitialized "+glInitialized+"  "+applicationInitialized);
				// Both flags are static and set from separate init paths; whichever completes last
				// sends the message that passes this check, so the body can be reached more than
				// once but runs only after both are true.
				if (glInitialized && applicationInitialized) {
					// Guards against a second message after both flags are set, so the one-time
					// setup below runs once per activity instance; the flag is set only near the
					// end of the block.
					if (!handlerCompleteInitializedExecuted) {
						if (MaptripApplication.isACRAEnabled())
						{
							final ApiHelper api = ApiHelper.Instance();
							try
							{
								// Any exception while collecting report data is swallowed so
								// crash-report metadata can never stop initialization.
								ACRA.getErrorReporter().putCustomData("MaptripDeviceId", api.getDeviceId());
								ACRA.getErrorReporter().putCustomData("DEBUG", Boolean.toString(BuildConfig.isDebug()));
								ACRA.getErrorReporter().putCustomData("Rev", BuildConfig.getSVNRevision());
								ACRA.getErrorReporter().putCustomData("Init", api.getInitParameters().toString());
								ACRA.getErrorReporter().putCustomData("MapDataInfo", mapDataInfo);
							}
							catch (final Exception ex) {}
						}
						
						if (!AppSettingsManager.Instance().isHidePoisAfterFirstStart()) {
					        MapviewerHelper.hidePoisAfterFirstStart();
					        AppSettingsManager.Instance().setHidePoisAfterFirstStart(true);
					    }
						
						if (AppSettingsManager.Instance().getBeforeTunnelDayNightMode() != null) {
							Mapviewer.setDayNightMode(AppSettingsManager.Instance().getBeforeTunnelDayNightMode());
							AppSettingsManager.Instance().setBeforeTunnelDayNightMode(null);
						}
						
						if (!(FeatureManager.Instance().hasFeature(Feature.HYBRID_ROUTING))) {
							Navigation.setAllowedComputationSite(ApiHelper.Instance().getNavigationInit());
							// Without hybrid routing the interval is set to a value large enough
							// that route updates effectively never trigger; with hybrid routing
							// 300000 is applied only when no developer override is stored.
							InternalHelper.setRouteUpdateInterval("100000000");
						} else {
							if(AppSettingsManager.Instance().getDevRouteUpdateInterval() == null) {
								InternalHelper.setRouteUpdateInterval("300000");
							}
						}
						
						ApiTest.handleTestIntentAfterApiInit(CompanionActivity.this);
						
						if (AppSettingsManager.Instance().isDevTestBadGps()) {
							Util.simulateBadGpsOnCurrentLocationManager();
						}
						
						if (AppSettingsManager.Instance().isDevTestBadNetwork()) {
							Util.simulateBadNetworkConnection();
						}
						
						Itinerary storedItn = null;
						
						Log.i("CompanionActivity", "completeInitialized execute");
						// Stored itinerary restore and the permission request happen only on the
						// first start of this instance; callers and evacuation builds never resume
						// a saved route.
						if (firstStart) {
							if(!hasAllPermissions()) {
								getPermissions();
							}
						    ApiHelper.Instance().getLocationManager().setSimulationSpeed(AppSettingsManager.Instance().getSimulationSpeed());
						    if (!(AppSettingsManager.Instance().isCallingApp()) && !(FeatureManager.Instance().hasFeature(Feature.EVACUATION))) {
						    	storedItn = ItineraryHelper.restoreCurrentItinerary();
						    }
						    
						    if (storedItn!=null) {
						    	// A restored itinerary suppresses the dispatcher dialog, because
						    	// navigation resumes directly further below.
						    	skipDispatcherActivity = true;
						    }
						}
						Mapviewer.disableViewingCenterTimeout();
						
						if (!(AppSettingsManager.Instance().isRealityViewSignpostEnabled())) {
							Mapviewer.disableSignPost();
						}
						
						if (!(AppSettingsManager.Instance().isRealityViewEnabled())) {
							Mapviewer.disableRealityView();
						}
						
						ApiHelper.Instance().setMapviewerMaxFrameRate(AppSettingsManager.Instance().getMapviewerNavigationFrameRate());
						
						ResourceManager.Instance().doAfterApiInit();
						
						GpsHelper.Instance().addListener(CompanionActivity.this);
						
						openAppTourDialog();
						
						if (!skipDispatcherActivity) {
							openDispatcherDialog();
							// The flag is static, so once set the dispatcher dialog is not shown
							// again for the process lifetime, even for a new activity instance.
							skipDispatcherActivity = true;
						}			
						
						// Forcing output to the speaker applies either to non-MAPTRIP builds
						// unconditionally or to MAPTRIP builds only when no Bluetooth audio is
						// connected.
						if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled() && (!(appVersion == AppVersion.MAPTRIP || appVersion == AppVersion.MAPTRIP_STORE) || !SoundHelper.isBluetoothAudioConnected(getApplicationContext()))) {
							MaptripMediaPlayer.Instance().enableSoundOutputUnderBluetooth();
							SoundHelper.outputSoundToSpeaker(getApplicationContext());
							CompanionActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
						}
						
						if (appVersion == AppVersion.MAPTRIP || appVersion == AppVersion.MAPTRIP_STORE) {
							if (AppSettingsManager.Instance().isSoundOutputAlwaysToSpeakerEnabled()) {
								if (SoundHelper.isBluetoothAudioConnected(getApplicationContext())) {
									/*If Bluetoothsound is not picked up, starting a2dp-connection+disconnection*/
									final BluetoothA2dpConnection42 newstrangething = new BluetoothA2dpConnection42();
									newstrangething.initializeanddisconnect(getApplicationContext());
								}
							} else {
								if (SoundHelper.isBluetoothAudioConnected(getApplicationContext())) {
									showBluetoothAudioWarning();
								}
							}
						}
						
						// Marked executed before starting navigation so a re-entrant message
						// during startNavigation cannot repeat the setup.
						handlerCompleteInitializedExecuted = true;
						
						setSwipeEventsDisabled(false);

						if (storedItn != null) {
							Log.i("CompanionActivity", "continue navigation with stored itinerary");
							startNavigation(storedItn, false);
						}
						
						// Most probable path needs the HORIZONT feature and no NOMPP config, and
						// then at least one consumer: the traffic horizon view, the horizon menu,
						// or horizon warnings.
						boolean enableMPP = FeatureManager.Instance().hasFeature(Feature.HORIZONT) && !AppConfigManager.Instance().hasConfig(AppConfig.NOMPP);
						
						if (enableMPP) {
							enableMPP = FeatureManager.Instance().hasFeature(Feature.COMP_TRAFFIC_HORIZON_VIEW) ||
									FeatureManager.Instance().hasFeature(Feature.HORIZONT_MENU) ||
									AppSettingsManager.Instance().isHorizontWarningEnabled();
						}
						
						Log.w("CompanionActivity", "use MPP "+enableMPP);
						Navigation.setUseMostProbablePath(enableMPP, true);
						
						if (AppConfigManager.Instance().hasConfig(AppConfig.BOSCHSPEEDLIMIT)) {
							try {
								// A non-numeric config value is ignored and the camera count limit
								// keeps its current value.
								int cnt = Integer.parseInt(AppConfigManager.Instance().getConfig(AppConfig.BOSCHSPEEDLIMIT));
								SpeedWarner.Instance().setSpeedLimitMapCameraCntLimit(cnt); 
							} catch (Exception e) {
								//ignored
							}
						}
					}
				}
			}
		};
		
		handlerGLThreadUninitComplete = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.i("CompanionActivity", "handlerGLThreasUninitComplete gl "+glInitialized+" act destroyed "+isDestroyed);
				// Runs only after both the GL side and the API singleton are gone; teardown either
				// restarts this activity or kills the process.
				if (!glInitialized && ApiHelper.Instance() == null) {
					if (MTI.Instance() != null)
						MTI.Instance().uninit();			
					if (restartMapActivity) {
						final Intent newIntent = new Intent(CompanionActivity.this, CompanionActivity.class);
						newIntent.putExtra("start", true);
						// finish() precedes startActivity so the old instance goes away and the
						// new one starts with the "start" extra.
						finish();
						startActivity(newIntent);
					} else {
						// The process is killed only when the activity is destroyed and nothing
						// has asked to keep the process alive.
						if (isDestroyed && !doNotKillProcess) {
							Log.i("CompanionActivity", "kill Process");
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				}
			}
		};
		
		storedRouteComparisonHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (storedRouteComparison != null) {
					Log.d("CompanionActivity", "storedRouteComparisonHandler isActivityActive "+isActivityActive+" isMapSwitchingActive "+isMapSwitchingActive+" viewpageractive "+viewPager.isViewPagerActive());
					// The stored comparison stays pending while the activity is inactive, a map
					// switch is running, or the pager is moving; it is consumed once shown, so it
					// opens one dialog.
					if (isActivityActive && !isMapSwitchingActive && !viewPager.isViewPagerActive()) {
						Log.i("CompanionActivity", "storedRouteComparisonHandler execute");
						final RouteComparison rc = storedRouteComparison;
						// Cleared before opening the dialog so a repeated message cannot show the
						// same comparison twice.
						storedRouteComparison = null;				
						openTrafficRerouteDialog(rc);
					}
				}
			}
		};
		
		if (AppSettingsManager.Instance().isDevTestMapviewer()) {
			// Several developer test modes share testHandler; when more than one is enabled, a
			// later block replaces the field and the earlier handler's reschedule goes to the
			// replacing one.
			testHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doMapviewerTest();
					}
					// Repeats every 1000 to 3999 ms for as long as the process lives; there is no
					// stop.
					testHandler.sendEmptyMessageDelayed(0, ((long)(Math.random()*3000)) + 1000);
				}
			};
			testHandler.sendEmptyMessageDelayed(0, (long)(Math.random()*2000));
		}
		
		if (AppSettingsManager.Instance().isDevTestVHP()) {
			vhpTestHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doVHPTest();
					}
					// Repeats every 10000 to 14999 ms.
					vhpTestHandler.sendEmptyMessageDelayed(0, ((long)(Math.random()*5000)) + 10000);
				}
			};
			vhpTestHandler.sendEmptyMessageDelayed(0, (long)(Math.random()*5000));
		}
		
		if (AppSettingsManager.Instance().isDevTestMapviewerZoom()) {
			testHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doMapviewerJumpTest();
					}
					ApiTest.saveMapviewerScreenShot("test");
					testHandler.sendEmptyMessageDelayed(0, 20000);
				}
			};
			testHandler.sendEmptyMessageDelayed(0, 5000);
		}
		
		if (AppSettingsManager.Instance().isDevTestMapviewerBigCities()) {
			testHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doMapviewerBigCitiesTest();
					}
					// Repeats every 100 ms after a 10000 ms start delay.
					testHandler.sendEmptyMessageDelayed(0, 100);
				}
			};
			testHandler.sendEmptyMessageDelayed(0, 10000);
		}

		if (AppSettingsManager.Instance().isDevTestBlitzer()) {
			blitzerTestHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (ApiHelper.isInitialized()) {
						ApiTest.doBlitzerTest();
					}
					blitzerTestHandler.sendEmptyMessageDelayed(0, 2000);
				}
			};
			blitzerTestHandler.sendEmptyMessageDelayed(0, 30000);
		}
		
		if (AppSettingsManager.Instance().isDevTestOrientationChange()) {
			orientationChangeTestHandler = new Handler(Looper.getMainLooper()) {
				private boolean toggle = false;
				@Override
				public void handleMessage(Message msg) {				
					// Alternates landscape and portrait every 30000 ms, starting with portrait.
					if (toggle) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					toggle = !toggle;

					orientationChangeTestHandler.sendEmptyMessageDelayed(0, 30000);
				}
			};
			orientationChangeTestHandler.sendEmptyMessageDelayed(0, 30000);
		}
		
		if (AppSettingsManager.Instance().isDevMemoryLogging()) {
			memoryLogHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					MemoryLogger.Instance().log();
					memoryLogHandler.sendEmptyMessageDelayed(0, 1000);
				}
			};
			memoryLogHandler.sendEmptyMessageDelayed(0, 1000);
		}
		
		if (AppSettingsManager.Instance().isDevDumpNativeHeapEnabled()) {
			dumpNativeHeapHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// The timestamp uses kk, hour 1 to 24, and underscores so the name is valid as
					// a file name, for example native_2020-01-31_14_05_09.txt.
					String timeString = DateFormat.format("yyyy-MM-dd_kk_mm_ss",
							new Date()).toString();
					String userDataPath = SystemManager.searchMaptripRootDir() + "/"
							+ SystemManager.getMaptripDir() + "/user/logs/";
					String filename = userDataPath + "native_" + timeString + ".txt";
					
					File f = new File(filename);
					f.getParentFile().mkdirs();
					
					OutputStream out = null;
					try {
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						out = new BufferedOutputStream(fos);
						// The dump is written straight to the stream's file descriptor, so the
						// buffered wrapper holds no data and is only closed here.
						SystemManager.Instance().debugNativeHeap(fos.getFD());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (out != null)
							try {
								out.close();
							} catch (Exception e) {}
					}
					
					// Repeats every 300000 ms, five minutes, after the first dump at 10000 ms.
					dumpNativeHeapHandler.sendEmptyMessageDelayed(0, 300000);
				}
			};
			dumpNativeHeapHandler.sendEmptyMessageDelayed(0, 10000);
		}
		
		reInitLiveServiceHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				// Retries every 60000 ms until live services report a successful init.
				boolean executed = LiveServiceHelpers.initLiveServices(getResources().getString(R.string.server_liveservices));
				if (!executed) {
					reInitLiveServiceHandler.start(60000);
				}
			}
		});
		
		resetBoschSpeedLimitHandler = new TimeoutHandler(new TimeoutHandlerListener() {

			@Override
			public void timeout() {
				// -1.0 clears the speed limit taken from a map camera once the timeout ends.
				SpeedWarner.Instance().setCameraSpeedlimit(-1.0);
			}
			
		});
		
		hideDestinationArrowHandler = new TimeoutHandler(new TimeoutHandlerListener() {

			@Override
			public void timeout() {
				MapviewerHelper.hideDestinationArrow();
			}
			
		});
		
		badConnectionHandler = new TimeoutHandler("BadConnectionTimeout", new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				double quality = HttpStatisticsManager.getConnectionQuality();
				double avgDelay = HttpStatisticsManager.getConnectionAvgReadDelay();
				
				// When no new connections happened since the last check, quality is not judged on
				// stale data and the check is just rescheduled.
				if (HttpStatisticsManager.getConnectionCnt() == httpStatisticsConnectionCnt) {
					// no new connections since the last check
					badConnectionHandler.start(20000);
				} else {
					// Quality 0 means no connection succeeded; -1 is excluded from the bad range,
					// so only values from just above -1 to below 0.8, or an average read delay
					// above 1000 ms, warn of a bad network.
					if (quality == 0) {
						Toast.makeText(CompanionActivity.this, R.string.no_network, Toast.LENGTH_LONG).show();
						// Lists are reset after each warning so the next check judges only newer
						// connections.
						HttpStatisticsManager.resetConnectionLists();
					} else if ((quality > -1 && quality < 0.8) || avgDelay > 1000) {
						Toast.makeText(CompanionActivity.this, R.string.bad_network, Toast.LENGTH_LONG).show();
						HttpStatisticsManager.resetConnectionLists();
					}
					// Remembers the connection count so the next run can tell whether any traffic
					// happened.
					httpStatisticsConnectionCnt = HttpStatisticsManager.getConnectionCnt();
					badConnectionHandler.start(20000);
				}
			}
		});
		
		if (AppSettingsManager.Instance().doConnectionWarnings()) {
			// The first check is 10000 ms after setup, then every 20000 ms.
			badConnectionHandler.start(10000);
		}
	}

}
