package de.velravik.maptrip;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.extension.ComputationSiteParameters;
import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.android.api.location.LocationLogMode;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.Logging;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.config.BuildConfig;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.BezelSwipeViewPager;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListenerIAP;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.LoggingHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.download.InfoMessageChecker;
import de.velravik.maptrip.download.MapUpdateHelper;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.MaptripInitMode;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarner;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptripapplib.R;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.sound.MaptripTTSManager;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.FileUtil;
import de.velravik.util.Globals;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.Util;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class CompanionActivity extends RequestCompanionPermissionsActivity implements ApiListener,
		ViewPager.OnPageChangeListener, SpeedWarnerListener, VehicleWarnerListener, RouteDataListener,
		NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner, BlitzerWarnerListener,
		ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener,
		PlayServicesClientListener, IBluetoothReconfigureListener {

	private static int currentViewPagerIndex = 0;
	private static boolean reInit = false;
	private static boolean firstApiInit = true;

	private static boolean glInitialized = false;

	private static boolean isActivityActive = false;
	private static boolean delayedDispatcherHandlerReset = false;

	private static NmeaReceiver nmeaReceiver = null;

	private static boolean processWasLost = false;

	private static String maptripStartupDir = null;

	private static MaptripInitMode maptripInitMode = MaptripInitMode.ONBOARD;

	private static String crashLogFile = null;
	private static Vector<PoiSource> offboardPoiSources = new Vector<PoiSource>();

	private ANRWatchDog anrWatchDog;
	private IntentFilter broadCastIntentfilter;
	private Handler storedRouteComparisonHandler;

	private BezelSwipeViewPager viewPager;
	private CompanionPagerAdapter viewPagerAdapter;

	private boolean noLibraryError = false;
	private boolean doNotKillProcess = false;
	private boolean firstStart = true;

	private boolean checkedForNewMapData = false;
	private boolean checkedForInfoMessage = false;
	private boolean finshedActivity = false;

	private boolean intentShowIntro = false;
	private MaptripBroadcastReceiver broadcastReceiver = null;

	private void initApi(Bundle savedInstance) {
		String maptripDir = SystemManager.searchMaptripRootDir();

		String maptripDirPath = maptripDir + "maptrip";
		// A startup directory that is set and not empty overrides the one found under the root
		// directory.
		if (maptripStartupDir != null && maptripStartupDir.length() > 0) {
			maptripDirPath = maptripStartupDir;
		}
        android.util.Log.v("CompanionActivity", "data dir = " + maptripDirPath);
        if (BuildConfig.DoApiLogAll) {
            Logging.configureLogCategory("ROUTING", 100);
            Logging.configureLogCategory("APIINIT", 22);
            Logging.configureLogCategory("TIMER", 100);
            Logging.configureLogCategory("APITIMER", 100);
            Logging.configureLogCategory("API", 22);
            Logging.configureLogCategory("GECO", 22);
            Logging.configureLogCategory("NAVIGATION", 22);
            Logging.configureLogCategory("CALLBACK", 22);
            Logging.configureLogCategory("POIHDL", 100);
            Logging.configureLogCategory("DSV", 100);
            Logging.configureLogCategory("COIARROW", 100);
            Logging.configureLogCategory("MATCHING", 100);
            Logging.configureLogCategory("MEMORYREADER", 100);
            Logging.configureLogCategory("RTGSESSION", 100);
            Logging.configureLogCategory("HTTP", 100);
            Logging.configureLogCategory("LICENCE", 100);
            Logging.configureLogCategory("GLOBAL", 100);
		}

		String apiDataPath = SystemManager.getMaptripDataPath(maptripDirPath) + "data/";

		// Vector mode switches the data path to data_vector.
		if (maptripInitMode != null
				&& maptripInitMode == MaptripInitMode.VECTOR) {
			apiDataPath = SystemManager.getMaptripDataPath(maptripDirPath) + "data_vector/";
			String vectorPath = apiDataPath;
			if (new File(vectorPath).isDirectory()) {
				apiDataPath = vectorPath;
			}
		}

		String apiResourcePath = maptripDirPath + "/res/speechdata/";
		// The speechdata subfolder is used only if it contains the lnggerman folder. Otherwise the
		// plain res folder is used as the resource path.
		if (!new File(apiResourcePath + "lnggerman").isDirectory()) {
			apiResourcePath = maptripDirPath + "/res/";
		}

		String apiOsUserDataPath = maptripDirPath + "/user/";
		String apiTempPath = maptripDirPath + "/temp/";
		String apiMapservicexml = maptripDirPath + "/mapservices.xml";
		String path = maptripDirPath+"/gpsdemo.log";
		
		if(new File(path).exists())
		{
			ApiHelper.setGpsLog(path, LocationLogMode.APP, true);
		}

		// Full initialization runs on a fresh start, when a restart has set reInit, or when the
		// API has never been set up in this process. A recreated activity with saved state skips
		// all of it and keeps the native state from before.
		if ((savedInstance == null) || (reInit == true) || firstApiInit) {
			Log.i("CompanionActivity","onCreate init api & gl surface " + reInit + " " + firstApiInit);

			try {
				ApiHelper.initPaths(maptripDirPath, apiDataPath,
						apiResourcePath, apiOsUserDataPath, apiTempPath,
						apiMapservicexml);
			} catch (UnsatisfiedLinkError e) {
				noLibraryError = true;
				showLibraryErrorDialog();
				return;
			} catch (RuntimeException e) {
				showInitErrorDialog();
				return;
			}

			if ((AppSettingsManager.Instance().isCrashDumpEnabled()
					|| AppConfigManager.Instance().hasConfig(AppConfig.CRASHDUMP)) && !BuildConfig.noBreakpad) {
				ApiHelper.enableCrashDumpWriter();
			}

			if (AppSettingsManager.Instance().isDevFileLoggingEnabled()) {
				// Enable internal file logging.
				LoggingHelper.enableFileLogging();

				// Activate log categories.
				LoggingHelper.configureLogCategories(AppSettingsManager
						.Instance().getDevFileLoggingCategories());
			}

			// Create temp and user directories
			new File(apiTempPath).mkdirs();
			new File(apiOsUserDataPath).mkdirs();
            crashLogFile = apiOsUserDataPath + "crashlog";

			if (BuildConfig.DoFileLogging) {
				// File logging uses crashLogFile with a size limit of 10000000 and a count of 2.
				Logging.enableFileLogging(crashLogFile, 10000000, 2, false);
			}

            File checkVectorData = new File(apiDataPath + "/vector.iid");
            ComputationSiteParameters params = new ComputationSiteParameters();

            // All sites become offboard when the map mode is not onboard, or when a developer has
            // selected offboard init mode. The map is still rendered onboard if vector data exists
            // in the data path. Traffic is turned off in offboard mode.
            if (!AppSettingsManager.Instance().isMapModeOnboard() ||
                    (maptripInitMode == MaptripInitMode.OFFBOARD && AppSettingsManager.Instance().isDevSelectInitMode())){
                params.map = ComputationSite.OFFBOARD;
                params.geocoding = ComputationSite.OFFBOARD;
                params.navigation = ComputationSite.OFFBOARD;
                params.poi = ComputationSite.OFFBOARD;
                params.traffic = ComputationSite.NONE;
                Statistics.Instance().trackActivity("Companion_init_offboard");

                if(checkVectorData.exists())
                    params.map = ComputationSite.ONBOARD;

            }else
                Statistics.Instance().trackActivity("Companion_init_onboard");

            // The NOTMC config turns traffic off in both modes.
            if(AppConfigManager.Instance().hasConfig(AppConfig.NOTMC))
                params.traffic = ComputationSite.NONE;

			// The map activity is marked as not destroyed before the API helper is created.
			AppSettingsManager.Instance().setMapActivityDestroyed(false);
			ApiHelper.createApiHelper(getApplicationContext(), this);

			if (AppSettingsManager.Instance().isDevHttpStatistics()
					|| AppConfigManager.Instance().hasConfig(AppConfig.HTTPSUMMARY)) {
				HttpStatisticsManager.setLogging(true);
			}
			
			if (AppSettingsManager.Instance().isDevHttpStatisticsFileLog()
					|| AppConfigManager.Instance().hasConfig(AppConfig.HTTPDETAIL)) {
				HttpStatisticsManager.setLogging(true);
				HttpStatisticsManager.setFileLogging(true);
			}

			// Multisampling is turned off without OpenGL ES 2.0. It is also turned off above 400
			// dpi unless developer options are enabled.
			int mssFactor = AppSettingsManager.Instance().getDeveloperMultiSampleFactor();

            if (!SystemManager.Instance().isOpenGLES20())
                mssFactor = 0;
            if (SystemManager.Instance().getDisplayDPI() > 400 && !AppSettingsManager.Instance().isDevOptionsEnabled())
                mssFactor = 0;

            // When the app is started by mySPIN, the map has to use a SurfaceView. This is set
            // before initialize so that it takes effect when the view is created.
            if (MySpinHelper.Instance().isStartedByMySpin())
				MapView.mustUseSurfaceView = true;

			ApiHelper.Instance().initialize(params,
					AppSettingsManager.Instance().isStatusBarVisible(), mssFactor);

            // The NMEA log is opened only on the first initialization in a process. Any receiver
            // left over from before is closed first, so at most one file is held open. The file
            // name carries the start time, e.g. GPS_2024_01_31_142530.nmea.
            if (AppSettingsManager.Instance().isDevGpsLog() && firstApiInit) {
                if (nmeaReceiver != null)
                    nmeaReceiver.close();

                nmeaReceiver = new NmeaReceiver();

                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
                String name = String.format("GPS_%s.nmea", sdf.format(cal.getTime()));
                new File(ApiHelper.getUserDataPath() + "/logs").mkdirs();
                nmeaReceiver.open(ApiHelper.getUserDataPath() + "/logs/" + name);
                ApiHelper.Instance().getLocationManager().addNmeaListener(nmeaReceiver);
                // The directory is rescanned so the new log file shows up for the rest of the
                // system.
                SystemManager.Instance().rescanDir(ApiHelper.getUserDataPath());
            }

            //Check if SurfaceView was received, otherwise restart application
            if (ApiHelper.Instance().getGLSurfaceView() == null) {
                Log.e("CompanionActivity", "restart if no gl surface available");
                Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
                // This flag is set before the restart so that finishing this activity does not
                // take the process down with it. The newly started activity then retries the
                // initialization.
                doNotKillProcess = true;
                startActivity(newIntent);
                finishActivity();
            }

            else {

                // The test file is deleted before writing and again afterwards, so a leftover from
                // an earlier run cannot hide a failed write. The file never stays behind.
                if (ApiHelper.getUserDataPath() != null && AppSettingsManager.Instance().doWriteTest()) {
                    String filename = ApiHelper.getUserDataPath() + "writetest.txt";
                    FileUtil.deleteFile(filename);
                    if (!FileUtil.writeTestFile(filename)) {
                        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.dialog_cannot_write_error);
                        builder.setNeutralButton(R.string.ok, null);
                        // Showing the dialog can throw if the activity can no longer show windows.
                        // The exception is dropped so initialization carries on.
                        try {
                            builder.show();
                        } catch (Exception e) {
                        }
                    }
                    FileUtil.deleteFile(filename);
                }
                // firstApiInit is cleared only after a GL surface was obtained. A restart through
                // the start activity therefore repeats the full initialization.
                firstApiInit = false;

            }
        }
	}

	@Override
	protected void onStart() {
        super.onStart();

		if (AppSettingsManager.Instance()==null || ResourceManager.Instance()==null)
            return;

        Log.w("CompanionActivity", "onStart");

		// The license start hook and the IAP listener are set up only on the first start.
		if (LicenseManager.Instance() != null && firstStart) {
			LicenseManager.Instance().onMapActivityStart();

            LicenseManager.Instance().setIAPListener(new LicenseManagerListenerIAP() {
                @Override
                public boolean iapResponse(String message) {
                    // A message is shown only while the activity is not finished and the message
                    // is not blank. Returning true reports that the dialog was actually shown.
                    if (!finshedActivity && message!=null && !message.trim().isEmpty()) {
                        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
                        builder.setTitle(getString(R.string.info));
                        builder.setMessage(message);
                        builder.setNeutralButton(R.string.ok, null);
                        try {
                            builder.show();
                            return true;
                        } catch (Exception e) {
                        }
                    }

                    return false;
                }
            });
		}

		if (AppSettingsManager.Instance().showStartInfoMessage()
				&& !LicenseManager.Instance().isFullLicense()) {
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setTitle(getString(R.string.info));
			builder.setMessage(R.string.map_start_info_message);
			builder.setNegativeButton(R.string.ok, null);

			builder.setPositiveButton(R.string.buy_now,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent newIntent = new Intent(
									CompanionActivity.this,
									ProductsActivity.class);
							startActivity(newIntent);
						}
					});

			try {
				builder.show();
			} catch (Exception e) {
			}

			// The message is marked as shown even if show() threw. It is therefore offered only
			// once.
			AppSettingsManager.Instance().setStartInfoMessageShownDone();
		}

		// This is reset on every start, so GL setup is treated as not yet done after each stop.
		glInitialized = false;

        Log.w("startup", "onStart");
        // The location listener is added only when the API and its location manager exist.
        if (ApiHelper.Instance() != null
                && ApiHelper.Instance().getLocationManager() != null) {
            ApiHelper.Instance().getLocationManager().addListener(this);
        }
	}

	@Override
	protected void onResume() {
        super.onResume();

		// The activity counts as active even when the checks below return early.
		isActivityActive = true;

		// Without a valid API or native library, nothing below may touch the native layer.
		if (noLibraryError || !Util.checkApiValid(this))
			return;

		if (AppSettingsManager.Instance()==null || ApiHelper.Instance()==null)
			return;

		ApiHelper.Instance().onResume();

		if (anrWatchDog == null && !BuildConfig.isDebug()) {
			anrWatchDog = new ANRWatchDog();
			anrWatchDog.start();
		}

		// The receiver is registered again only if it is not registered, which avoids a double
		// registration.
		if (broadcastReceiver != null && !broadcastReceiver.isRegistered)
			registerReceiver(broadcastReceiver, broadCastIntentfilter);

        Log.i("CompanionActivity", "onResume");

        if (viewPagerAdapter != null) {
            for (int i = 0; i < viewPagerAdapter.getCount(); i++)
                viewPagerAdapter.getItem(i).trackActiveFragment();
        }

		showNotification(false, null);
		setTemporaryMute(false);

		// Everything below needs a fully initialized API. It is skipped after a library error,
		// after the activity was finished, or after the process was lost.
		if (finshedActivity || noLibraryError || processWasLost)
			return;

		MySpinHelper.Instance().registerSurfaceView(getActiveSurfaceView());

		// These checks run once for each activity instance, however often it is resumed.
		if (!checkedForNewMapData) {
			checkedForNewMapData = true;
			MapUpdateHelper muh = new MapUpdateHelper(this);
			muh.checkForNewMapData();
		}

		String serverInfoMessage = getString(R.string.server_infomessage);
		// An empty server message string turns the info message check off.
		if (!checkedForInfoMessage && serverInfoMessage.length() > 0) {
			checkedForInfoMessage = true;
			InfoMessageChecker info = new InfoMessageChecker(
					serverInfoMessage, this);
			info.update();
		}

        if (hasAllPermissions())
        {
            ApiHelper.Instance().getLocationManager().enableLocationUpdates();
        }

		// Pending address-picking modes are cleared so that a selection started earlier does not
		// carry over into this resume.
		Globals.ADD_NEW_FAVORITE = false;
		Globals.ADD_NEW_STOPOVER = false;
		Globals.SET_HOME_ADDRESS = false;
		Globals.SET_WORK_ADDRESS = false;
		Globals.SET_EXPRESSFAV1_ADDRESS = false;
		Globals.SET_EXPRESSFAV2_ADDRESS = false;

		if (AppSettingsManager.Instance().isTTSEnabled())
			MaptripTTSManager.Instance().enableTTS(getApplicationContext());

		SpeedWarner.Instance().doManualUpdate();

		if (viewPager != null && !viewPager.isViewPagerActive()) {
			// Posting defers the page restore until the pager has been laid out. The check is
			// repeated because the pager may have become active in the meantime.
			viewPager.post(new Runnable() {

				@Override
				public void run() {
					if (!viewPager.isViewPagerActive()) {
						Log.i("CompanionActivity","onResume notifyFragmentSelected "+currentViewPagerIndex);

						viewPager.setCurrentItem(currentViewPagerIndex, false);
						notifyFragmentSelected(currentViewPagerIndex);
					}
				}
			});
		}

		// This assumes storedRouteComparisonHandler has been set before resume. It is dereferenced
		// without a null check.
		storedRouteComparisonHandler.sendEmptyMessage(0);

		setBanner();

		// The intro tour is opened once. The persistent flag is cleared first so that it is not
		// shown again.
		if (intentShowIntro) {
			AppSettingsManager.Instance().setShowIntroTour(false);
			openAppTourDialog();
			intentShowIntro = false;
		}

		// POI sources collected earlier are switched to offboard only after the API is
		// initialized. Until then they stay queued for a later resume.
		if (ApiHelper.isInitialized()) {
			for (PoiSource poiSource : offboardPoiSources) {
				poiSource.setAllowedDataSites(ComputationSite.OFFBOARD);
			}
			offboardPoiSources.clear();
		}


		// A reset that was requested while the activity was inactive opens the dispatcher dialog
		// here.
		if (delayedDispatcherHandlerReset) {
			openDispatcherDialog();
			delayedDispatcherHandlerReset = false;
		}

        Log.i("CompanionActivity", "onResume end");
	}

    @Override
    public void continueAfterPermissionsGranted() {
        ApiHelper.Instance().getLocationManager().enableLocationUpdates();
        ApiHelper.Instance().getLocationManager().doBestPossibleUpdate();
        ApiHelper.Instance().getLocationManager().doBestPossibleUpdate();
    }

}
