/*
 * Start screen that runs once the permission base class hands control to its continue hooks: it
 * reads the launching intent, builds or reuses the settings, resource, system and license
 * singletons, checks device preconditions on each resume, and then opens the map activity after a
 * splash delay. Control runs onCreate → continueOnCreateAfterPermissionsGranted (handleIntent,
 * init) and onResume → continueOnResumeAfterPermissionsGranted → activityHandling →
 * startMapActivity → startMap, whose timeout launches the map and finishes this activity. Every
 * blocking dialog sets stopProcessing, the flag that timeout() checks. exitApplication ends the
 * whole process.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.util.Locale;

public class StartActivity extends RequestStartPermissionsActivity implements TimeoutHandlerListener {

	/**
	 * Static, so it outlives this activity instance; init fills it from the system manager, and
	 * the reuse branch only fills it while it is still null.
	 */
	private static String callingAppPackageName = null;
	
	/**
	 * Replaced by onNewIntent; getIncomingExtras and init read extras and action from it.
	 */
	private Intent incomingIntent = null; // during the starting / resuming of the application this is the current intent
	/**
	 * Set in init from the active product and passed on to the license manager as the
	 * map-purchased flag.
	 */
	private boolean isProductPurchased = false; // product is valid and settings are for a purchased product
		
	/**
	 * The first instance, created in init, has this activity as listener; startMap stops it and
	 * replaces it with a handler that opens the map activity.
	 */
	private TimeoutHandler timeoutHandler;
	
	private boolean reInit = true; // if the managers do not exist, do reinit

	/**
	 * Reset to false at the start of each resume check, so a block from an earlier resume does not
	 * carry over.
	 */
	private boolean stopProcessing = false; // if this value will be true, no processes will be started anymore and the activity will be finished in next time
	
	/**
	 * Filled in init, either newly created or taken from the existing singletons;
	 * continueOnResumeAfterPermissionsGranted needs systemManager set, so init must run first.
	 */
	private AppSettingsManager appSettingsManager;
	private ResourceManager resourceManager;
	private SystemManager systemManager;
	private LicenseManager licenseManager;

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("StartActivity", "onNewIntent");
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Returns true only when the extras hold exit_application set to true; in that case processing
	 * stops and the process ends.
	 */
	private boolean handleIntent(Intent intent) {
		boolean handled = true;
		this.incomingIntent = intent;

		if (getIncomingExtras() != null
				&& getIncomingExtras().containsKey("exit_application")
				&& getIncomingExtras().getBoolean("exit_application")) {
			this.stopProcessing = true;
			exitApplication();
		} else {
			handled = false;
		}
		return handled;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("StartActivity", "onCreate");
		// In release builds the flag is always cleared, so setMapDownloaded below is only
		// reachable in debug builds.
		if (!BuildConfig.isDebug()) {
			noDataDownload = false;
		}
		setContentView(R.layout.start_screen);
	}

	@Override
	public void continueOnCreateAfterPermissionsGranted() {
		// Assigned before init because init reads the extras and the action from this field.
		this.incomingIntent = getIntent();
		handleIntent(getIntent());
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
		// Checks run in priority order: storage, GPS, a developer option, then map data. The first
		// failing one shows a non-cancelable dialog and blocks processing; only when all pass does
		// the map start.
		stopProcessing = false;
		systemManager.reset();
		if (!systemManager.isExternalStorageAvailable()) {
			CommonDialogs.showDeactivateUsbDialog(this, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					StartActivity.this.exitApplication();
				}
				
			});
			stopProcessing = true;
		} else if (!systemManager.isGPSEnabled()) {
			AlertDialogBuilderFactory.createAlertDialog(this)
			.setMessage(R.string.start_gps_required)
			.setCancelable(false)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// Opens the location settings without exiting; the dialog cannot be
							// cancelled, so the only other way out is the exit button.
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton(R.string.exit,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									exitApplication();
								}
							})
					.show();
			stopProcessing = true;
		} else if (systemManager.isAlwaysFinishActivitiesOptionEnabled()) {
			AlertDialogBuilderFactory.createAlertDialog(this)
			.setMessage(R.string.deactive_developer_option)
			.setTitle(R.string.attention)
			.setCancelable(false)
			.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
							// NO_HISTORY keeps the settings screen off the back stack once the
							// user leaves it.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							StartActivity.this.startActivity(intent);
						}
					}).show();
			stopProcessing = true;
		} else if (SystemManager.searchMaptripRootDir() == null
				&& (!BuildConfig.DoSelectMaptripDir || !BuildConfig.isDebug())
				&& !appSettingsManager.isDownloadRequired()
				
				&& !appSettingsManager.isMapModeSelectable()
				) {
			AlertDialogBuilderFactory.createAlertDialog(this)
			.setMessage(R.string.start_no_card_data)
			.setTitle(R.string.application_start)
			.setCancelable(false)
			.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							exitApplication();
						}
					}).show();
			stopProcessing = true;
		} else {
			activityHandling();
		}
	}
	
	/**
	 * Debug-only switch; when true, continueOnCreateAfterPermissionsGranted marks the map as
	 * downloaded.
	 */
	private boolean noDataDownload = false;

	/**
	 * Builds fresh managers when reInit is set, otherwise takes the existing singletons, then
	 * feeds version, language, product and statistics data to the license manager.
	 */
	private void init() {
		timeoutHandler = new TimeoutHandler(this);
		DownloadTask.initSSL(this);
		
		// If any of the three singletons is missing, a full rebuild is forced.
		if ((SystemManager.Instance() == null) ||
			(AppSettingsManager.Instance() == null) ||
			(LicenseManager.Instance() == null)) {
			reInit = true;
		}
		
		if (this.reInit) {
			if (ApiHelper.Instance() == null) {
				CompanionActivity.reset();
			}
			Log.i("StartActivity", "init: do reinit");
			appSettingsManager = AppSettingsManager.initAppSettingsManager(getApplicationContext());
			
			resourceManager = ResourceManager.initResourceManager(getApplicationContext());
			systemManager = SystemManager.createSystemManager(getApplicationContext());
			licenseManager = LicenseManager.createLicenseManager(getApplicationContext());
			if (appSettingsManager.useKeyEvents()) {
				KeyHandling.init();
			}
			ProductManager.createProductManager(this.getApplicationContext());
			FeatureManager.Instance().applyDevOptionFeatures();
			callingAppPackageName = systemManager.getPreviousPackageName();
			// The vnr and pnr values come from string resources and go to the license manager
			// before any license data is used.
			licenseManager.setVnrPnr(getString(R.string.vnr), getString(R.string.pnr));
			
			Statistics.Instance().start(getApplicationContext());
			
			// Adds the caller's package name to the extras before handing them to the resource
			// manager; setProperties is also called when there are no extras.
			if (incomingIntent != null) {
				Bundle extras = incomingIntent.getExtras();
				if (extras != null) {
					extras.putString("callingApp", callingAppPackageName);
				}
				resourceManager.setProperties(extras);
			}
			
			if (incomingIntent != null && incomingIntent.getAction() != null) {
				Log.i("StartActivity", "intent " + incomingIntent);
				Log.i("StartActivity", "intent action " + incomingIntent.getAction());
				// The processor is reset before it reads the data URI of this intent.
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
			this.appSettingsManager = AppSettingsManager.Instance();
			this.resourceManager = ResourceManager.Instance();
			this.systemManager = SystemManager.Instance();
			this.licenseManager = LicenseManager.Instance();
			
			if (callingAppPackageName == null) {
				callingAppPackageName = systemManager.getPreviousPackageName();
			}
		}
		
		// Dev debug-all turns on debug output in both build configs.
		if (this.appSettingsManager.isDevOptionsEnabled() && appSettingsManager.isDevDebugAll()) {
			BuildConfig.setDebugAll();
			BuildConfigAPI.setDebugAll();
		}
		if (this.appSettingsManager.isCallingApp() && this.findViewById(R.id.start_info_message) != null) {
			this.findViewById(R.id.start_info_message).setVisibility(View.GONE);
		}
		String versionName = null;
		try {
			// If the package lookup fails, versionName stays null and null is passed to
			// setVersion.
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		licenseManager.setVersion(versionName);
		// Takes the first two letters of the default locale's display name, lowercased; for
		// example, "Deutsch (Deutschland)" gives "de".
		licenseManager.setLng(Locale.getDefault().getDisplayName().substring(0,2).toLowerCase());
		
		ProductManager productManager = ProductManager.Instance();
		String product = appSettingsManager.getActiveProduct();
		NaviProduct naviProduct = productManager.getProduct(product);
		// For an unknown product, isProductPurchased stays false and no license or statistics data
		// is set. A full license needs a product that is both purchased and a navigation product.
		if (naviProduct != null) {
			isProductPurchased = naviProduct.isPurchased();
			licenseManager.setMapPurchased(this.isProductPurchased);
			licenseManager.setDataSource(naviProduct.getMapContent());
			if (naviProduct.isPurchased() && naviProduct.isNavigation()) {
				licenseManager.setFullLicense(true);
			}
			// Statistics visitor variables use slots 1, 3 and 4; any failure while filling them is
			// ignored.
			try {
				Statistics.Instance().setCustomVarVisitor(1, "AppType", licenseManager.isFullLicense() ? "Full" : "Free");
				Statistics.Instance().setCustomVarVisitor(3, "AppVersion", Integer.toString(SystemManager.Instance().getVersionCode()));
				Statistics.Instance().setCustomVarVisitor(4, "NetworkType", SystemManager.Instance().getInternetConnectionType());
			} catch (Exception e) {;}
		}
	}
	
	@Override
	public void timeout() {
		if (!stopProcessing) {
			activityHandling();
		}
	}
	
	private Bundle getIncomingExtras() {
		return incomingIntent == null ? null : incomingIntent.getExtras();
	}
	
	/**
	 * Always delegates to startMapActivity.
	 */
	private void activityHandling() {
		Log.i("startUp", "activityHandling");
		Intent callingIntent = getIntent();
		Bundle extra = callingIntent.getExtras();
		
		startMapActivity();
	}

	
	/**
	 * Picks one of four paths: the dev map-set test, dev init-mode selection, debug map-directory
	 * selection, or a direct start. Each path ends in startMap, a test run, or an exit.
	 */
	private void startMapActivity() {
		if (AppSettingsManager.Instance().isDevTestMapSet()) {
			final String mapDir = SystemManager.searchMaptripRootDir() + SystemManager.getMaptripDir();
			
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
			builder.setTitle("Dev Test");
			// Backing out of this dialog cancels the test and starts the map normally.
			builder.setMessage("MapSet Test starten? Mit backbutton abbrechen");
			builder.setNeutralButton("alles", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startMapSetTest(mapDir, mapDir + "/data/");
					showLogcatOutput();
				}
			});
			builder.setNegativeButton("geocoder", new DialogInterface.OnClickListener() {
				
				@Override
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
				
				@Override
				public void onCancel(DialogInterface dialog) {
					startMap();
				}
			});
			builder.show();
		} else if (AppSettingsManager.Instance().isDevSelectInitMode()) {
			final String mapDir = SystemManager.searchMaptripRootDir() + SystemManager.getMaptripDir();
			
			final List<MaptripInitMode> modes = new ArrayList<MaptripInitMode>();
			// Modes are added only for files that exist, ONBOARD before VECTOR, so a list index
			// maps straight back to a mode.
			if (FileUtil.fileExists(mapDir + "/data/mapset/data/routing_geocoder/admin.bin")) modes.add(MaptripInitMode.ONBOARD);
			if (FileUtil.fileExists(mapDir + "/data_vector/vector.iid")) modes.add(MaptripInitMode.VECTOR);
			String serverconfig = FileUtil.getAssetText(this, "serverconfig.json");
			
			// With no mode the default is used; a single mode is applied without asking. For
			// example, if only vector.iid exists, VECTOR is set and the map starts.
			if (modes.size() <= 1) {
				if (modes.size() == 1) {
					CompanionActivity.setMaptripInitMode(modes.get(0));
				}
				startMap();
			} else {
				String[] items = new String[modes.size()];
				for (int i=0;i<modes.size();i++) {
					items[i] = modes.get(i).toString();
				}
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
				builder.setTitle("Init Mode");
				builder.setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// item is the index of the clicked entry in items, which was built from
						// modes in the same order.
						CompanionActivity.setMaptripInitMode(modes.get(item));
						startMap();
					}
				});
				builder.setNeutralButton("use default", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startMap();
						}
					});
					// Cancelling here exits the app, unlike the test dialog, where cancelling
					// starts the map.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							exitApplication();
						}
					});
					builder.show();
			}
		// code to select a maptrip maps dir
		} else if (BuildConfig.isDebug() && BuildConfig.DoSelectMaptripDir) {
			// A directory whose path ends in "offboard" switches the app to offboard mode; for
			// example, "/sdcard/maptrip_offboard" gives setMapModeOnboard(false).
			final List<String> maptripDirList = SystemManager.getMaptripDirs("maptrip");
			int len = maptripDirList.size();
			
			if (len <= 1) {
				if (len == 1) {
					appSettingsManager.setMapModeOnboard(!maptripDirList.get(0).endsWith("offboard"));
					CompanionActivity.setMaptripStartupDir(maptripDirList.get(0));
				}
				startMap();
			} else if (len > 1) {
				String[] items = new String[len];
				maptripDirList.toArray(items);
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
				builder.setTitle("Maptrip Verzeichnis");
				builder.setItems(items, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int item) {
						appSettingsManager.setMapModeOnboard(!maptripDirList.get(item).endsWith("offboard"));
						CompanionActivity.setMaptripStartupDir(maptripDirList.get(item));
						startMap();
					}
				});
				builder.setNeutralButton("use default", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startMap();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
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
		// Blocks the first handler's timeout from entering activityHandling again, then stops that
		// handler before replacing it.
		stopProcessing = true;
		timeoutHandler.stop();
		
		Log.i("startUp", "startMapAcitivty");
		try {
			// Takes the optional path extra of the launching intent as the startup dir; exceptions
			// are ignored.
			CompanionActivity.setMaptripStartupDir(getIntent().getStringExtra("path"));
		} catch (Exception e) {;}
		timeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			
			@Override
			public void timeout() {
				// After the splash delay, opens the map activity with start=true and CLEAR_TOP,
				// releases pending work and finishes this activity.
				Intent intent = new Intent(StartActivity.this, MaptripApplication.getMapActivity());
				intent.putExtra("start", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				
				finishAsyncTasks();			

				finish();
			}
		});
		// The splash delay comes from the resource manager.
		timeoutHandler.start(ResourceManager.Instance().getSplashScreenTimeout());
	}
	
	/**
	 * Cancels the license query and detaches its listener so no result reaches a finished
	 * activity, then stops the current timeout handler.
	 */
	private void finishAsyncTasks() {
		if (licenseManager != null) {
			licenseManager.cancelQuery();
			licenseManager.setListener(null);
		}
		
		if (timeoutHandler != null) {
			timeoutHandler.stop();
		}
	}
	
	private void exitApplication() {
		Statistics.Instance().exitApplication();
		this.stopProcessing = true;
		
		finishAsyncTasks();
		
		finish();
		// Ends the process, so no code after this call runs.
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always exits the whole process; because of that, the super call is only reached for
		// other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApplication();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * createApiHelper must come before ApiHelper.Instance() below. The listener only reacts when
	 * the map view is created, and then runs the map-set test on subDir; the map view is made
	 * visible before the helper is initialized with onboard computation for the first three sites
	 * and attached to it.
	 */
	private  void startMapSetTest(String maptripPath, final String subDir) {
		ApiHelper.initPaths(maptripPath);
		ApiHelper.createApiHelper(this, new ApiListener() {
			
			@Override
			public void onSwitchingMapview(boolean switchActive) {}

			@Override
			public void onMapviewCreated() {
				ApiTest.doMapSetTest(subDir);
			}

			@Override
			public void onApiUninitialized(boolean doReinit) {}

			@Override
			public void onApiLicenseError(ApiError error) {}

			@Override
			public void onApiLicenseChanged() {}

			@Override
			public void onApiInitialized() {}

			@Override
			public void onApiInitError(ApiError err, String description) {}

			@Override
			public void onApiNativeException(ApiException arg0) {}

			@Override
			public void onMapTouchEvent(MotionEvent event) {}

			@Override
			public void onMapSingleTapEvent(float tapX, float tapY) {}

			@Override
			public void onMapLongPressEvent(float tapX, float tapY) {}
		});
		View map = findViewById(R.id.map);
		if (map != null) {
			map.setVisibility(View.VISIBLE);
		}
		ApiHelper.Instance().initialize(ComputationSite.ONBOARD, ComputationSite.ONBOARD, ComputationSite.ONBOARD, ComputationSite.NONE, ComputationSite.NONE);
		ApiHelper.Instance().switchGLSurfaceView((SwitchableMapView)findViewById(R.id.map), null);
	}
	
	private void showLogcatOutput() {
		// The handler is bound to the thread calling this method, so text updates posted from the
		// log reader run there.
		final Handler handler = new Handler();
		TextView tv = (TextView) findViewById(R.id.logcat);
		
		if (tv != null) {
			findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
			LolCat logcat = new LolCat(new LolCat.LogcatOut() {
				// Created with a limit of 50; every new line rebuilds the whole text.
				private LimitedQueue<String> queue = new LimitedQueue<String>(50);
				@Override
				public void writeLogData(String logData) throws IOException {
					queue.add(logData);
					final StringBuffer buf = new StringBuffer();
					// newest entries first
					for (int i = queue.size(); i > 0; i--) {
						String order = queue.get(i-1);
						if (order != null) {
							buf.append(order + "\n");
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
				public void cleanUp() {
				}
			});
			logcat.start();
		}
	}
	
	
	
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivityWithoutAnimation(intent);
	}
}
