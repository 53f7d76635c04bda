/*
 * Runs the start screen that decides whether and how the map activity is launched. onCreate only
 * sets the layout; once the permission superclass calls back,
 * continueOnCreateAfterPermissionsGranted reads the intent and runs init, which sets up the
 * manager singletons and applies navigation extras. continueOnResumeAfterPermissionsGranted then
 * checks storage, GPS, a developer option and map data. Each failing check shows a blocking
 * dialog; when all pass, activityHandling sends the user to the voucher screen or on to
 * startMapActivity, where debug dialogs may choose a map set, init mode or directory before
 * startMap launches the map after the splash timeout. The shared stopProcessing flag keeps the
 * timeout callback from re-entering this flow, and exitApplication tears everything down and ends
 * the process.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.view.SwitchableMapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.config.BuildConfig;
import de.velravik.config.BuildConfigAPI;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.enums.MaptripInitMode;
import de.velravik.maptrip.intent.IntentProcessor;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.ApiTest;
import de.velravik.util.FileUtil;
import de.velravik.util.KeyHandling;
import de.velravik.util.LimitedQueue;
import de.velravik.util.Log;
import de.velravik.util.LolCat;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is itself the listener of the first TimeoutHandler created in init, so its
 * timeout() reruns activityHandling unless stopProcessing is set.
 */
public class StartActivityIDrive extends RequestStartPermissionsActivity implements TimeoutHandlerListener {
	//~--- fields -------------------------------------------------------------

	private TimeoutHandler	     timeoutHandler;
	private LicenseManager       licenseManager;
	private AppSettingsManager   appSettingsManager;
	/**
	 * Static, so the value outlives this activity instance; the non-reinit branch of init only
	 * fills it when it is still null.
	 */
	private static String        callingAppPackageName = null;
	/**
	 * Set from getIntent() on create and from onNewIntent; getIncomingExtras and init read it.
	 */
	private Intent               incomingIntent        = null;
	private ResourceManager      resourceManager;
	/**
	 * Starts true, and init also forces it true whenever one of the system, settings or license
	 * singletons is missing.
	 */
	private boolean              reInit                = true;
	/**
	 * Set by every blocking dialog, by startMap and by exitApplication; reset at each permitted
	 * resume so the checks can pass on a later resume.
	 */
	private boolean              stopProcessing        = false;
	private SystemManager        systemManager;
	private boolean              noDataDownload        = false;

	//~--- methods ------------------------------------------------------------

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("StartActivity", "onNewIntent");
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	/**
	 * Returns true only when the extras carry exit_application=true, in which case the app is
	 * exited at once; any other intent only replaces incomingIntent.
	 */
	private boolean handleIntent(Intent intent) {
		boolean noUiStart = true;

		this.incomingIntent = intent;

		if ((getIncomingExtras() != null) && getIncomingExtras().containsKey("exit_application")
						&& getIncomingExtras().getBoolean("exit_application")) {
			stopProcessing = true;
			exitApplication();
		} else {
			noUiStart = false;
		}

		return noUiStart;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("StartActivity", "onCreate");

		if (!BuildConfig.isDebug()) {
			noDataDownload = false;
		}

		setContentView(R.layout.start_screen);

	}

	@Override
	public void continueOnCreateAfterPermissionsGranted() {
		// Assigned before init because init reads incomingIntent to forward its extras and action.
		incomingIntent = getIntent();
		handleIntent(getIntent());

		// init assigns systemManager and appSettingsManager, which the resume continuation and the
		// noDataDownload step below dereference.
		init();

		if (noDataDownload) {
			appSettingsManager.setMapDownloaded();
		}
	}

	@Override
	protected void onResume() {
		Log.i("StartActivity", "onResume");

		Statistics.Instance().trackActivity("Start");

		super.onResume();
	}

