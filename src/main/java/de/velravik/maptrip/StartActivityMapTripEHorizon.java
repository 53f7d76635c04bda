/*
 * Runs the app's start screen once permissions are granted. It first reads exit and reinit flags
 * from the intent extras, then either builds every manager singleton or reuses the existing ones.
 * On each resume it checks storage, GPS and a developer setting, and may unpack resource and data
 * assets on a background task. It then shows the trial-license dialogs and launches the map
 * activity after the splash timeout. The flags stopProcessing, exitApp and reInit are shared by
 * all these paths. The resume continuation needs init to have run first, because it reads the
 * systemManager and appSettingsManager fields set there.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.config.BuildConfig;
import de.velravik.config.BuildConfigAPI;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.PlayStoreManagerListener;
import de.velravik.iabilling.ProductManager;
import de.velravik.iabilling.PurchaseState;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerTestPeriod;
import de.velravik.maptrip.intent.IntentProcessor;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.ApiTest;
import de.velravik.util.Log;
import de.velravik.util.SdCardUpdater;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.Locale;

import org.acra.ACRA;

/**
 * Start screen: shows the trial license dialogs and optionally a splash screen.
 */
public class StartActivityMapTripEHorizon extends RequestStartPermissionsActivity implements TimeoutHandlerListener,
        PlayStoreManagerListener {

    /**
     * These references to the manager singletons are filled by init, either from fresh init/create
     * calls or from the existing Instance() values; the resume path reads them without null
     * checks.
     */
    private AppSettingsManager appSettingsManager;
    private ResourceManager resourceManager;
    private SystemManager systemManager;
    private LicenseManager licenseManager;
    /**
     * Holds the latest intent, set in onCreate and replaced by handleIntent; its extras drive the
     * exit and reInit decisions, and its action and data string feed IntentProcessor during a full
     * reinit.
     */
    private Intent incomingIntent = null;
    private TimeoutHandler timeoutHandler;
    /**
     * Starts true so the first init builds all managers. A handled extra that is present but false
     * clears it, and init sets it back to true if any singleton is null.
     */
    private boolean reInit = true;
    /**
     * Guard checked by the splash, timeout and map-selection paths. It is set on exit, when a
     * blocking dialog is shown or once the map start is scheduled, and cleared at the start of
     * every resume continuation.
     */
    private boolean stopProcessing = false;
    /**
     * Set only by exitApplication; once it is true, handleMapSelection returns without doing
     * anything.
     */
    private boolean exitApp = false;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("StartActivity", "onNewIntent");
        super.onNewIntent(intent);
        // A new intent can still end the app through its exit extras; this only updates
        // incomingIntent and the flags, and init is not run again.
        handleIntent(intent);
    }

    // return true if no further processing from checking extras is needed, f.ex. is exiting application
    private boolean handleIntent(Intent intent) {
        // The five keys are checked in order: a true value halts processing and exits at once,
        // while a present but false value only clears reInit. Example: extras
        // {map_download_abort=false, exit_application=true} clear reInit at the third check and
        // exit at the fourth. Without extras, or without a true exit key, the method returns
        // false.
        boolean handled = true;
        incomingIntent = intent;
        if (getIncomingExtras() != null) {
            // Unlike the other keys, map_download clears reInit by its presence alone; its value
            // is never read.
            if (getIncomingExtras().containsKey("map_download")) {
                reInit = false;
            }
            if (getIncomingExtras().containsKey("eula_refused")) {
                if (getIncomingExtras().getBoolean("eula_refused")) {
                    stopProcessing = true;
                    exitApplication();
                    return handled;
                }
                reInit = false;
            }
            if (getIncomingExtras().containsKey("map_download_abort")) {
                if (getIncomingExtras().getBoolean("map_download_abort")) {
                    stopProcessing = true;
                    exitApplication();
                    return handled;
                }
                reInit = false;
            }
            if (getIncomingExtras().containsKey("exit_application")) {
                if (getIncomingExtras().getBoolean("exit_application")) {
                    stopProcessing = true;
                    exitApplication();
                    return handled;
                }
                reInit = false;
            }
            if (getIncomingExtras().containsKey("map_download_error")) {
                // The default is given explicitly here; the other keys use getBoolean's own
                // default, which is also false.
                if (getIncomingExtras().getBoolean("map_download_error", false)) {
                    stopProcessing = true;
                    exitApplication();
                    return handled;
                }
                reInit = false;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("StartActivity", "onCreate");
        exitApp = false;
        setContentView(R.layout.start_screen);
        // Intent handling and manager setup wait for continueOnCreateAfterPermissionsGranted, so
        // onCreate only sets the layout and stores the intent.
        incomingIntent = getIntent();
        String q = getIntent().getStringExtra("query");
        Log.e("StartActivity", "q=" + q);
    }

    @Override
    public void continueOnCreateAfterPermissionsGranted() {
        // handleIntent runs before init so that the extras can clear reInit, making init reuse the
        // singletons, or end the app before any manager is created.
        handleIntent(getIntent());
        init();
    }

    @Override
    protected void onResume() {
        Log.i("StartActivity", "onResume");
        Statistics.Instance().trackActivity("Start");
        super.onResume();
    }

    @Override
    public void continueOnResumeAfterPermissionsGranted() {
        // Cleared on every resume so that a halt from an earlier resume does not block this one;
        // the checks below set it again where the flow must stop.
        stopProcessing = false;
        systemManager.reset(); // reset cache for storage enabled
        // Without external storage the flow stops here, and dismissing the USB dialog ends the
        // app.
        if (!systemManager.isExternalStorageAvailable()) {
            CommonDialogs.showDeactivateUsbDialog(this, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    exitApplication();
                }
            });
            stopProcessing = true;
            return;
        }
        // check if GPS enabled
        if (!systemManager.isGPSEnabled()) {
            // The GPS dialog cannot be cancelled: OK opens the location settings, and coming back
            // resumes this activity and repeats every check from the top, while Exit ends the app.
            AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.start_gps_required)
                    .setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApplication();
                        }
                    }).show();
            return;
        }
        // The flow is halted and OK opens the developer settings; FLAG_ACTIVITY_NO_HISTORY keeps
        // that settings screen off the back stack.
        if (systemManager.isAlwaysFinishActivitiesOptionEnabled()) {
            // show warning and start developer settings if user reacts
            AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.deactive_developer_option)
                    .setTitle(R.string.attention).setCancelable(false)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(i);
                        }
                    }).show();
            stopProcessing = true;
            return;
        }

        // Returns early only when the EULA is accepted, no map update is wanted and the map mode
        // is selectable and onboard, which here also needs the map downloaded. Example:
        // selectable, not onboard (online) resets the resource update and continues; a
        // non-selectable mode always continues to the resource checks.
        if (appSettingsManager.isEulaAccepted() && (appSettingsManager.isMapDownloaded()
                || (appSettingsManager.isMapModeSelectable() && !appSettingsManager.isMapModeOnboard()))) {
            if (!appSettingsManager.isWantToDoMapUpdate()) {
                // Ok, all done
                if (appSettingsManager.isMapModeSelectable()) {
                    if (appSettingsManager.isMapModeOnboard()) {
                        return; // else continue and verify resources and data
                    }
                    // map mode online: reset resource update
                    appSettingsManager.resetResourceUpdate();
                }
            }
        }
        // check if old version before data and resource update
        if (appSettingsManager.checkResourcesValid()) {
            // If the resources are marked valid but the data check on the root directory fails,
            // both update markers are reset so that the update below runs.
            String maptripRootDir = SystemManager.searchMaptripRootDir();
            if (!SdCardUpdater.checkData(maptripRootDir)) {
                appSettingsManager.resetResourceUpdate();
                appSettingsManager.resetDataUpdate();
            }
        }
        // resources and or data must be updated?
        if (appSettingsManager.mustResourcesBeUpdated() || appSettingsManager.mustDataBeUpdated()) {

            // A result of -1 is treated as unknown and skips the space check. Example: 5,000,000
            // free bytes give a diff of 10,000,000, and integer division 10,000,000/1024/1024
            // passes 9 to the message format.
            long freeBytesOnMaptripPath = (long) SystemManager.Instance().getFreeSpaceOnMaptripPath();
            long resMinBytes = 15000000;
            long diff = resMinBytes - freeBytesOnMaptripPath;
            if (freeBytesOnMaptripPath == -1) {
                diff = 0;
            }
            if (diff > 0) {
                String outofmemory_message = String.format(getResources().getString(R.string.start_outofstorage_res_message), diff / 1024 / 1024);
                AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this)
                        .setMessage(outofmemory_message)
                        .setTitle(R.string.mapdownload_outofstorage_title)
                        .setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitApplication();
                            }
                        });
                // Any exception from show() is swallowed; the dialog then never appears and the
                // flow goes no further.
                try {
                    builder.show();
                } catch (Exception e) {
                }
            } else {
                // The indeterminate, non-cancellable progress dialog covers the background work;
                // the listener dismisses it on the UI thread and then continues with
                // handleMapSelection.
                final ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.start_updating_resources));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                try {
                    pDialog.show();
                } catch (Exception e) {
                }

                ResourceUpdateListener listener = new ResourceUpdateListener() {

                    @Override
                    public void finished() {
                        try {
                            pDialog.dismiss();
                        } catch (Exception e) {
                        }
                        // finally call method to perform our actual work
                        handleMapSelection();
                    }
                };
                // As an inner class, ResourceUpdater reaches this activity's getAssets(), and it
                // reads the update markers again on its own thread.
                ResourceUpdater ru = new ResourceUpdater(listener);
                ru.execute();
            }
        } else {
            // When nothing needs updating, the flow goes straight to the license checks and the
            // map start.
            handleMapSelection();
        }
    }

    private void init() {
        // This handler reports to this activity's timeout(), which leads to handleMapSelection
        // unless processing has been stopped.
        timeoutHandler = new TimeoutHandler(this);
        DownloadTask.initSSL(this);
        // reinit manager singletons if they are lost
        if (SystemManager.Instance() == null || AppSettingsManager.Instance() == null
                || LicenseManager.Instance() == null) {
            reInit = true;
        }
        // Full setup creates every manager in this order. PlayStoreManager gets this activity as
        // its listener (it is removed again in startActivity), the trial-license check is started,
        // and the statistics are started.
        if (reInit) {
            Log.i("StartActivity", "init: do reinit");
            appSettingsManager = AppSettingsManager.initAppSettingsManager(getApplicationContext());
            resourceManager = ResourceManager.initResourceManager(getApplicationContext());
            systemManager = SystemManager.createSystemManager(getApplicationContext());
            licenseManager = LicenseManager.createLicenseManager(getApplicationContext());
            FeatureManager.Instance().applyDevOptionFeatures();
            ProductManager.createProductManager(getApplicationContext());
            PlayStoreManager.createPlayStoreManager(getApplicationContext());
            PlayStoreManager.Instance().addListener(this);
            LicenseManagerTestPeriod.create(getApplicationContext(), 14);
            LicenseManagerTestPeriod.Instance().startCheckLicense();
            Statistics.Instance().start(getApplicationContext());
            licenseManager.setVnrPnr(getString(R.string.vnr), getString(R.string.pnr));
            // Only intents that carry an action reach a freshly reset IntentProcessor with their
            // data string; the TEST action is also routed to ApiTest.
            if (incomingIntent != null && incomingIntent.getAction() != null) {
                Log.i("StartActivity", "intent " + incomingIntent);
                Log.i("StartActivity", "intent action " + incomingIntent.getAction());
                IntentProcessor.reset();
                IntentProcessor.Instance().process(incomingIntent.getDataString());
                if (incomingIntent.getAction() != null && incomingIntent.getAction().equals("de.velravik.maptrip.navi.action.TEST")) {
                    ApiTest.handleTestIntent(incomingIntent);
                }
            }
        } else {
            // On the reuse path the fields just point at the existing singletons, and nothing is
            // started.
            appSettingsManager = AppSettingsManager.Instance();
            resourceManager = ResourceManager.Instance();
            systemManager = SystemManager.Instance();
            licenseManager = LicenseManager.Instance();
        }
        if (appSettingsManager.isDevOptionsEnabled() && appSettingsManager.isDevDebugAll()) {
            BuildConfig.setDebugAll();
            BuildConfigAPI.setDebugAll();
        }
        // appVersion stays null if the package lookup fails, and it is passed to the license
        // manager as null.
        String appVersion = null;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        licenseManager.setVersion(appVersion);
        // Takes the first two characters of the locale's display name in lower case; for example,
        // "English (United States)" gives "en".
        licenseManager.setLng(Locale.getDefault().getDisplayName().substring(0, 2).toLowerCase());
        ProductManager pm = ProductManager.Instance();
        NaviProduct np = pm.getActiveProduct();
        // The statistics custom variables are set only while a product is active, and any failure
        // while setting them is ignored.
        if (np != null) {
            try {
                Statistics.Instance().setCustomVarVisitor(3, "AppVersion",
                        Integer.toString(SystemManager.Instance().getVersionCode()));
                Statistics.Instance().setCustomVarVisitor(4, "NetworkType",
                        SystemManager.Instance().getInternetConnectionType());
            } catch (Exception e) {
            }
        }
    }

    /**
     * A click on the splash stops the timer and hands the click to ResourceManager, which calls
     * back to continue; without a click, the timer's timeout() continues instead. Without a
     * splash_layout view the method continues at once, so every route ends in
     * doAfterSplashScreenShown.
     */
    private void showSplashScreen(int timeout) {
        if (stopProcessing) {
            return;
        }
        View splashLayout = findViewById(R.id.splash_layout);
        if (splashLayout != null) {
            splashLayout.setClickable(true);
            splashLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("startUp", "showSplashScreen click");
                    timeoutHandler.stop();
                    if (stopProcessing) {
                        return;
                    }
                    resourceManager.onSplashScreenClick(StartActivityMapTripEHorizon.this,
                            new ResourceManager.StartScreenShownListener() {

                                @Override
                                public void onStartScreenShown() {
                                    doAfterSplashScreenShown();
                                }
                            });
                }
            });
            timeoutHandler.start(timeout);
        } else {
            doAfterSplashScreenShown();
        }

    }

    @Override
    public void timeout() {
        // A timer that fires after an exit or after a halt does nothing, because of this guard.
        if (stopProcessing) {
            return;
        }
        doAfterSplashScreenShown();
    }

    private void doAfterSplashScreenShown() {
        handleMapSelection();
    }

    /**
     * Returns null when there is no intent; handleIntent checks for this before reading any key.
     */
    private Bundle getIncomingExtras() {
        return incomingIntent == null ? null : incomingIntent.getExtras();
    }

    /**
     * Callback for ResourceUpdater, invoked from onPostExecute on the UI thread once the
     * background work ends.
     */
    interface ResourceUpdateListener {
        void finished();
    }
    class ResourceUpdater extends AsyncTask<Void, Void, Void> {

        private ResourceUpdateListener listener;

        public ResourceUpdater(ResourceUpdateListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.finished();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The markers are checked again inside the background task; when neither is set, the
            // task does nothing and only the listener runs.
            if (AppSettingsManager.Instance().mustResourcesBeUpdated() || AppSettingsManager.Instance()
                    .mustDataBeUpdated()) {
                String maptripDir = SystemManager.searchMaptripRootDir();
                // In selectable map mode a missing root directory falls back to the managed one;
                // otherwise maptripDir can stay null and is passed on unchanged.
                if (AppSettingsManager.Instance().isMapModeSelectable() && maptripDir == null) {
                    maptripDir = SystemManager.getManagedMaptripRootDir();
                }
                boolean updateOk = true;
                boolean isMapModeOnboard = AppSettingsManager.Instance().isMapModeOnboard();
                SdCardUpdater.moveMaptripXmlFiles(maptripDir);
                // resource update from asset
                if (!SdCardUpdater.doAssetUpdate(getAssets(), maptripDir, "res.zip", "res")) { //$NON-NLS-2$
                    updateOk = false;
                }
                // Only the res.zip result decides updateOk and the resource marker; the data and
                // product updates set their own marker or none at all.
                if (updateOk) {
                    AppSettingsManager.Instance().setResourceUpdateDone();
                }
                // data update from asset
                if (!isMapModeOnboard && AppSettingsManager.Instance().mustDataBeUpdated()) {
                    if (SdCardUpdater.doAssetUpdate(getAssets(), maptripDir,
                            ResourceManager.Instance().getResourceDataAsset(), "data")) { //$NON-NLS-2$
                        AppSettingsManager.Instance().setDataUpdateDone();
                    }
                }
                // asset update for the resources of the active product
                NaviProduct np = ProductManager.Instance().getActiveProduct();
                // The product's own resource asset is unpacked without checking the result.
                if (np != null) {
                    String f = np.getResourceAssetFile();
                    SdCardUpdater.doAssetUpdate(getAssets(), maptripDir, f, null);
                }
                // When ACRA is enabled, updateOk is attached to crash reports, and failures while
                // reporting are ignored.
                if (MaptripApplication.isACRAEnabled()) {
                    try {
                        ACRA.getErrorReporter().putCustomData("ResourceUpdate", String.valueOf(updateOk));
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Shows the trial license dialogs if needed and starts the map activity.
     */
    private void handleMapSelection() {
        // Returns early when an exit is pending, processing is halted or the activity is
        // finishing, so no dialog or activity is started for a closing screen.
        if (exitApp || stopProcessing || exitApp) {
            return;
        }
        if(isFinishing()) { // activity is already finishing
            return;
        }
        // On the first start, the info dialog's OK starts the map whatever the license state.
        // Later starts show the expired dialog when unlicensed, which leads to ProductsActivity,
        // and otherwise start the map.
        if (LicenseManagerTestPeriod.Instance().isFirstStart()) {
            // info message
            showLicenseDialog(new Runnable() {
                @Override
                public void run() {
                    startMap();
                }
            });
        } else {
            // check trial period, if license is valid
            if (!LicenseManagerTestPeriod.Instance().isLicensed()) {
                // show dialog with link to product management
                showLicenseExpiredDialog();
            } else {
                startMap();
            }
        }
    }

    private void startMap() {
        stopProcessing = true; // no throwback to this activity anymore
        // The timer created in init is stopped and replaced, so its timeout() cannot trigger a
        // second map selection; the new handler only launches the map activity.
        timeoutHandler.stop();
        // CompanionActivity is reset only when no ApiHelper instance exists.
        if (ApiHelper.Instance() == null) {
            CompanionActivity.reset();
        }
        Log.i("startUp", "startMapAcitivty");
        licenseManager.setOnboard(appSettingsManager.isMapModeOnboard());
        // start the map activity after the splash screen timeout
        timeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {
            @Override
            public void timeout() {
                // FLAG_ACTIVITY_CLEAR_TOP brings back a running map activity and clears the
                // activities above it. After the launch, this activity cancels its async work,
                // finishes and releases the splash image.
                Intent i = new Intent(StartActivityMapTripEHorizon.this, MaptripApplication.getMapActivity());
                i.putExtra("start", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finishAsyncTasks();
                finish();
                uninit();
            }
        });
        timeoutHandler.start(ResourceManager.Instance().getSplashScreenTimeout());
    }

    private void finishAsyncTasks() {
        // The null checks cover calls that come before init has created these fields, for example
        // an exit triggered by handleIntent in the create continuation.
        if (licenseManager != null) {
            licenseManager.cancelQuery();
            licenseManager.setListener(null);
        }
        // The license query is cancelled and its listener detached first, and then the current
        // timer is stopped.
        if(timeoutHandler != null) {
            timeoutHandler.stop();
        }
    }

    private void uninit() {
        // release the splash screen image
        ImageView splashImage = (ImageView) findViewById(R.id.splash_image);
        // Clearing the drawable drops this view's reference to the splash image once the screen is
        // done.
        if (splashImage != null) {
            splashImage.setImageDrawable(null);
        }
    }

    private void exitApplication() {
        // Statistics are closed first. The flags are set so that pending callbacks return early,
        // the async work is cancelled and the activity finished, and then System.exit(0) ends the
        // process.
        Statistics.Instance().exitApplication();
        stopProcessing = true;
        exitApp = true;
        finishAsyncTasks();
        finish();
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key ends the whole process rather than just leaving this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // on back we exit the app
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

    @Override
    public void onActiveProductChange(NaviProduct product) {
        // The given product is compared with the one stored as active in the settings. Only a real
        // change activates it, and a different map content also resets the data-update marker so
        // that the new data assets are unpacked.
        Log.i("StartActivity", "onActiveProductChange");
        ProductManager pm = ProductManager.Instance();
        NaviProduct old_p = pm.getProduct(AppSettingsManager.Instance().getActiveProduct());
        NaviProduct new_p = product;
        if (!new_p.equals(old_p)) {
            Log.i("StartActivity", "onActiveProductChange activateNewProduct");
            // check if it's a completely new map
            if (!new_p.getMapContent().equals(old_p.getMapContent())) {
                Log.i("StartActivity", "onActiveProductChange resetDataUpdate");
                AppSettingsManager.Instance().resetDataUpdate();
            }
            PlayStoreManager.Instance().activateNewProduct();
        }
    }

    @Override
    public void onProductStatusChange(NaviProduct product, PurchaseState purchaseState) {
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch from this activity, whether map, settings or products, first unregisters it
        // from PlayStoreManager and then starts without a transition animation.
        PlayStoreManager.Instance().removeListener(this);
        super.startActivityWithoutAnimation(intent);
    }

    private void showLicenseDialog(final Runnable run) {
        // This trial-info dialog cannot be cancelled and shows the expiry days; OK runs the given
        // action, which handleMapSelection supplies as startMap.
        AlertDialog.Builder ad = AlertDialogBuilderFactory.createAlertDialog(this)
                .setMessage(
                        getString(R.string.license_trial_period_start,
                                LicenseManagerTestPeriod.Instance().getExpiryDays()))
                .setTitle(R.string.license_trial_period).setCancelable(false)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run.run();
                    }
                });
        // The dialog is built through the factory, and any exception from show() is ignored.
        Dialog alert = AlertDialogBuilderFactory.createDialog(ad);
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    private void showLicenseExpiredDialog() {
        // OK opens ProductsActivity; this screen stays open and startMap is not called.
        AlertDialog.Builder ad = AlertDialogBuilderFactory.createAlertDialog(this)
                .setMessage(R.string.license_trial_period_end_login).setTitle(R.string.license_trial_period)
                .setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(StartActivityMapTripEHorizon.this, ProductsActivity.class));
                    }
                });
        // As with the trial-info dialog, any exception from show() is swallowed.
        Dialog alert = AlertDialogBuilderFactory.createDialog(ad);
        try {
            alert.show();
        } catch (Exception e) {
        }
    }
}
