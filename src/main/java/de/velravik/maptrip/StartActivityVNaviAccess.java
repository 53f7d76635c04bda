/*
 * Runs the start screen: once start permissions are granted it sets up or reuses the app-wide
 * managers, reads a navigation target from the launching intent, shows a splash image, and checks
 * storage, GPS, network and roaming. It then updates bundled resources, queries the license server
 * and finally opens the map activity, the map download, the EULA screen, or exits the process.
 * Control runs from onCreate to continueOnCreateAfterPermissionsGranted (handleIntent, then init),
 * and then to continueOnResumeAfterPermissionsGranted (splash, checks, resource update,
 * checkLicense). The splash ending (timeout or click) and the license response can arrive in
 * either order; they meet through splashScreenTimeoutExpired and licenseServerResponse, and
 * whichever comes second calls handleLicenseResponse. The flags stopProcessing and exitApp stop
 * later callbacks once a download, the map start or an exit has begun.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.config.BuildConfig;
import de.velravik.config.BuildConfigAPI;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListener;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;
import de.velravik.util.SdCardUpdater;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;

/**
 * Implements TimeoutHandlerListener so that the splash timer can call timeout(), which moves
 * startup past the splash screen.
 */
public class StartActivityVNaviAccess extends RequestStartPermissionsActivity implements TimeoutHandlerListener {
    /**
     * Holds the intent whose extras drive startup. It is set in onCreate and replaced by
     * handleIntent when a new intent arrives, and it is read by getIncomingExtras and init.
     */
    private Intent incomingIntent = null;
    /**
     * Static, so a "yes" to the roaming question lasts beyond this activity instance until the
     * process ends. exitApplication ends the process with System.exit.
     */
    private static boolean roamingAccepted = false;
    /**
     * Static package name of the app that launched navigation. It is filled in init from
     * systemManager and copied into the extras as "callingApp".
     */
    private static String callingAppPackageName = null;
    private LicenseManager licenseManager;
    /**
     * Set to true as soon as the license query answers, successful or not.
     * doAfterSplashScreenShown reads it to decide whether the response can be handled right away.
     */
    private boolean licenseServerResponse = false;
    /**
     * Set when the license query reports failure. It is passed to every checkStartMapActivity
     * call.
     */
    private boolean licenseServerResponseError = false;
    /**
     * Connection error reported with the last license response. handleLicenseResponse uses it to
     * choose the message and then clears it.
     */
    private boolean licenseServerConnectionError = false;
    /**
     * Guards checkLicense so that only one license query is sent per activity instance, even when
     * the resume flow runs again.
     */
    private boolean licenseQuerySend = false;
    /**
     * Purchase state of the active product, taken in init. It stays false when no product is
     * found.
     */
    private boolean isProductPurchased = false;
    private AppSettingsManager appSettingsManager;
    private ResourceManager resourceManager;
    private SystemManager systemManager;
    /**
     * Created anew in every init call. It is started by showSplashScreen and stopped before any
     * download, map start or exit.
     */
    private TimeoutHandler timeoutHandler;
    /**
     * Becomes true once the splash has ended. After that, a license response that arrives later is
     * handled at once in queryResponse.
     */
    private boolean splashScreenTimeoutExpired = false;
    /**
     * Set by handleIntent when the activity is reached again with known extras. It selects a 1000
     * splash delay and keeps the existing managers in init.
     */
    private boolean shortSplashScreen = false;
    /**
     * Starts as true. When it is false, init reuses the existing singletons instead of creating
     * them again.
     */
    private boolean reInit = true;
    /**
     * Once true, the splash timeout, the splash click, showSplashScreen and handleLicenseResponse
     * stop taking further startup steps.
     */
    private boolean stopProcessing = false;
    /**
     * Marks that the app is exiting, so license responses no longer store errors or open dialogs.
     */
    private boolean exitApp = false;
    /**
     * When true, continueOnCreateAfterPermissionsGranted marks the map as downloaded, and
     * activityHandling no longer resets the download flag when the root directory is missing.
     */
    private boolean noDataDownload = false;

