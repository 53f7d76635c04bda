/*
 * Startup screen that decides, once permission checks finish, whether to exit, show the EULA, send
 * the user to map download, refresh resources, show trial or upgrade dialogs, or open the map
 * screen. onCreate only stores the intent. continueOnCreateAfterPermissionsGranted reads the exit
 * extras and runs init, which sets up the manager singletons and the timeout handler.
 * continueOnResumeAfterPermissionsGranted then takes either the fast path (doResourceUpdate,
 * checkStartMap, handleMapSelection, startMap) or activityHandling. Init must run before the
 * resume continuation, because systemManager, appSettingsManager and timeoutHandler are only
 * assigned there. The flags stopProcessing, exitApp and reInit are shared by all these steps to
 * stop or shorten later ones.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.config.BuildConfig;
import de.velravik.config.BuildConfigAPI;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.PlayStoreManagerListener;
import de.velravik.iabilling.ProductManager;
import de.velravik.iabilling.PurchaseState;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.intent.IntentProcessor;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.resource.ResourceUpdater;
import de.velravik.resource.ResourceUpdaterListener;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.ApiTest;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;
import de.velravik.util.SdCardUpdater;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.Locale;

public class StartActivityMapTripStore extends RequestStartPermissionsActivity implements PlayStoreManagerListener{
	/**
	 * Created in init; its timeout callback is the only place that opens the map activity, so
	 * startMap only arms it and startMapDownload and checkStartMap stop it.
	 */
	private TimeoutHandler timeoutHandler;
	/**
	 * Latest intent seen by handleIntent, or the creating intent until then; getIncomingExtras
	 * reads its extras.
	 */
	private Intent incomingIntent = null;
	/**
	 * True means init recreates all manager singletons. Extras that show a return from another
	 * screen of the app set it false so existing singletons are reused, but init forces it back to
	 * true if any singleton is missing.
	 */
	private boolean reInit = true;
	/**
	 * Set once the flow has been handed to another screen or aborted; handleMapSelection returns
	 * early while it is set, and each resume continuation clears it first.
	 */
	private boolean stopProcessing =false;
	private boolean exitApp = false;
	/**
	 * Trial or expiry dialog currently shown. It is assigned inside a delayed runnable, so button
	 * handlers must null-check it before dismissing.
	 */
	private Dialog upgradeInfoDlg = null;

	private AppSettingsManager appSettingsManager;
	private LicenseManager licenseManager;
	private SystemManager systemManager;
	
	/**
	 * Re-evaluates the exit extras when the running activity gets a new intent; init is not run
	 * again here.
	 */
	protected void onNewIntent(Intent intent) {
		Log.i("StartActivity", "onNewIntent");
		super.onNewIntent(intent);
		
		handleIntent(intent);
	}
	
	/**
	 * Checks four boolean extras in a fixed order, and the first one set to true exits the
	 * process. One that is present but false only clears reInit. The "map_download" key clears
	 * reInit whatever its value. Example: extras {map_download_abort=false, exit_application=true}
	 * first set reInit false, then exit at the exit_application check. Returns true only when it
	 * exits.
	 */
	private boolean handleIntent(Intent intent) {
		incomingIntent = intent;
		
		if (getIncomingExtras() != null) {
			if (getIncomingExtras().containsKey("map_download")) {
				reInit = false;
			}
			if (getIncomingExtras().containsKey("eula_refused")) {
				if (getIncomingExtras().getBoolean("eula_refused")) {
					stopProcessing = true;
					exitApplication();
					return true;
				}
				else
					reInit = false;
			}
			if (getIncomingExtras().containsKey("map_download_abort")) {
				if (getIncomingExtras().getBoolean("map_download_abort")) {
					stopProcessing = true;
					exitApplication();
					return true;
				}
				else
					reInit = false;
			}
			if (getIncomingExtras().containsKey("exit_application")) {
				if (getIncomingExtras().getBoolean("exit_application")) {
					stopProcessing = true;
					exitApplication();
					return true;
				}
				else
					reInit = false;
			}
			if (getIncomingExtras().containsKey("map_download_error")) {
				if (getIncomingExtras().getBoolean("map_download_error", false)) {
					stopProcessing = true;
					exitApplication();
					return true;
				} 
				else
					reInit = false;
			}
		}
		return false;
	}	
	
	/**
	 * Only sets the layout and stores the intent; all startup decisions wait for the permission
	 * continuations.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.i("StartActivity", "onCreate");
 		// Reset so a leftover true from an earlier exit in the same process does not block
 		// handleMapSelection.
 		exitApp = false;
	    setContentView(R.layout.start_screen);
	    AdWordsConversionReporter.reportWithConversionId(this.getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "2.50", false);
		incomingIntent = getIntent();
		String search = getIntent().getStringExtra("query");
		 
		Log.e("StartActivity", "q=" + search);
    }
    
	/**
	 * handleIntent must run before init, because init reads the reInit value that the extras may
	 * have cleared. It may also exit the process before init runs at all.
	 */
	public void continueOnCreateAfterPermissionsGranted() {
		//this is called when permissions checks are done. Now we have to handle
		//the incoming intents and start the initialization
	    handleIntent(getIntent());
	    init();
		
	}

	protected void onResume() {
    	Log.i("StartActivity", "onResume");
    	Statistics.Instance().trackActivity("Start");
    	super.onResume();
 	}
	
	/**
	 * Clears stopProcessing so this pass can proceed. Each blocking case below sets it again so
	 * queued steps do nothing.
	 */
	public void continueOnResumeAfterPermissionsGranted() {
		stopProcessing = false;
		
		systemManager.reset();
		
		if (!systemManager.isExternalStorageAvailable()) {
			// Without external storage the app cannot continue, and dismissing the dialog ends the
			// process.
			CommonDialogs.showDeactivateUsbDialog(StartActivityMapTripStore.this, new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					exitApplication();
				}
			});
			stopProcessing = true;
		}
		else if (systemManager.isAlwaysFinishActivitiesOptionEnabled()) {
		
			// The dialog cannot be cancelled, and its button only opens the developer settings.
			// The startup flow stays stopped until a later resume finds the option off.
			AlertDialogBuilderFactory.createAlertDialog(this)
			.setMessage(R.string.deactive_developer_option)
			.setTitle(R.string.attention)
			.setCancelable(false)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			})
			.show();
			
			stopProcessing = true;
		}
		else {
			Log.i("StartActivity", "isEulaAccepted " + appSettingsManager.isEulaAccepted() + " isMapDownloaded "
					+ appSettingsManager.isMapDownloaded() + " isMapModeSelectable " + appSettingsManager.isMapModeSelectable()
					+ " isMapModeOnboard " + appSettingsManager.isMapModeOnboard() + " isWantToDoMapUpdate " + appSettingsManager.isWantToDoMapUpdate());
			// Fast path: EULA accepted, no map update requested, and either a map downloaded or a
			// selectable mode set to online. Example: accepted, not downloaded, selectable,
			// onboard false, no update gives the fast path. Anything else goes to
			// activityHandling.
			if (appSettingsManager.isEulaAccepted() && (appSettingsManager.isMapDownloaded() ||
					(appSettingsManager.isMapModeSelectable() && appSettingsManager.isMapModeOnboard() == false)) && !appSettingsManager.isWantToDoMapUpdate()) {
				if (appSettingsManager.isMapModeSelectable()) {
					String mapDir = SystemManager.searchMaptripRootDir();
					// The map root directory is missing. In onboard mode the map must be
					// downloaded first, and the resource update is skipped. In online mode only
					// the resource flag is reset so resources are fetched again.
					if (mapDir == null) {
						if (appSettingsManager.isMapModeOnboard()) {
							startMapDownload();
							return;
						}
						else  {
							appSettingsManager.resetResourceUpdate();
						}
					}
				}
				if (appSettingsManager.checkResourcesValid()) {
					String mapDir = SystemManager.searchMaptripRootDir();
					// Resources are flagged valid, but the data in the map directory fails
					// SdCardUpdater's check. Both update flags are reset so the resources and data
					// are fetched again.
					if (!SdCardUpdater.checkData(mapDir) ) {
						appSettingsManager.resetResourceUpdate();
						appSettingsManager.resetDataUpdate();
					}
				}
				// checkStartMap runs only after the resource update has finished, or at once when
				// none is needed.
				doResourceUpdate(new Runnable() {
					 public void run() {
						 checkStartMap();
					 }					
				});
			}
			else {
				activityHandling();
			}
		}
	}
	
	private void init() {
		// On timeout it opens the map activity with a "start" extra and CLEAR_TOP, stops pending
		// work, finishes this screen and releases the splash image.
		timeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
			public void timeout() {
				Intent intent = new Intent(StartActivityMapTripStore.this, MaptripApplication.getMapActivity());
				intent.putExtra("start", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				StartActivityMapTripStore.this.startActivity(intent);
				StartActivityMapTripStore.this.finishAsyncTasks();
				StartActivityMapTripStore.this.finish();
				uninit();
			}
		});
		
		
		DownloadTask.initSSL(StartActivityMapTripStore.this);
		
		// A missing singleton, for example after the process was restarted, forces a full
		// re-initialisation even when the extras cleared reInit.
		if (SystemManager.Instance() == null || AppSettingsManager.Instance() == null || LicenseManager.Instance() == null) {
			reInit = true;
		}
		if (reInit) {
			if (ApiHelper.Instance() == null) {
				CompanionActivity.reset();
			}
			Log.i("StartActivity", "init: do reinit");
			
			appSettingsManager = AppSettingsManager.initAppSettingsManager(getApplicationContext());
			ResourceManager.initResourceManager(getApplicationContext());
			systemManager = SystemManager.createSystemManager(getApplicationContext());
			licenseManager = LicenseManager.createLicenseManager(getApplicationContext());
			FeatureManager.Instance().applyDevOptionFeatures();
			ProductManager.createProductManager(getApplicationContext());
			PlayStoreManager.createPlayStoreManager(getApplicationContext());
			// Registers this activity for product callbacks. The startActivity override removes it
			// again when this screen hands off.
			PlayStoreManager.Instance().addListener(this);
			Statistics.Instance().start(getApplicationContext());
			
			licenseManager.setVnrPnr(getString(R.string.vnr), getString(R.string.pnr));
			
			// Intent data, mySpin and test actions are processed only during a full
			// re-initialisation and only when the intent has an action.
			if (incomingIntent != null) {
				if (incomingIntent.getAction() != null) {
					Log.i("StartActivity", "intent " + incomingIntent);
					Log.i("StartActivity", "intent action "  + incomingIntent.getAction());
			    	IntentProcessor.reset();
			    	IntentProcessor.Instance().process(incomingIntent.getDataString());
			    	if (incomingIntent.getAction() != null) {
			    		String action = incomingIntent.getAction();
			    		IntentProcessor.Instance().processMySpin(incomingIntent);
			    		if (action.equals("de.velravik.maptrip.navi.action.TEST")) {
			    			ApiTest.handleTestIntent(incomingIntent);
			    		}
			    	}
				}
			}
		}
		else {
			// Reuses the singletons that still exist from the earlier start.
			appSettingsManager = AppSettingsManager.Instance();
			systemManager = SystemManager.Instance();
			licenseManager = LicenseManager.Instance();
		}
		
		if ((appSettingsManager.isDevOptionsEnabled() && appSettingsManager.isDevDebugAll())) {
			BuildConfig.setDebugAll();
			BuildConfigAPI.setDebugAll();
		}
		
		String versionName = null;
		
    	// If the package lookup fails, versionName stays null and is passed on as null.
    	try {
    		versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	
		licenseManager.setVersion(versionName);
    	// Takes the first two letters of the locale's display name, lowercased. Example: "English
    	// (United States)" becomes "en".
    	licenseManager.setLng(java.util.Locale.getDefault().getDisplayName().substring(0, 2).toLowerCase());
		
    	ProductManager productManager = ProductManager.Instance();
    	productManager.startTestPeriodHandling();
	}
	
	private Bundle getIncomingExtras() {
		return incomingIntent == null ? null : incomingIntent.getExtras();
	}

	/**
	 * Slow path for a missing EULA, a required download or a requested update. It reads extras
	 * from getIntent(), the creating intent unless setIntent was called, not from incomingIntent.
	 * If no branch applies, nothing further is started here.
	 */
	private void activityHandling() {
		Log.i("startUp", "activityHandling");
		Bundle bundle = getIntent().getExtras();
		
		if (appSettingsManager.isEulaRequired()) {
			Log.i("startUp", "activityHandling isEulaRequired");
			boolean eulaAccepted = appSettingsManager.isEulaAccepted();
			if (!eulaAccepted) {
				Log.i("startUp", "activityHandling isEulaRequired notaccepted");
				// Each return after starting another screen leaves that screen in charge of the
				// next step.
				Intent intent = new Intent(new Intent(this, EulaActivity.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				Log.i("startUp", "activityHandling start EULA");
				return;
			}
		}
		
		if (appSettingsManager.isDownloadRequired() || appSettingsManager.isWantToDoMapUpdate()) {
			Log.i("startUp", "isDownloadRequired " + appSettingsManager.isDownloadRequired() + " " + appSettingsManager.isWantToDoMapUpdate() + " onboard " + appSettingsManager.isMapModeOnboard());		
			String mapPath = SystemManager.searchMaptripRootDir();
			// With no map directory on storage, the download flag is reset before isMapDownloaded
			// is read below.
			if (mapPath == null) {
				appSettingsManager.resetMapDownload();
			}
			if (bundle != null) {
				boolean mapDownloadError = bundle.getBoolean("map_download_error", false);
				// After a failed download this screen only finishes; it does not end the process
				// as handleIntent does.
				if (mapDownloadError) {
					finish();
					return;
				}
			}
			boolean isMapDownloaded = appSettingsManager.isMapDownloaded();
			Log.i("startUp", "isDownloadRequired isMapDownloaded " + isMapDownloaded);
			if (!isMapDownloaded) {
				startMapDownload();
				return;
			}
		}

		// Reached when no download is required or the map is already downloaded; a pending update
		// still sends the user to the download screen.
		boolean wantMapUpdate = appSettingsManager.isWantToDoMapUpdate();
		Log.i("startUp", "isDownloadRequired wantMapUpdate " + wantMapUpdate);
		if (wantMapUpdate) {
			startMapDownload();
			return;
		}
		 
	}

	/**
	 * Drops the splash drawable so the image is not held after this screen hands off.
	 */
	private void uninit() {
		ImageView splashView = (ImageView) findViewById(R.id.splash_image);
		if (splashView != null) {
			splashView.setImageDrawable(null);
		}
	}
		
	/**
	 * Requires init to have run, since it uses timeoutHandler and licenseManager. It sets
	 * stopProcessing and stops the timer so no later step opens the map over the download screen.
	 */
	private void startMapDownload() {
		Log.i("StartActivity", "startMapDownload");
		stopProcessing = true;
		timeoutHandler.stop();
		licenseManager.cancelQuery();
		Intent intent = new Intent(this, DataDownloadActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		uninit();
	}
	
	private void handleMapSelection() {
		Log.i("StartActivity", "handleMapSelection");
	
		// Skips the choice if the flow was already handed off or the app is exiting.
		if (exitApp || stopProcessing || exitApp)
			return;
		if (appSettingsManager.isMapModeOnboard()) {
			startMap();
		} 
		else if (!isFinishing()) {
			// The counter is read before it is incremented, so the dialog appears on counts 0, 10,
			// 20 and so on. Example: count 7 switches straight to online mode and starts the map,
			// while count 10 shows the dialog.
			int cnt = AppSettingsManager.Instance().getMapSelectionCounter();
			AppSettingsManager.Instance().doMapSelectionCounterInc();
			if (cnt % 10 != 0) {
				appSettingsManager.setMapModeOnboard(false);
				startMap();
			}
			else {
				String message = FileUtil.getAssetText(StartActivityMapTripStore.this, "mapselection", java.util.Locale.getDefault().getLanguage());
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this)
						.setMessage( message)
						.setTitle(R.string.start_mapselection_title)
						.setCancelable(false)
						.setPositiveButton(R.string.start_download_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								startMapDownload();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog){
								Statistics.Instance().trackActivity("MapSelection_Cancel");
								exitApplication();
							}
						});
				// "Later" keeps the current mode and arms the timer with delay 10 instead of the
				// splash timeout.
				builder.setNegativeButton(R.string.start_remember_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						Statistics.Instance().trackActivity("MapSelection_Offboard");
						dialog.dismiss();
						startMap(10);
					}
				});
				// Exceptions from show, for example when the activity window is already gone, are
				// ignored, and the flow simply stops.
				try {
					builder.show();
				}
				catch (Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Stops the timer first so the map cannot open while a dialog is pending. When there is no
	 * active product, no branch runs and the map is not started from here.
	 */
	private void checkStartMap() {
		timeoutHandler.stop();
		Log.i("StartActivity", "checkStartMap");
		licenseManager.setOnboard(appSettingsManager.isMapModeOnboard());
		
		int mySpinDelay = 0;
		// When started by mySpin, the dialogs appear 1000 ms later; otherwise the delay is 0.
		if (MySpinHelper.Instance().isStartedByMySpin()) {
			mySpinDelay = 1000;
		}
		NaviProduct product = ProductManager.Instance().getActiveProduct();
		if (product != null) {
			// Active, unpurchased trial: features are switched on and the dialog shows the
			// remaining days. Upgrade opens ProductsActivity and finishes, while OK continues to
			// map selection.
			if (product.hasTestPeriod() && !product.isTestPeriodExpired() && !product.isPurchased()) {
				product.setFeaturesEnabled(true);
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(ResourceManager.getResourceIdByName(getPackageName(), "layout", "start_upgrade_info"), null);
		
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);

				builder.setCancelable(false);
				builder.setTitle(getString(R.string.upgrade_info_start, product.getTestPeriodRemainingDays()));
				builder.setView(view);
				view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(StartActivityMapTripStore.this, ProductsActivity.class);
						startActivity(intent);
						finish();
						try {
							if (upgradeInfoDlg != null) {
								upgradeInfoDlg.dismiss();
								upgradeInfoDlg = null;
							 }
						}
						catch (Exception e) {
							
						}
					}
				});
				view.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (upgradeInfoDlg != null) {
								 upgradeInfoDlg.dismiss();
								 upgradeInfoDlg = null;
							 }
						}
						catch (Exception e) {
							
						}
						handleMapSelection();
					}
				});
				try {
					Handler handler = new Handler(Looper.getMainLooper());
					// The dialog is created inside the delayed runnable, so upgradeInfoDlg stays
					// null until it fires.
					handler.postDelayed(new Runnable() {
						 public void run() {
							 upgradeInfoDlg = AlertDialogBuilderFactory.createDialog(builder);
							 upgradeInfoDlg.show();
						 }
					}, mySpinDelay);
				}
				catch (Exception e) {
				}
			}
			else if (product.isTestPeriodExpired() && !product.isPurchased()) {
				Statistics.Instance().trackActivity("Start_TestPeriod_expired");
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(ResourceManager.getResourceIdByName(getPackageName(), "layout", "start_upgrade_info_testperiod_end"), null);
						
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
				builder.setCancelable(false);
				builder.setView(view);
				view.findViewById(ResourceManager.getResourceIdByName(getPackageName(), "id", "neg_button")).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Statistics.Instance().trackActivity("Start_TestPeriod_expired_free");
						// Falls back to the default product when nothing has been bought. The
						// switch runs onActiveProductChange directly and then a resource update
						// before map selection.
						NaviProduct newActiveProduct = ProductManager.Instance().getPurchasedHighestPriorityProduct();
						if (newActiveProduct == null)
							newActiveProduct = ProductManager.Instance().getDefaultProduct();
						AppSettingsManager.Instance().setNewActiveProduct(newActiveProduct.getProductId());
						onActiveProductChange(newActiveProduct);
						doResourceUpdate(new Runnable() {
							 public void run() {
								 try {
									if (upgradeInfoDlg != null) {
										upgradeInfoDlg.dismiss();
										upgradeInfoDlg = null;
									 }
								 }
								 catch (Exception e) {
									 
								 }
								 handleMapSelection();
							 }					
						});
					}
				});
				view.findViewById(ResourceManager.getResourceIdByName(getPackageName(), "id", "pos_button")).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (upgradeInfoDlg != null) {
								upgradeInfoDlg.dismiss();
								upgradeInfoDlg = null;
							 }
						}
						catch (Exception e) {
							
						}
						Statistics.Instance().trackActivity("Start_TestPeriod_expired_premium");
						Intent intent = new Intent(StartActivityMapTripStore.this, ProductsActivity.class);
						// "restart_app" tells ProductsActivity this came from the expired-trial
						// dialog.
						intent.putExtra("restart_app", true);
						startActivity(intent);
						finish();
					}
				});
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					 public void run() {
						 upgradeInfoDlg = AlertDialogBuilderFactory.createDialog(builder);
						 upgradeInfoDlg.show();
					 }
				}, mySpinDelay);
			}
			else
				handleMapSelection();
		}
	}
	
	
	/**
	 * Only arms the timer with the splash timeout; the map opens in the timeout callback.
	 */
	private void startMap() {
		timeoutHandler.start(ResourceManager.Instance().getSplashScreenTimeout());
	}
	
	private void startMap(int delay) {
		timeoutHandler.start(delay);
	}
	
	/**
	 * Runs run at once when no update is needed. Otherwise it needs 15,000,000 free bytes, and a
	 * free space of -1 counts as enough. Example: 5,000,000 free gives 10,000,000 missing, shown
	 * as 10,000,000/1024/1024 = 9 by integer division. On a shortage, run is never called and OK
	 * exits the process.
	 */
	private void doResourceUpdate(final Runnable run) {
		Log.i("StartActivity", "doResourceUpdate");
		if (!ResourceUpdater.needsUpdate()) {
			Log.i("StartActivity", "doResourceUpdate need no update");
			run.run();
		}
		else {
			long freeSpace = (long) SystemManager.Instance().getFreeSpaceOnMaptripPath();
			long missingSpace = 15000000 - freeSpace;
			if (freeSpace == -1)
				missingSpace = 0;
			if (missingSpace > 0) {
				Log.i("StartActivity", "doResourceUpdate missing space");
				 String message = String.format(getResources().getString(R.string.start_outofstorage_res_message), missingSpace / 1024 / 1024);
					
				AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this)
						.setMessage( message)
						.setTitle(R.string.mapdownload_outofstorage_title)
						.setCancelable(false)
						
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton){
								StartActivityMapTripStore.this.exitApplication();
							}
						});
				try {
					builder.show();
				}
				catch (Exception e) {
					
				}
			}
			else {
				// The update runs asynchronously behind a non-cancelable progress dialog. finished
				// closes the dialog and then calls run.
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.start_updating_resources));
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(false);
				try {
					MySpinHelper.registerMySpinDialog(pDialog);
					pDialog.show();
				} catch (Exception e) {	}
		
				ResourceUpdater ru = new ResourceUpdater(getApplicationContext(), new ResourceUpdaterListener(){
					public void finished() {
						try {
							Log.i("StartActivity", "doResourceUpdate resourceupdater finished");
							pDialog.dismiss();
						}
						catch (Exception e) {
							
						}
						if (run != null)
							run.run();
					}
				});
				Log.i("StartActivity", "doResourceUpdate resourceupdater start");
				ru.execute();
			}
		}
	}

	/**
	 * The null checks matter because handleIntent can exit the process before init has created
	 * these objects.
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

	/**
	 * Flags are set before System.exit so any callback that still runs sees the app as stopping;
	 * System.exit does not return.
	 */
	private void exitApplication() {
		Statistics.Instance().exitApplication();
		stopProcessing = true;
		exitApp = true;
		finishAsyncTasks();
		finish();
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, so super.onKeyDown is never reached for that key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApplication();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onIabError() {
	}

	@Override
	public void onIabInit() {
		
	}

	/**
	 * Called as a listener and directly from the expired-trial dialog. A product with different
	 * map content resets the resource and data update flags and leaves onboard mode, so matching
	 * maps and resources are fetched again.
	 */
	@Override
	public void onActiveProductChange(NaviProduct newProduct) {
		Log.i("StartActivity", "onActiveProductChange");
		NaviProduct previousActiveProduct = ProductManager.Instance().getProduct(AppSettingsManager.Instance().getActiveProduct());
		NaviProduct newActiveProduct = newProduct;
		if (!newActiveProduct.equals(previousActiveProduct)) {
			Log.i("StartActivity", "onActiveProductChange activateNewProduct");
			if (!newActiveProduct.getMapContent().equals(previousActiveProduct.getMapContent())) {
				Log.i("StartActivity", "onActiveProductChange resetDataUpdate");
				AppSettingsManager.Instance().resetResourceUpdate();
				AppSettingsManager.Instance().resetDataUpdate();
				AppSettingsManager.Instance().setMapModeOnboard(false);
			}
			PlayStoreManager.Instance().activateNewProduct();
		}
	}

	@Override
	public void onProductStatusChange(NaviProduct product, PurchaseState state) {
	}
	
	   /**
   	 * Starts the Activity using the given intent and does NOT invoke any animations
   	 * 
   	 * @param intent the intent given to startActivity()
   	 */
   	@Override
   	public void startActivity(Intent intent) {
       	// Every navigation from this screen first unregisters it from PlayStoreManager, so no
       	// product callbacks arrive after the hand-off.
       	PlayStoreManager.Instance().removeListener(this);
   		super.startActivityWithoutAnimation(intent);
   	}

}