	@Override
	public void continueOnResumeAfterPermissionsGranted() {
		// Cleared first so that a resume after visiting the settings screens can run the checks
		// and continue normally.
		stopProcessing = false;

		systemManager.reset();

		// The checks run in a fixed order, and only the first failing one shows its dialog;
		// activityHandling runs only when none fails.
		if (systemManager.isExternalStorageAvailable() == false) {
			CommonDialogs.showDeactivateUsbDialog(this, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					exitApplication();
				}
			});
			stopProcessing = true;
		} else if (systemManager.isGPSEnabled() == false) {
			AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.start_gps_required).setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The OK button only opens the location settings; startup stays halted until
					// this method runs again on a later resume.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					exitApplication();
				}
			}).show();
			stopProcessing = true;
		} else if (systemManager.isAlwaysFinishActivitiesOptionEnabled()) {
			AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.deactive_developer_option).setTitle(R.string.attention)
							.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);

					// With NO_HISTORY the developer settings screen is not kept on the back stack
					// once the user leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			}).show();

			stopProcessing = true;
		} else if ((SystemManager.searchMaptripRootDir() == null)
						&&!(BuildConfig.DoSelectMaptripDir && BuildConfig.isDebug())
						&&!appSettingsManager.isDownloadRequired()
						&&!appSettingsManager.isMapModeSelectable()) {
			AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.start_no_card_data).setTitle(R.string.application_start)
							.setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					exitApplication();
				}
			}).show();
			stopProcessing = true;
		} else {
			activityHandling();
		}
	}

	private void init() {
		timeoutHandler = new TimeoutHandler(this);

		DownloadTask.initSSL(this);

		// A missing singleton means the managers have to be built again even though reInit alone
		// would not demand it.
		if ((SystemManager.Instance() == null) ||
						(AppSettingsManager.Instance() == null) ||
						(LicenseManager.Instance() == null)) {
			reInit = true;
		}

		if (reInit == true) {
			if (ApiHelper.Instance() == null) {
				CompanionActivity.reset();
			}

			Log.i("StartActivity", "init: do reinit");
			appSettingsManager = AppSettingsManager.initAppSettingsManager(getApplicationContext());
			resourceManager    = ResourceManager.initResourceManager(getApplicationContext());
			systemManager      = SystemManager.createSystemManager(getApplicationContext());
			licenseManager     = LicenseManager.createLicenseManager(getApplicationContext());

			if (appSettingsManager.useKeyEvents()) {
				KeyHandling.init();
			}

			ProductManager.createProductManager(getApplicationContext());
			FeatureManager.Instance().applyDevOptionFeatures();
			callingAppPackageName = systemManager.getPreviousPackageName();
			licenseManager.setVnrPnr(getString(R.string.vnr), getString(R.string.pnr));

			Statistics.Instance().start(getApplicationContext());

			// handle action
			if (incomingIntent != null) {
				Bundle extras = incomingIntent.getExtras();

				if (extras != null) {
					extras.putString("callingApp", callingAppPackageName);
				}

				resourceManager.setProperties(extras);
			}

			if ((incomingIntent != null) && (incomingIntent.getAction() != null)) {
				Log.i("StartActivity", "intent " + incomingIntent);
				Log.i("StartActivity", "intent action " + incomingIntent.getAction());

				// The data string is processed for every action; for actions ending in NAVIGATE
				// the processor is reset again and fed the extras bundle, so that bundle replaces
				// what the data string produced.
				IntentProcessor.reset();
				IntentProcessor.Instance().process(incomingIntent.getDataString());

				if (incomingIntent.getAction() != null) {
					String action = incomingIntent.getAction();

					IntentProcessor.Instance().processMySpin(incomingIntent);

					if (action.equals("de.velravik.maptrip.navi.action.TEST")) {
						ApiTest.handleTestIntent(incomingIntent);
					} else if (action.endsWith("NAVIGATE")) {
						Statistics.Instance().setReferrer(callingAppPackageName);
						IntentProcessor.reset();
						IntentProcessor.Instance().processBundle(getIncomingExtras());

						Bundle extras = getIncomingExtras();

						if (extras != null) {
							extras.putBoolean("callingAppIntended", true);
							extras.putString("callingApp", callingAppPackageName);
							appSettingsManager.setCallingAppExtras(extras, false);

							licenseManager.setProperties(extras);
							licenseManager.setStandAlone(false);
						}
					}
				}
			}
		} else {

			// application is not restarted, just get instances
			appSettingsManager = AppSettingsManager.Instance();
			resourceManager    = ResourceManager.Instance();
			systemManager      = SystemManager.Instance();
			licenseManager     = LicenseManager.Instance();

			if (callingAppPackageName == null) {
				callingAppPackageName = systemManager.getPreviousPackageName();
			}
		}

		// Debug output for all components is enabled only when both developer options and the
		// debug-all switch are set.
		if (appSettingsManager.isDevOptionsEnabled() && appSettingsManager.isDevDebugAll()) {
			BuildConfig.setDebugAll();
			BuildConfigAPI.setDebugAll();
		}

		if (appSettingsManager.isCallingApp()) {
			// The view lookup is null-checked because the layout may not contain the info message.
			if (findViewById(R.id.start_info_message) != null) {
				findViewById(R.id.start_info_message).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void timeout() {
		if (stopProcessing == false) {

			activityHandling();
		}
	}

	private Bundle getIncomingExtras() {
		return (incomingIntent == null)
					 ? null
					 : incomingIntent.getExtras();
	}

	private void activityHandling() {
		Log.i("startUp", "activityHandling");

		NaviProduct product = ProductManager.Instance().getDefaultProduct();

		// The voucher screen is shown when the default product is not purchased and its test
		// period has either never started (start value 0) or has expired.
		if (!product.isPurchased() && (product.getTestPeriodStart() == 0 || product.isTestPeriodExpired())) {

			// the voucher screen instead of the map; a voucher accepted or the test period started restarts the app
			Intent intent = new Intent(new Intent(this, AlpineVoucherActivity.class));

			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return;
		}

		startMapActivity();
	}

	private void startMapActivity() {
		if (AppSettingsManager.Instance().isDevTestMapSet()) {
			// Root directory and maptrip directory are joined by plain concatenation, and the test
			// paths below append fixed subpaths to the result.
			final String mapDir = SystemManager.searchMaptripRootDir() + SystemManager.getMaptripDir();
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);

			builder.setTitle("Dev Test");
			builder.setMessage("MapSet Test starten? Mit backbutton abbrechen");
			// Each button runs the map-set test on a different source path and shows the log view;
			// cancelling with back starts the map normally instead.
			builder.setNeutralButton("alles", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					startMapSetTest(mapDir, mapDir + "/data/");
					showLogcatOutput();
				}
			});
			builder.setNegativeButton("geocoder", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startMapSetTest(mapDir, mapDir + "/data/mapset/data/routing_geocoder");
					showLogcatOutput();
				}
			});
			builder.setPositiveButton("mapviewer", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMapSetTest(mapDir, mapDir + "/data/mapset/data/mapviewer");
					showLogcatOutput();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					startMap();
				}
			});

			builder.show();
		} else if (AppSettingsManager.Instance().isDevSelectInitMode()) {
			final String             maptripDir   = SystemManager.searchMaptripRootDir() + SystemManager.getMaptripDir();
			final List<MaptripInitMode>	modes        = new ArrayList<MaptripInitMode>();

			// Only modes whose marker file exists are offered: admin.bin for ONBOARD and
			// vector.iid for VECTOR.
			if (FileUtil.fileExists(maptripDir + "/data/mapset/data/routing_geocoder/admin.bin")) {
				modes.add(MaptripInitMode.ONBOARD);
			}

			if (FileUtil.fileExists(maptripDir + "/data_vector/vector.iid")) {
				modes.add(MaptripInitMode.VECTOR);
			}

			FileUtil.getAssetText(this, "serverconfig.json");

			// With no mode found the map starts with the default; with exactly one it is set
			// without asking; only two modes lead to a choice dialog.
			if (modes.size() <= 1) {
				if (modes.size() == 1) {
					CompanionActivity.setMaptripInitMode(modes.get(0));
				}

				startMap();
			} else {
				String         mapDirs[]    = new String[modes.size()];

				for (int i = 0; i < modes.size(); i++) {
					mapDirs[i] = modes.get(i).toString();
				}

				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);

				builder.setTitle("Init Mode");
				builder.setItems(mapDirs, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						CompanionActivity.setMaptripInitMode(modes.get(item));
						startMap();
					}
				});
				builder.setNeutralButton("use default", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startMap();
					}
				});
				// Cancelling the selection exits the whole application, unlike the map-set test
				// dialog, where cancel starts the map.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						exitApplication();
					}
				});

				builder.show();
			}
		} else if (BuildConfig.isDebug() && BuildConfig.DoSelectMaptripDir) {
			final List<String> maptripDirList = SystemManager.getMaptripDirs("maptrip");
			int                len            = maptripDirList.size();

			if (len <= 1) {
				if (len == 1) {
					// A directory whose name ends in "offboard", e.g. ".../maptrip_offboard", sets
					// onboard mode to false; any other name sets it to true.
					appSettingsManager.setMapModeOnboard(!maptripDirList.get(0).endsWith("offboard"));
					CompanionActivity.setMaptripStartupDir(maptripDirList.get(0));
				}

				startMap();
			} else if (len > 1) {
				String[] mapDirs = new String[len];

				maptripDirList.toArray(mapDirs);

				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);

				builder.setTitle("Maptrip Verzeichnis");
				builder.setItems(mapDirs, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						appSettingsManager.setMapModeOnboard(!maptripDirList.get(item).endsWith("offboard"));
						CompanionActivity.setMaptripStartupDir(maptripDirList.get(item));
						startMap();
					}
				});
				builder.setNeutralButton("use default", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startMap();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						exitApplication();
					}
				});

				builder.show();
			}
		} else {
			startMap();
		}
	}

	private void startMap() {
		// Setting the flag before stopping the old handler keeps this activity's own timeout()
		// from calling activityHandling again.
		stopProcessing = true;
		timeoutHandler.stop();

		Log.i("startUp", "startMapAcitivty");

		try {
			// Any exception thrown here is swallowed so that startup goes on without a "path"
			// extra.
			CompanionActivity.setMaptripStartupDir(getIntent().getStringExtra("path"));
		} catch (Exception e) {}

		// The new listener opens the map activity with "start"=true and CLEAR_TOP, then cancels
		// pending work and closes this screen.
		timeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				Intent intent = new Intent(StartActivityIDrive.this, MaptripApplication.getMapActivity());

				intent.putExtra("start", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finishAsyncTasks();
				finish();
			}
		});

		// The map activity therefore opens only after the splash-screen timeout supplied by the
		// resource manager.
		timeoutHandler.start(ResourceManager.Instance().getSplashScreenTimeout());
	}

	private void finishAsyncTasks() {
		// The listener is removed along with the cancelled query so that no late license result
		// reaches a finished activity.
		if (licenseManager != null) {
			licenseManager.cancelQuery();
			licenseManager.setListener(null);
		}

		if (timeoutHandler != null) {
			timeoutHandler.stop();
		}
	}

	/**
	 * Statistics are closed and pending work cancelled before finish(); System.exit(0) then ends
	 * the whole process, not just this activity.
	 */
	private void exitApplication() {
		Statistics.Instance().exitApplication();
		stopProcessing = true;
		finishAsyncTasks();
		finish();
		System.exit(0);
	}

	/**
	 * Exits the application when the back key is pressed.
	 *
	 * @param keyCode the key code
	 * @param event   description of the key event
	 *
	 * @return the result of the superclass handling
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key exitApplication ends the process, so the superclass call is reached
		// only for other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApplication();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs a map-set test in place of the normal start: paths are set, the helper is created with
	 * a listener whose only active callback starts ApiTest.doMapSetTest once the map view exists,
	 * and the GL surface is switched into the map view.
	 */
	private void startMapSetTest(String mapDir, final String sourceMapPath) {
		ApiHelper.initPaths(mapDir);

		// The helper must be created before Instance() is used below, so initialize and
		// switchGLSurfaceView act on the helper that carries this listener.
		ApiHelper.createApiHelper(this, new ApiListener() {
			@Override
			public void onApiNativeException(ApiException e) {}

			@Override
			public void onApiLicenseChanged() {}

			public void onApiInitialized() {}

			public void onApiInitError(ApiError error, String description) {}

			public void onApiUninitialized(boolean b) {}

			public void onApiLicenseError(ApiError error) {}

			public void onSwitchingMapview(boolean b) {}

			public void onMapviewCreated() {
				ApiTest.doMapSetTest(sourceMapPath);
			}

			@Override
			public void onMapLongPressEvent(float f, float f1) {}

			@Override
			public void onMapSingleTapEvent(float x, float y) {}

			@Override
			public void onMapTouchEvent(MotionEvent motionevent) {}
		});


		// create and switch to MapView
		View mapContainer = findViewById(R.id.map);

		if (mapContainer != null) {
			mapContainer.setVisibility(View.VISIBLE);
		}

		// The first three computation sites are ONBOARD and the last two NONE.
		ApiHelper.Instance().initialize(ComputationSite.ONBOARD, ComputationSite.ONBOARD, ComputationSite.ONBOARD,
						ComputationSite.NONE, ComputationSite.NONE);
		ApiHelper.Instance().switchGLSurfaceView((SwitchableMapView) findViewById(R.id.map), null);
	}

	private void showLogcatOutput() {
		// Created on the thread that calls this method, so handler.post in writeLogData runs
		// setText on that thread.
		final Handler  handler = new Handler();
		final TextView tv      = (TextView) findViewById(R.id.logcat);

		if (tv != null) {
			findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);

			LolCat logcatReader = new LolCat(new LolCat.LogcatOut() {
				// The queue is built with capacity 50, which bounds how many log lines the view
				// shows.
				private LimitedQueue <String>queue = new LimitedQueue <String>(50);

				@Override
				public void writeLogData(String logdata) throws IOException {
					queue.add(logdata);

					final StringBuffer buf = new StringBuffer();

					// Walks from the last added entry back to the first, so the newest line
					// appears at the top of the text.
					for (int i = queue.size(); i > 0; --i) {
						String e = queue.get(i - 1);

						// Null entries in the queue are skipped.
						if (e != null) {
							buf.append(e + "\n");
						}
					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							tv.setText(buf.toString());
						}
					});
				}

				@Override
				public void cleanUp() {}
			});

			logcatReader.start();
		}
	}

	@Override
	public void startActivity(Intent intent) {

		// Every startActivity call from this activity, including the settings, voucher and map
		// screens, goes through startActivityWithoutAnimation.
		super.startActivityWithoutAnimation(intent);
	}
}