    /**
     * At runtime a new intent is send to activity
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("StartActivity", "onNewIntent");
        super.onNewIntent(intent);
        // Only the flags and incomingIntent are refreshed here. init does not run again, so the
        // managers keep the properties they got from the earlier intent.
        handleIntent(intent);
    }

    /**
     * Handle start up intent
     */
    private boolean handleIntent(Intent intent) {
        // Checks four boolean extras in a fixed order. The first one that is true sets
        // stopProcessing, exits the process and returns true. A key that is present but false only
        // requests the short splash. If "map_download" is present, it gives the short splash
        // whatever its value. With no extras, or no exit request, the result is false; the caller
        // does not use the result.
        incomingIntent = intent;
        if (getIncomingExtras() != null) {
            if (getIncomingExtras().containsKey("map_download")) {
                shortSplashScreen = true;
            }
            if (getIncomingExtras().containsKey("eula_refused")) {
                if (getIncomingExtras().getBoolean("eula_refused") == true) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
            if (getIncomingExtras().containsKey("map_download_abort")) {
                if (getIncomingExtras().getBoolean("map_download_abort") == true) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
            if (getIncomingExtras().containsKey("exit_application")) {
                if (getIncomingExtras().getBoolean("exit_application") == true) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
            if (getIncomingExtras().containsKey("map_download_error")) {
                // Unlike the keys above, this one is read with an explicit default of false, which
                // gives the same result when the value is missing or not a boolean.
                if (getIncomingExtras().getBoolean("map_download_error", false) == true) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
        }

        return false;
    }


    /**
     * Called, when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the layout and the intent are set up here. Everything that needs the managers waits
        // for the permission callbacks.
        super.onCreate(savedInstanceState);
        Log.i("StartActivity", "onCreate");

        if (!BuildConfig.isDebug()) {
            // if release is done no data download option should be used
            noDataDownload = false;
        }
        // exitApp and shortSplashScreen are reset because these instance fields could carry over
        // only through this object. handleIntent sets them again later.
        exitApp = false;
        shortSplashScreen = false;
        setContentView(R.layout.start_screen);
        // Stored here so that getIncomingExtras works before handleIntent runs.
        incomingIntent = getIntent();
    }

    @Override
    public void continueOnCreateAfterPermissionsGranted() {
        // handleIntent must run before init, because shortSplashScreen decides reInit, and reInit
        // decides whether the managers are created again.
        handleIntent(getIntent());

        if (shortSplashScreen) {
            // A short splash means the app has been through startup already. The singletons are
            // reused unless init finds one of them missing.
            reInit = false;
        }

        init();

        if (noDataDownload) {
            // Runs after init, because appSettingsManager is assigned there.
            appSettingsManager.setMapDownloaded();
        }
    }

    @Override
    protected void onResume() {
        Log.i("StartActivity", "onResume");
        // Only records statistics here. The real resume work is done in
        // continueOnResumeAfterPermissionsGranted once permissions are confirmed.
        Statistics.Instance().trackActivity("Start");

        super.onResume();
    }

    @Override
    public void continueOnResumeAfterPermissionsGranted() {
        // Cleared so that a repeated run, for example after "yes" in the roaming dialog, can take
        // the startup steps again.
        stopProcessing = false;
        systemManager.reset();

        // show splash screen
        if (shortSplashScreen) {
            // A fixed 1000 is used on a re-entry. Otherwise the delay comes from the resource
            // configuration.
            showSplashScreen(1000);
        } else {
            showSplashScreen(resourceManager.getSplashScreenTimeout());
        }

        // A full license skips the network and roaming checks. Otherwise
        // checkNetworkAndRoamingHandling returns false while it shows a dialog, and this method
        // stops here; the dialog buttons then decide whether it runs again or the app exits.
        if (licenseManager.isFullLicense() || checkNetworkAndRoamingHandling()) {

            if (!systemManager.isExternalStorageAvailable()) {
                AlertDialogBuilderFactory.createAlertDialog(StartActivityVNaviAccess.this);
                CommonDialogs.showDeactivateUsbDialog(StartActivityVNaviAccess.this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitApplication();
                    }
                });
                // Stops the splash timeout from moving startup on while the storage dialog is
                // open. Dismissing that dialog exits the app.
                stopProcessing = true;
            } else if (!systemManager.isGPSEnabled()) {
                // OK only opens the location settings screen and leaves this activity in place.
                // Exit ends the process.
                AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(StartActivityVNaviAccess.this);
                builder.setMessage(R.string.start_gps_required).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApplication();
                    }
                });

                // Any exception thrown while showing the dialog is ignored, and startup does not
                // go further in this call.
                try {
                    AlertDialogBuilderFactory.createDialog(builder).show();
                } catch (Exception ex) {
                    // empty
                }

            } else if (appSettingsManager.isEulaAccepted()) {
                // The rest runs only after the EULA has been accepted. Otherwise activityHandling
                // starts the EULA screen once the splash ends.
                String mapDir = SystemManager.searchMaptripRootDir();
                // If no root directory is found, onboard mode starts the map download and skips
                // the license check. Any other mode marks the resources for a new update so that
                // the directory gets filled.
                if (mapDir == null) {
                    if (appSettingsManager.isMapModeOnboard()) {
                        startMapDownload();
                        return;
                    } else {
                        appSettingsManager.resetResourceUpdate();
                    }
                }
                // check for previous failing update and try it again
                if (appSettingsManager.checkResourcesValid() && !SdCardUpdater.checkData(SystemManager.searchMaptripRootDir())) {
                    appSettingsManager.resetResourceUpdate();
                    appSettingsManager.resetDataUpdate();
                }

                // resource update handling
                if (appSettingsManager.mustResourcesBeUpdated() || appSettingsManager.mustDataBeUpdated()) {

                    // out of storage check
                    long freeSpace = (long) SystemManager.Instance().getFreeSpaceOnMaptripPath();
                    // Free space is checked against a fixed byte threshold. Example: 10000000 free
                    // gives 5000000 missing, and the message shows 5000000/1024/1024 = 4 (integer
                    // division). A result of -1 means the free space is unknown and the update
                    // goes ahead.
                    long missingSpace = 15000000 - freeSpace;
                    if (freeSpace == -1) {
                        missingSpace = 0; // failsafe
                    }

                    if (missingSpace > 0) {
                        String message = String.format(getResources().getString(R.string.start_outofstorage_res_message),
                                missingSpace / 1024 / 1024);

                        // Without enough space the app cannot go on: the only button exits, and no
                        // license check is started.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                                .setTitle(R.string.mapdownload_outofstorage_title).setCancelable(false)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApplication();
                                    }
                                });
                        try {
                            builder.show();
                        } catch (Exception ex) {
                            // empty
                        }
                    } else {
                        // do the resource update
                        final ProgressDialog pDialog = new ProgressDialog(StartActivityVNaviAccess.this);
                        // The dialog cannot be cancelled, so the user waits until the background
                        // update calls the listener, which dismisses it.
                        pDialog.setMessage(getString(R.string.start_updating_resources));
                        pDialog.setIndeterminate(true);
                        pDialog.setCancelable(false);
                        try {
                            pDialog.show();
                        } catch (Exception ex) {
                            // empty
                        }

                        // finished() runs on the UI thread after the background work. The license
                        // query therefore starts only after the resources are updated, even when
                        // the update failed.
                        ResourceUpdateListener listener = new ResourceUpdateListener() {
                            @Override
                            public void finished() {
                                try {
                                    pDialog.dismiss();
                                } catch (Exception ex) {
                                    // empty
                                }
                                checkLicense();
                            }
                        };

                        // Runs ResourceUpdater in the background so the files are unpacked off the
                        // UI thread.
                        ResourceUpdater ru = new ResourceUpdater(listener);
                        ru.execute();
                    }
                } else {
                    // No update is pending, so the license query starts directly.
                    checkLicense();
                }
            }
        }
    }

    private void init() {
        // A new handler is created for each init, even when the managers are reused.
        timeoutHandler = new TimeoutHandler(this);
        DownloadTask.initSSL(this);

        // If any singleton is missing, for example after the process was restarted, everything is
        // created again regardless of shortSplashScreen.
        if (SystemManager.Instance() == null || AppSettingsManager.Instance() == null || LicenseManager.Instance() == null) {
            reInit = true;
        }
        if (reInit) {
            Log.i("StartActivity", "init: do reinit");
            // Creation order matters: the code below uses systemManager, licenseManager and
            // appSettingsManager from this block, and ProductManager.Instance() is read later in
            // init.
            appSettingsManager = AppSettingsManager.initAppSettingsManager(this.getApplicationContext());
            resourceManager = ResourceManager.initResourceManager(this.getApplicationContext());
            systemManager = SystemManager.createSystemManager(this.getApplicationContext());
            licenseManager = LicenseManager.createLicenseManager(this.getApplicationContext());
            ProductManager.createProductManager(this.getApplicationContext());
            PlayStoreManager.createPlayStoreManager(this.getApplicationContext());
            callingAppPackageName = systemManager.getPreviousPackageName();
            licenseManager.setVnrPnr(getString(R.string.vnr), getString(R.string.pnr));

            Statistics.Instance().start(getApplicationContext());

            // The extras, with "callingApp" added, are handed to the resource manager. With no
            // extras, null is passed.
            if (incomingIntent != null) {
                Bundle extras = incomingIntent.getExtras();
                if (extras != null) {
                    extras.putString("callingApp", callingAppPackageName);
                }
                resourceManager.setProperties(extras);
            }

            // additional intent stuff
            if (incomingIntent != null && incomingIntent.getAction() != null) {
                Log.i("StartActivity", "intent " + incomingIntent);
                Log.i("StartActivity", "intent action " + incomingIntent.getAction());

                if (incomingIntent.getAction() != null) {
                    String action = incomingIntent.getAction();
                    // A NAVIGATE intent from another app passes its extras on as they are.
                    // setCallingAppExtras gets false here and true in the VIEW branches, and
                    // standalone is set to false, so handleMapSelection skips its own license
                    // check in online mode.
                    if (action.endsWith("NAVIGATE")) {
                        Statistics.Instance().setReferrer(callingAppPackageName);

                        Bundle extras = getIncomingExtras();
                        if (extras != null) {
                            extras.putBoolean("callingAppIntended", true);
                            extras.putString("callingApp", callingAppPackageName);
                            appSettingsManager.setCallingAppExtras(extras, false);
                            licenseManager.setProperties(extras);

                            licenseManager.setStandAlone(false);
                        }
                    } else if (appSettingsManager.isConsumeGoogleNavigationIntent() &&
                            action.equals(Intent.ACTION_VIEW)) { // google.navigation:q=Musterstraße+100+12345
                        String data = incomingIntent.getDataString();

                        if (data.startsWith("google.navigation")) {

                            // check for &ll= parameter
                            int startPos = data.indexOf("ll=");
                            int endPos = -1;
                            if (startPos != -1) {
                                startPos += 3;
                            } else {
                                startPos = data.indexOf("q=");
                                if (startPos != -1) {
                                    startPos += 2;
                                }
                            }

                            endPos = data.indexOf("&", startPos);
                            if (endPos == -1) {
                                endPos = data.length();
                            }

                            String poi = null;
                            try {
                                poi = URLDecoder.decode(data.substring(startPos, endPos), "UTF-8");
                            } catch (Exception e) {
                                // empty
                            }

                            if (poi != null) {
                                // Exactly two comma-separated values are needed. Any other count
                                // ignores the intent.
                                String[] pos = poi.split(",");
                                if (pos.length == 2) {
                                    Bundle extras = new Bundle();
                                    boolean parseSuccess = true;

                                    // The numbers are parsed only to check them. The original
                                    // strings go into the extras unchanged.
                                    try {
                                        Double.parseDouble(pos[0]);
                                        Double.parseDouble(pos[1]);
                                    } catch (Exception ex) {
                                        parseSuccess = false;
                                    }

                                    if (parseSuccess) {
                                        // The first value is stored as ycoord and the second as
                                        // xcoord. For "52.5,13.4", ycoord is "52.5" and xcoord is
                                        // "13.4".
                                        extras.putString("xcoord", pos[1]);
                                        extras.putString("ycoord", pos[0]);
                                        extras.putString("projection", "WGS84");

                                        extras.putBoolean("callingAppIntended", true);
                                        // true marks the extras as built from a parsed URI.
                                        // Standalone mode below makes handleMapSelection check the
                                        // license itself in online mode.
                                        appSettingsManager.setCallingAppExtras(extras, true);
                                        licenseManager.setProperties(extras);

                                        licenseManager.setStandAlone(true);
                                    }
                                }
                            }
                        } else if (appSettingsManager.isConsumeHTMLNavigationIntent()) {
                            if (data.startsWith("http://maps.vendor.example/Navi/navigate.html")) {
                                // The pattern needs an optional sign, digits, a dot and digits.
                                // "lat=-33.85" matches; "lat=52" without a decimal part does not,
                                // and then the intent is ignored.
                                String floatingPoint = "([\\-\\+]?\\d+\\.\\d+)";
                                Pattern patternLat = Pattern.compile("lat=" + floatingPoint);
                                Pattern patternLon = Pattern.compile("lon=" + floatingPoint);

                                Matcher matcherLat = patternLat.matcher(data);
                                Matcher matcherLon = patternLon.matcher(data);

                                String lat = null;
                                String lon = null;

                                try {
                                    // Both parameters have to be found. If the lon search fails,
                                    // the lat search is skipped and both stay null.
                                    if (matcherLon.find() && matcherLat.find()) {
                                        lon = matcherLon.group(1);
                                        lat = matcherLat.group(1);
                                    }
                                } catch (IllegalStateException e) {
                                    // empty
                                }
                                Log.i("StartActivity", "match " + lat + " " + lon);
                                if (lon != null && lat != null) {
                                    Bundle extras = new Bundle();
                                    extras.putString("xcoord", lon);
                                    extras.putString("ycoord", lat);
                                    extras.putString("projection", "WGS84");

                                    extras.putBoolean("callingAppIntended", true);
                                    appSettingsManager.setCallingAppExtras(extras, true);
                                    licenseManager.setProperties(extras);

                                    licenseManager.setStandAlone(true);
                                }
                            }
                        } else if (data.startsWith("geo")) { // geo:0,0?q=52.2521,12.6128(Label+Name)
                            // With "?q=" the point comes after the query key. Otherwise parsing
                            // starts at index 4, just after "geo:". Example: "geo:48.1,11.5?z=10"
                            // starts at 4 and ends at the '?', giving "48.1,11.5".
                            int startPos = data.indexOf("?q=");
                            int endPos = -1;
                            if (startPos > 0) {
                                startPos += 3;
                            } else {
                                startPos = 4;
                            }

                            endPos = data.indexOf("&", startPos);
                            // The value ends at whichever of '&' or '?' comes first after
                            // startPos, or at the end of the string.
                            int queryPos = data.indexOf("?", startPos);
                            if (queryPos != -1 && (endPos == -1 || queryPos < endPos)) {
                                endPos = queryPos;
                            }
                            if (endPos == -1) {
                                endPos = data.length();
                            }

                            String poi = null;
                            try {
                                poi = URLDecoder.decode(data.substring(startPos, endPos), "UTF-8");
                            } catch (Exception e) {
                                // empty
                            }

                            if (poi != null) {
                                // A trailing label such as "(Label+Name)" is cut off before the
                                // pair is split.
                                int labelPos = poi.indexOf('(');
                                if (labelPos != -1) {
                                    poi = poi.substring(0, labelPos).trim();
                                }
                                // The same checks and coordinate order as the first URI branch
                                // apply: first value ycoord, second xcoord.
                                String[] pos = poi.split(",");
                                if (pos.length == 2) {
                                    Bundle extras = new Bundle();
                                    boolean parseSuccess = true;

                                    try {
                                        Double.parseDouble(pos[0]);
                                        Double.parseDouble(pos[1]);
                                    } catch (Exception ex) {
                                        parseSuccess = false;
                                    }

                                    if (parseSuccess) {
                                        extras.putString("xcoord", pos[1]);
                                        extras.putString("ycoord", pos[0]);
                                        extras.putString("projection", "WGS84");

                                        extras.putBoolean("callingAppIntended", true);
                                        appSettingsManager.setCallingAppExtras(extras, true);
                                        licenseManager.setProperties(extras);

                                        licenseManager.setStandAlone(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Re-entry: the singletons that already exist are reused, and the intent extras are
            // not applied again.
            appSettingsManager = AppSettingsManager.Instance();
            resourceManager = ResourceManager.Instance();
            systemManager = SystemManager.Instance();
            licenseManager = LicenseManager.Instance();

            // The calling package is static, so it is looked up again only when it was never set
            // in this process.
            if (callingAppPackageName == null) {
                callingAppPackageName = systemManager.getPreviousPackageName();
            }
        }


        // Turning on the developer debug-all option switches full debugging on in both build
        // configuration classes.
        if (appSettingsManager.isDevOptionsEnabled()) {
            if (appSettingsManager.isDevDebugAll()) {
                BuildConfig.setDebugAll();
                BuildConfigAPI.setDebugAll();
            }
        }
        // When started by a calling app, the start screen's info message is hidden. The null check
        // covers layouts that have no such view.
        if (appSettingsManager.isCallingApp() && findViewById(R.id.start_info_message) != null) {
            findViewById(R.id.start_info_message).setVisibility(View.GONE);
        }

        // set license properties
        String version = null;
        try {
            // If the package lookup fails, the stack trace is printed and null is passed as the
            // version.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        licenseManager.setVersion(version);
        // Takes the first two letters of the default locale's display name in lower case. For
        // example, "English (United States)" gives "en".
        licenseManager.setLng(Locale.getDefault().getDisplayName().substring(0, 2).toLowerCase());
        ProductManager productManager = ProductManager.Instance();
        String activeProduct = appSettingsManager.getActiveProduct();
        // The product is looked up by the active product id. If none is found, isProductPurchased
        // stays false and the statistics variables below are not set.
        NaviProduct product = productManager.getProduct(activeProduct);
        if (product != null) {
            isProductPurchased = product.isPurchased();
            licenseManager.setMapPurchased(isProductPurchased);
            licenseManager.setDataSource(product.getMapContent());

            // A full license is granted only for a purchased navigation product. This code never
            // resets it to false.
            if (product.isPurchased() && product.isNavigation()) {
                licenseManager.setFullLicense(true);
            }

            // set custom vars for statistics
            try {
                // Visitor variable slots 1, 3 and 4 get the app type, the version code and the
                // network type. Any exception is ignored, so statistics cannot stop startup.
                Statistics.Instance().setCustomVarVisitor(1, "AppType", licenseManager.isFullLicense() ? "Full" : "Free");
                Statistics.Instance().setCustomVarVisitor(3, "AppVersion", Integer.toString(SystemManager.Instance().getVersionCode()));
                String nwType = SystemManager.Instance().getInternetConnectionType();
                Statistics.Instance().setCustomVarVisitor(4, "NetworkType", nwType);
            } catch (Exception e) {
                // empty
            }
        }
    }

    /**
     * Shows the splash screen.
     */
    private void showSplashScreen(int delay) {
        // Does nothing once processing has stopped, so a download or exit that is already under
        // way is not overridden.
        if (!stopProcessing) {
            Uri splashUri = resourceManager.getSplashScreenUri();

            // With no splash image configured, startup goes on at once, without a timer or a click
            // handler.
            if (splashUri != null) {

                ImageView splashView = (ImageView) findViewById(R.id.splash_image);
                splashView.setImageURI(splashUri);

                // set onclick listener
                splashView.setClickable(true);
                // A click stops the timer and lets the resource manager handle it. Startup goes on
                // only when the manager reports back through onStartScreenShown.
                splashView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("startUp", "showSplashScreen click");
                        timeoutHandler.stop();
                        if (!stopProcessing) {
                            resourceManager.onSplashScreenClick(StartActivityVNaviAccess.this,
                                    new ResourceManager.StartScreenShownListener() {
                                        @Override
                                        public void onStartScreenShown() {
                                            doAfterSplashScreenShown();
                                        }
                                    });
                        }
                    }
                });

                // Reset before the timer starts, so a license response waits until the splash has
                // really ended.
                splashScreenTimeoutExpired = false;

                timeoutHandler.start(delay);
            } else {
                doAfterSplashScreenShown();
            }
        }
    }

    @Override
    public void timeout() {
        if (!stopProcessing) {
            doAfterSplashScreenShown();
        }
    }

    private void doAfterSplashScreenShown() {
        // The flag is set before activityHandling, so a license response that arrives later is
        // handled at once. A response that is already here is handled right now. This covers both
        // orders.
        splashScreenTimeoutExpired = true;
        activityHandling();
        if (licenseServerResponse) {
            handleLicenseResponse();
        }
    }

    private Bundle getIncomingExtras() {
        // Returns null when no intent has been stored, and otherwise the intent's extras, which
        // may also be null.
        if (incomingIntent == null)
            return null;
        return incomingIntent.getExtras();
    }

    /**
     * Handles map download and EULA.
     */
    private void activityHandling() {
        Log.i("startUp", "activityHandling");
        // Reads the activity's own intent, not incomingIntent, to look up the "map_download_error"
        // flag.
        Bundle bundle = this.getIntent().getExtras();
        // show EULA
        if (appSettingsManager.isEulaRequired()) {
            boolean eulaAccepted = appSettingsManager.isEulaAccepted();
            // Starts the EULA screen and returns, so the download and update checks below wait
            // until the EULA has been dealt with.
            if (!eulaAccepted) { // no EULA accepted
                Intent intent = new Intent(new Intent(StartActivityVNaviAccess.this, EulaActivity.class));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                Log.i("startUp", "activityHandling start EULA");
                return;
            }
        }

        // show download
        if (appSettingsManager.isDownloadRequired()) {
            // If the root directory is gone, the stored download state is cleared so that the
            // download below starts again, unless noDataDownload is set.
            if (SystemManager.searchMaptripRootDir() == null && !noDataDownload) {
                appSettingsManager.resetMapDownload();
            }

            // If the extras report a failed download, the activity finishes instead of starting
            // the download again.
            if (bundle != null && bundle.getBoolean("map_download_error", false)) {
                finish();
                return;
            }
            boolean isMapDownloaded = appSettingsManager.isMapDownloaded();
            if (!isMapDownloaded) {
                startMapDownload();
                return;
            }
        }
        // check for available updates
        if (appSettingsManager.isMapUpdatable()) {
            // A map update starts only when one is available and the stored setting says the user
            // wants it.
            boolean wantMapUpdate = appSettingsManager.isWantToDoMapUpdate();
            if (wantMapUpdate) {
                startMapDownload();
            }
        }
    }

    /**
     * Remove all images.
     */
    private void uninit() {
        // Releases the splash image so its bitmap is not kept after this screen is left.
        ImageView splashView = (ImageView) findViewById(R.id.splash_image);
        if (splashView != null) {
            splashView.setImageDrawable(null);
        }
    }

    private void startMapDownload() {
        Log.i("StartActivity", "startMapDownload");
        // Stops startup, the splash timer and any pending license query before handing over to the
        // download activity, so none of them can start the map afterwards.
        stopProcessing = true;
        timeoutHandler.stop();
        licenseManager.cancelQuery();

        // start map download activity
        Intent intent = new Intent(this, MapDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        uninit();
    }

    /**
     * Checks network status and may show a dialog for roaming settings.
     * @return false if roaming is not allowed and true if not in roaming or allowed
     */
    private boolean checkNetworkAndRoamingHandling() {
        // Returns false whenever a dialog is shown. The dialog's buttons then exit the app or run
        // the resume flow again.
        boolean roamingOk = false;
        Log.i("startUp", "checkNetworkAndRoamingHandling ");

        // A missing connection only matters when the setting requires an internet check. The
        // dialog exits the app when it is dismissed.
        if (!systemManager.isInternetConnectionAvailable() && appSettingsManager.mustCheckInternetConnection()) {
            CommonDialogs.showNoNetworkDialogExit(this, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    exitApplication();
                }
            });
            Log.i("checkNetworkAndRoamingHandling", "checkNetworkAndRoamingHandling = false ");
        } else if (appSettingsManager.mustCheckNetworkRoaming() && !roamingAccepted && systemManager.isNetworkRoaming()) {
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);

            builder.setTitle(R.string.roaming_title);
            builder.setMessage(R.string.roaming_question);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After "yes" the whole resume flow runs again. This time the roaming check
                    // passes, so the splash and the checks restart.
                    roamingAccepted = true;
                    continueOnResumeAfterPermissionsGranted();
                }
            });
            builder.setNeutralButton(R.string.roaming_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Opening the roaming settings may fail on some devices. The exception is
                        // ignored and the dialog closes without further action.
                        startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
                    } catch (Exception e) {
                        // empty
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitApplication();
                }
            });

            try {
                AlertDialogBuilderFactory.createDialog(builder).show();
            } catch (Exception ex) {
                // empty
            }
        } else {
            roamingOk = true;
        }
        return roamingOk;
    }

    private void checkLicense() {
        // The listener is set before doQuery so the response cannot be missed. licenseQuerySend
        // makes sure later calls send no second query.
        if (!licenseQuerySend) {
            licenseManager.setListener(new LicenseManagerListener() {
                @Override
                public void queryResponse(boolean successful, boolean connectionError) {
                    // Any answer sets licenseServerResponse. Once exitApp is set, the connection
                    // error is not stored and no dialog is started.
                    licenseServerResponse = true;
                    Log.i("startUp", "activityHandling  license response " + successful);
                    if (!successful) {
                        licenseServerResponseError = true;
                    }
                    if (!exitApp) {
                        licenseServerConnectionError = connectionError;

                        // If the splash is still showing, doAfterSplashScreenShown handles the
                        // response later.
                        if (splashScreenTimeoutExpired) {
                            handleLicenseResponse();
                        }
                    }
                }

                @Override
                public void loggingResponse(boolean successful, boolean connectionError) {
                    // empty
                }
            });

            Log.i("startUp", "activityHandling query license");
            // The toast appears only when the license manager reports that it checks the license
            // at startup.
            if (licenseManager.checkLicenseOnStart()) {
                Toast.makeText(this, getString(R.string.start_toast_query_license_server), Toast.LENGTH_SHORT).show();
            }
            licenseQuerySend = true;
            licenseManager.doQuery();
        }
    }

    /**
     * Shows or queries licence and starts map activity.
     */
    private void handleLicenseResponse() {
        Log.i("startUp", "handleLicenseResponse ");
        // license response arrived
        String message;
        // Called both from the license callback and after the splash ends. Without a response, or
        // while exiting, it does nothing.
        if (licenseServerResponse && !exitApp) {
            boolean startMapActivtyAllowed = licenseManager.checkStartMapActivity(this.isProductPurchased, licenseServerResponseError);

            // The fixed connection-error text is used only when the start is not allowed.
            // Otherwise the license manager's own message, which may be empty, is shown.
            if (licenseServerConnectionError && !startMapActivtyAllowed) {
                message = getResources().getString(R.string.license_error_no_server_connection);
            } else {
                message = licenseManager.getQueryMessage();
            }

            // Cleared so that a later call does not use this connection error again.
            licenseServerConnectionError = false;
            if (!stopProcessing && !exitApp) {
                // no message available in licence
                if (message.length() == 0) {
                    handleMapSelection();
                } else if (!isFinishing()) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this).setMessage(message)
                                    .setTitle(R.string.license_title).setCancelable(false)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            handleMapSelection();
                                        }
                                    });

                    try {
                        builder.show();
                    } catch (Exception ex) {
                        // empty
                    }
                }
            }
        }
    }

    /**
     * Check if user can create a map view.
     */
    private void handleMapSelection() {
        // If the map mode cannot be chosen, the licensed start runs directly. Otherwise onboard
        // becomes the default when no mode is set and a map has been downloaded.
        if (!appSettingsManager.isMapModeSelectable()) {
            startLicensedMapActivity();
        } else {
            if (!appSettingsManager.isMapModeSet() && appSettingsManager.isMapDownloaded()) {
                appSettingsManager.setMapModeOnboard(true);
            }
            if (appSettingsManager.isMapModeOnboard()) { // onboard map
                startLicensedMapActivity();
            } else { // online map
                // Online mode started by a NAVIGATE intent goes straight on. A standalone start
                // checks the license here, and when the start is not allowed it runs the
                // expiration handling and finishes.
                if (!licenseManager.isStandAlone()) {
                    startLicensedMapActivity();
                } else {
                    boolean startMapActivtyAllowed = licenseManager.checkStartMapActivity(this.isProductPurchased, licenseServerResponseError);
                    if (!startMapActivtyAllowed) {
                        licenseManager.handleLicenseExpiration(StartActivityVNaviAccess.this);
                        StartActivityVNaviAccess.this.finish();
                        return;
                    }
                    // Online mode is stored only if nothing has stopped or ended the activity
                    // while the check ran.
                    if (!stopProcessing && !exitApp && !isFinishing()) {
                        appSettingsManager.setMapModeOnboard(false);
                        startLicensedMapActivity();
                    }
                }
            }
        }
    }

    private void startLicensedMapActivity() {
        // A start from a calling app that is not allowed exits the whole process quietly. A start
        // from the user runs the expiration handling and finishes this activity instead.
        boolean startMapActivtyAllowed = licenseManager.checkStartMapActivity(this.isProductPurchased, licenseServerResponseError);
        Log.i("startUp", "startLicensedMapActivity " + startMapActivtyAllowed);
        // The onboard flag is passed to the license manager before the check result is acted on.
        licenseManager.setOnboard(appSettingsManager.isMapModeOnboard());
        if (appSettingsManager.isCallingApp()) {
            if (!startMapActivtyAllowed) {
                exitApplication();
                return;
            }
        } else {
            if (!startMapActivtyAllowed) {
                licenseManager.handleLicenseExpiration(StartActivityVNaviAccess.this);
                StartActivityVNaviAccess.this.finish();
                return;
            }
        }
        startMapActivity();
    }

    private void startMapActivity() {
        // Kept as a separate step, but it only delegates to startMap.
        startMap();
    }

    private void startMap() {
        // Stops processing first, so a timeout or splash click still pending cannot start a second
        // map activity.
        stopProcessing = true;
        timeoutHandler.stop();

        // CompanionActivity is reset only when no ApiHelper instance exists.
        if (ApiHelper.Instance() == null) {
            CompanionActivity.reset();
        }

        Log.i("startUp", "startMapAcitivty");
        // start map activity
        Intent intent = new Intent(this, MaptripApplication.getMapActivity());
        intent.putExtra("start", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        // The pending license work and the timer are cancelled before this activity finishes, so
        // no callback arrives after the map has started.
        finishAsyncTasks();
        this.finish();
        uninit();
    }

    private void finishAsyncTasks() {
        // The null checks matter because handleIntent can exit before init has created
        // licenseManager and timeoutHandler.
        if (licenseManager != null) {
            licenseManager.cancelQuery();
            licenseManager.setListener(null);
        }
        if (timeoutHandler != null) {
            timeoutHandler.stop();
        }
    }

    private void exitApplication() {
        // Sets both flags before cancelling the work, so any callback still running sees the exit.
        // System.exit then ends the whole process, which also resets the static fields.
        Statistics.Instance().exitApplication();
        stopProcessing = true;
        exitApp = true;
        finishAsyncTasks();
        this.finish();
        // shutdown app
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the whole process rather than just closing this screen. Other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApplication();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**************** resource update task *****************/
    class ResourceUpdater extends AsyncTask<Void, Void, Void> {
        private ResourceUpdateListener listener;

        public ResourceUpdater(ResourceUpdateListener l) {
            listener = l;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.finished();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checks the update flags again in the background. If neither is set any more, nothing
            // is done and the listener still fires.
            if (AppSettingsManager.Instance().mustResourcesBeUpdated() ||
                    AppSettingsManager.Instance().mustDataBeUpdated()) {
                String maptripDir = SystemManager.searchMaptripRootDir();

                // Falls back to the managed root directory when none is found, so the assets have
                // a target.
                if (maptripDir == null) {
                    maptripDir = SystemManager.getManagedMaptripRootDir();
                }

                boolean updateOk = true;
                boolean mapModeOnboard = AppSettingsManager.Instance().isMapModeOnboard();
                // The XML files are moved before res.zip is unpacked into the same root directory.
                SdCardUpdater.moveMaptripXmlFiles(maptripDir);

                // update res.zip
                if (!SdCardUpdater.doAssetUpdate(getAssets(), maptripDir, "res.zip", "res")) {
                    updateOk = false;
                }

                if (updateOk) {
                    AppSettingsManager.Instance().setResourceUpdateDone();
                }

                // update data asset when not in onboard mode
                if (!mapModeOnboard && AppSettingsManager.Instance().mustDataBeUpdated()) {
                    if (SdCardUpdater.doAssetUpdate(getAssets(), maptripDir, ResourceManager.Instance().getResourceDataAsset(), "data")) {
                        AppSettingsManager.Instance().setDataUpdateDone();
                    }
                }

                // report results to ACRA
                if (MaptripApplication.isACRAEnabled()) {
                    try {
                        ACRA.getErrorReporter().putCustomData("ResourceUpdate", String.valueOf(updateOk));
                    } catch (Exception ex) {
                        // empty
                    }
                }
            }
            // The background task has no result value. Callers rely only on the listener being
            // called.
            return null;
        }
    }

    /**
     * Callback that lets the resume flow go on with the license check once ResourceUpdater has
     * finished.
     */
    interface ResourceUpdateListener {
        void finished();
    }
}
