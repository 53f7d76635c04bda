/*
 * Runs the app's start screen: it shows a splash image, checks storage, GPS, network and roaming,
 * extracts bundled resources when needed, queries the licence server and then opens the EULA, the
 * map download or the map activity. Startup has two phases that run through the permission hooks:
 * continueOnCreateAfterPermissionsGranted reads the intent and calls init, which binds the shared
 * manager singletons, and continueOnResumeAfterPermissionsGranted runs the checks that use them.
 * The splash timeout and the licence response can arrive in either order. Flags record which one
 * has happened, and whichever comes second calls handleLicenseResponse. The stopProcessing and
 * exitApp flags stop late callbacks once the activity has handed off or is exiting.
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
import de.velravik.dialogs.CommonDialogs;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.license.LicenseManagerListener;
import de.velravik.license.LicenseManagerMaR;
import de.velravik.maptrip.callingapp.CallingAppManager;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.ugc.UgcData;
import de.velravik.ugc.UgcLogin;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;
import de.velravik.util.SdCardUpdater;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.io.File;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that queries the licence server and shows a splash screen.
 */
public class StartActivityVNavi extends RequestStartPermissionsActivity implements TimeoutHandlerListener {

    /**
     * Static, so a "yes" to the roaming question holds for the rest of the process, including new
     * instances of this activity. exitApplication ends the process, which resets it.
     */
    private static boolean roamingAccepted = false;

    /**
     * Manager references bound in init, either freshly created or taken from the existing
     * singletons. Every later step assumes init has already run.
     */
    private LicenseManagerMaR licenseManager;
    private ResourceManager resourceManager;
    private AppSettingsManager appSettingsManager;
    private SystemManager systemManager;

    /**
     * Set once the licence listener has fired. doAfterSplashScreenShown reads it to decide whether
     * the response is already waiting.
     */
    private boolean licenseServerResponse = false;
    /**
     * True when the licence query returned a negative result. It is passed to
     * checkStartMapActivity at every start decision.
     */
    private boolean licenseServerResponseError = false;
    /**
     * Holds the connection-error flag from the last response. handleLicenseResponse resets it
     * after choosing the message.
     */
    private boolean licenseServerConnectionError = false;
    /**
     * Guards checkLicense so the query is sent only once per instance, even if resume runs the
     * checks again.
     */
    private boolean licenseQuerySend = false;
    /**
     * Copied from the active product in init and passed to every checkStartMapActivity call.
     */
    private boolean isProductPurchased = false;
    /**
     * Set when the splash phase has ended, whether by timeout, by a click or because there was no
     * splash. The licence listener then knows it may handle the response at once.
     */
    private boolean splashScreenTimeoutExpired = false;
    /**
     * Set when the activity is re-entered from the EULA or map download flow. It shortens the
     * splash to one second and skips re-creating the managers.
     */
    private boolean shortSplashScreen = false;

    /**
     * Created in init with this activity as listener. The splash start arms it, and every hand-off
     * stops it.
     */
    private TimeoutHandler timeoutHandler;
    /**
     * Static, so it survives activity recreation. In the reuse path of init it is looked up only
     * when still null.
     */
    private static String callingAppPackageName = null;
    /**
     * Starts true. It is cleared for a short splash, but init forces it back to true whenever any
     * of the three core singletons is missing.
     */
    private boolean reInit = true;
    /**
     * Blocks the splash timeout, splash clicks and licence handling from moving on once a dialog,
     * download, map start or exit has taken over. It is cleared on every resume.
     */
    private boolean stopProcessing = false;
    /**
     * Set only by exitApplication. Licence callbacks that arrive during shutdown check it and
     * return early.
     */
    private boolean exitApp = false;
    /**
     * When true, map downloads are bypassed. The map is marked downloaded after init, the
     * missing-directory reset is skipped, and choosing onboard starts the map directly.
     */
    private boolean noDataDownload = false;


    // Called on receiving intents while activity is not terminated
    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch of the running instance, for example returning from the EULA or download
        // activity with a result extra, goes through handleIntent so that exit requests take
        // effect.
        Log.i("StartActivity", "onNewIntent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Reads the control extras. For each of the four keys, true exits the process at once and
     * returns true, while false only requests a short splash. "map_download" requests a short
     * splash whatever its value. The checks run in a fixed order and the first true flag wins.
     */
    private boolean handleIntent(Intent intent) {
        if(getIncomingExtras(intent) != null) {
            if(getIncomingExtras(intent).containsKey("map_download")) {
                shortSplashScreen = true;
            }
            if(getIncomingExtras(intent).containsKey("eula_refused")) {
                if(getIncomingExtras(intent).getBoolean("eula_refused")) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
            if(getIncomingExtras(intent).containsKey("map_download_abort")) {
                if(getIncomingExtras(intent).getBoolean("map_download_abort")) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
            if(getIncomingExtras(intent).containsKey("exit_application")) {
                if(getIncomingExtras(intent).getBoolean("exit_application")) {
                    stopProcessing = true;
                    exitApplication();
                    return true;
                } else {
                    shortSplashScreen = true;
                }
            }
            if(getIncomingExtras(intent).containsKey("map_download_error")) {
                // Unlike the three checks above, this one reads the flag with an explicit false
                // default. The key's presence was already checked, so the result is the same.
                if(getIncomingExtras(intent).getBoolean("map_download_error",false)) {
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
     * Called at activity startup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the layout is set here. Manager setup waits for the permission hook, because init
        // and the resume checks need the granted permissions.
        super.onCreate(savedInstanceState);
        Log.i("StartActivity", "onCreate");
        if(!de.velravik.config.BuildConfig.isDebug())
            noDataDownload = false;
        exitApp = false;
        shortSplashScreen = false;

        setContentView(R.layout.start_screen);
    }

    @Override
    public void continueOnCreateAfterPermissionsGranted() {
        // handleIntent must run before the reInit decision: a true exit flag ends the process
        // here, and a false flag turns on shortSplashScreen, which keeps the existing managers.
        handleIntent(getIntent());
        if(shortSplashScreen) {
            reInit = false;
        }
        init(getIntent());
        // Runs after init, because appSettingsManager is bound there.
        if(noDataDownload) {
            appSettingsManager.setMapDownloaded();
        }
    }

    @Override
    protected void onResume() {
        Log.i("StartActivity","onResume");
        super.onResume();
    }
    
    @Override
    public void continueOnResumeAfterPermissionsGranted() {
        // Cleared on every resume, so returning from settings or a dialog restarts the whole check
        // chain.
        stopProcessing = false;
        systemManager.reset();
        if(shortSplashScreen) {
            // The splash starts before the checks below. If a check then sets stopProcessing, the
            // later timeout callback does nothing.
            showSplashScreen(1000);
        }
        else {
            showSplashScreen(resourceManager.getSplashScreenTimeout());
        }
        // With a full licence the network and roaming checks are skipped. Otherwise a false result
        // means a dialog is showing and this pass stops.
        if (licenseManager.isFullLicense() || checkNetworkAndRoamingHandling()) {
            if(!systemManager.isExternalStorageAvailable()) {
                CommonDialogs.showDeactivateUsbDialog(this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitApplication();
                    }
                });
                stopProcessing = true;
            } else if(!systemManager.isGPSEnabled()) {
                AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.start_gps_required)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The positive button only opens location settings. When
                                        // the user comes back, onResume runs these checks again.
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                })
                        .setNegativeButton(R.string.exit,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApplication();
                                    }
                                })
                        .show();
            } else if(systemManager.isAlwaysFinishActivitiesOptionEnabled()) {
                AlertDialogBuilderFactory.createAlertDialog(this).setMessage(R.string.deactive_developer_option)
                        .setTitle(R.string.attention)
                        .setCancelable(false)
                        .setNeutralButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                                        // NO_HISTORY keeps the settings screen out of the back
                                        // stack. stopProcessing below halts startup until the
                                        // option is turned off and the activity resumes.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                    }
                                })
                        .show();
                stopProcessing = true;
            } else {
                // Startup is impossible only when four things hold together: no map root directory
                // was found, the debug directory selection is off, no download is needed and the
                // map mode cannot be chosen. In that case the user can only exit.
                if (SystemManager.searchMaptripRootDir() == null
                        && !(de.velravik.config.BuildConfig.DoSelectMaptripDir && de.velravik.config.BuildConfig.isDebug())
                        && !appSettingsManager.isDownloadRequired()
                        && !appSettingsManager.isMapModeSelectable()) {

                    AlertDialogBuilderFactory.createAlertDialog(this)
                            .setMessage(R.string.start_no_card_data).setTitle(R.string.application_start)
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitApplication();
                                }
                            }).show();
                    stopProcessing = true;
                } else {
                    StringBuffer buf = new StringBuffer();
                    buf.append(" isEulaAccepted: "+appSettingsManager.isEulaAccepted());
                    buf.append(" isMapDownloaded: "+appSettingsManager.isMapDownloaded());
                    buf.append(" isMapModeSelectable: "+appSettingsManager.isMapModeSelectable());
                    buf.append(" isMapModeOnboard: "+appSettingsManager.isMapModeOnboard());
                    Log.i("startup","onresume "+buf.toString());
                    // Startup continues here only if the EULA is accepted and either the map is
                    // downloaded or a selectable mode is set to offboard. Otherwise nothing more
                    // runs in this pass, and activityHandling later opens the EULA or the
                    // download.
                    if(appSettingsManager.isEulaAccepted() &&
                            (appSettingsManager.isMapDownloaded() || (appSettingsManager.isMapModeSelectable() && !appSettingsManager.isMapModeOnboard()))) {
                        // A selectable mode with no map directory yet splits two ways. Onboard
                        // mode needs the download first. Offboard mode resets the resource-update
                        // flag, so ResourceUpdater extracts into the managed root directory
                        // instead.
                        if(appSettingsManager.isMapModeSelectable()) {
                            String mapDir = SystemManager.searchMaptripRootDir();
                            if(mapDir == null) {
                                if(appSettingsManager.isMapModeOnboard()) {
                                    startMapDownload();
                                    return;
                                } else {
                                    appSettingsManager.resetResourceUpdate();
                                }
                            }
                        }

                        // Even when resources look valid, a failed SdCardUpdater.checkData on the
                        // map directory clears both update flags. The branch below then extracts
                        // everything again.
                        if (appSettingsManager.checkResourcesValid()) {
                            String mapDir = SystemManager.searchMaptripRootDir();
                            if (!SdCardUpdater.checkData(mapDir)) {
                                appSettingsManager.resetResourceUpdate();
                                appSettingsManager.resetDataUpdate();
                            }
                        }
                        if (appSettingsManager.mustResourcesBeUpdated() || appSettingsManager.mustDataBeUpdated()) {
                            // A free-space value of -1 is treated as unknown and skips the check.
                            // Example: 5,000,000 bytes free gives 15,000,000 − 5,000,000 =
                            // 10,000,000 missing, and integer division by 1024 twice shows 9 in
                            // the message.
                            long freeSpace = (long) SystemManager.Instance().getFreeSpaceOnMaptripPath();
                            long missingSpace = 15000000L - freeSpace;
                            if (freeSpace == -1) {
                                missingSpace = 0;
                            }
                            if (missingSpace > 0) {
                                String message = String.format(getResources().getString(R.string.start_outofstorage_res_message), missingSpace / 1024 / 1024);
                                AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(StartActivityVNavi.this);
                                builder.setMessage(message).setTitle(R.string.mapdownload_outofstorage_title)
                                        .setCancelable(false)
                                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                exitApplication();
                                            }
                                        });
                                // A show that fails, for example because the window is gone, is
                                // swallowed. The app then simply stays on the splash.
                                try {
                                    builder.show();
                                } catch (Exception e) {
                                }
                            } else {
                                final ProgressDialog pDialog = new ProgressDialog(StartActivityVNavi.this);
                                pDialog.setMessage(getString(R.string.start_updating_resources));
                                pDialog.setIndeterminate(true);
                                pDialog.setCancelable(false);
                                try {
                                    pDialog.show();
                                } catch (Exception e) {
                                }

                                // The background update ends in onPostExecute on the UI thread,
                                // and this callback continues the same path as the no-update
                                // branch: close the progress dialog, prepare the calling-app data,
                                // then send the licence query.
                                ResourceUpdateListener listener = new ResourceUpdateListener() {
                                    @Override
                                    public void finished() {
                                        try {
                                            pDialog.dismiss();
                                        } catch (Exception e) {
                                        }
                                        prepareCallingAppData();
                                        checkLicense();
                                    }
                                };
                                ResourceUpdater ru = new ResourceUpdater(listener);
                                ru.execute();
                            }
                        } else {
                            // With no update needed, calling-app data is prepared before the
                            // licence check, because it may set the calling app and splash on
                            // licenseManager.
                            prepareCallingAppData();
                            checkLicense();
                        }
                    }
                }
            }
        }
    }

    /**
     * Works only when calling-app updates are enabled and the configured URL is not empty. It
     * loads the calling-app configuration from the map root, then either picks a calling app and
     * splash for a standalone start or checks the signature of the app that launched this one.
     */
    private void prepareCallingAppData() {
        String configUrl = getResources().getString(R.string.callingapp_config_url);
        if (appSettingsManager.isUpdateCallingAppDataEnabled() && configUrl.length() > 0) {
            String resPath = SystemManager.searchMaptripRootDir();
            String callingAppName = null;
            if(appSettingsManager.isCallingApp()) {
                callingAppName = licenseManager.getCallingApp();
            }
            // resPath may be null when no root directory exists. The string concatenation then
            // passes the literal text "null" as part of the path.
            CallingAppManager caManager = CallingAppManager.initCallingAppManager(configUrl,resPath+SystemManager.getMaptripDir(), callingAppName);
            caManager.checkConfig();
            if(!appSettingsManager.isCallingApp()) {
                // For standalone starts, the calling app comes from the configuration. If stored
                // user login data exists, its own splash image and the business-customer flag take
                // precedence.
                licenseManager.setCallingApp(caManager.getCallingAppPackage());
                UgcLogin login = new UgcLogin();
                String userPath = resPath + "/maptrip/user/";
                UgcData data = new UgcData(login,userPath);
                if(login.isLoginDataStored()) {
                    if(FileUtil.fileExists(data.getSplashPath())) {
                        resourceManager.setSplashScreenUri(Uri.fromFile(new File(data.getSplashPath())));
                        updateSplashScreenImage();
                    }
                    //urspruengliche Zahlungslizenz ist registriert
                    if(login.isBusinessCustomer()) {
                        // A business-customer login overrides the configured calling app with a
                        // fixed company identifier.
                        licenseManager.setCallingApp("de.mapandroute.android.v-navi.company");
                    }
                } else {
                    // Without stored login data, only free-licence users get the splash from the
                    // calling-app configuration.
                    if(!LicenseManager.Instance().isFullLicense()) {
                        resourceManager.setSplashScreenUri(caManager.getSplashScreen());
                        updateSplashScreenImage();
                    }
                }
            }
            else {
                // es ist eine callingapp aber eventuell mit Zahlungslizenz
                if(!LicenseManager.Instance().isFullLicense()) {
                    // keine Zahlungslizenz => daher speichern der splashscreen config
                    resourceManager.setSplashScreenUri(caManager.getSplashScreen());
                    // Unlike updateSplashScreenImage's own caller in showSplashScreen, this swaps
                    // only the image and adds no click handler or timeout.
                    updateSplashScreenImage();
                }

                // The signature of the launching package is checked against the licence manager. A
                // mismatch shows a dialog whose only button exits, and stopProcessing keeps the
                // splash timeout from moving on meanwhile.
                String signatureCallingApp = systemManager.getPackageSignature(callingAppPackageName);
                if(!licenseManager.checkValidCallingAppSignature(signatureCallingApp)) {
                    AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(StartActivityVNavi.this);
                    builder.setMessage(R.string.callingapp_error_message).setTitle(R.string.callingapp_error_title)
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    exitApplication();
                                }
                            });
                    try {
                        builder.show();
                    } catch (Exception e) {
                    }
                    stopProcessing = true;
                }
            }
        }
    }

    /**
     * Binds the managers and reads the launch intent. With reInit it creates every singleton and
     * turns navigation intents into destination extras. Without it, it reuses the existing
     * instances. Both paths then apply the version, language and product licence state.
     */
    private void init(Intent intent) {
        timeoutHandler = new TimeoutHandler(this);
        de.velravik.http.DownloadTask.initSSL(this);

        // Forces a full setup when any core singleton is gone, for example after the process was
        // restarted, even if shortSplashScreen asked for reuse.
        if(SystemManager.Instance() == null || AppSettingsManager.Instance() == null || LicenseManager.Instance() == null) {
            reInit = true;
        }
        if(reInit) {
            Log.i("StartActivity", "init: do reinit");
            appSettingsManager = AppSettingsManager.initAppSettingsManager(getApplicationContext());
            resourceManager = ResourceManager.initResourceManager(getApplicationContext());
            // systemManager must exist before getCallingPackageName below, which falls back to it.
            systemManager = SystemManager.createSystemManager(getApplicationContext());
            licenseManager = (LicenseManagerMaR) LicenseManager.createLicenseManager(getApplicationContext());
            ProductManager.createProductManager(getApplicationContext());
            PlayStoreManager.createPlayStoreManager(getApplicationContext());
 
            Statistics.Instance().start(getApplicationContext());

            FeatureManager.Instance().applyDevOptionFeatures();

            callingAppPackageName = getCallingPackageName(intent);
            licenseManager.setVnrPnr(getString(R.string.vnr), getString(R.string.pnr));

            if(intent != null) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    // The resolved caller is added to the extras before ResourceManager reads
                    // them, so resource properties can depend on it.
                    extras.putString("callingApp",callingAppPackageName);
                }
                resourceManager.setProperties(extras);
            }


            if (intent != null && intent.getAction() != null) {
                Log.i("StartActivity", "intent " + intent);
                Log.i("StartActivity", "intent action " + intent.getAction());
                if (intent.getAction() != null) {
                    String action = intent.getAction();
                    // An action ending in "NAVIGATE" marks an explicit calling-app launch. Its
                    // extras go to the settings and licence managers with standalone off, which
                    // later skips the map-mode question in handleMapSelection.
                    if (action.endsWith("NAVIGATE")) {
                        Statistics.Instance().setReferrer(callingAppPackageName);
                        Bundle extras = getIncomingExtras(intent);
                        if (extras != null) {
                            extras.putBoolean("callingAppIntended",true);
                            extras.putString("callingApp",callingAppPackageName);
                            appSettingsManager.setCallingAppExtras(extras, false);
                            licenseManager.setProperties(extras);
                            licenseManager.setStandAlone(false);
                        }
                    }
                    else if (appSettingsManager.isConsumeGoogleNavigationIntent() && action.equals(Intent.ACTION_VIEW)) {
                        String data = intent.getDataString();
                        if(data.startsWith("google.navigation")) {
                            // Takes the value after "ll=", or after "q=" if "ll=" is absent, up to
                            // the next "&". Example: "google.navigation:q=52.5,13.4&mode=d" gives
                            // "52.5,13.4". If neither key is present, startPos stays -1, substring
                            // throws, and the catch leaves loc null.
                            int startPos = data.indexOf("ll=");
                            if(startPos != -1) {
                                startPos += 3;
                            }
                            else {
                                startPos = data.indexOf("q=");
                                if(startPos != -1) {
                                    startPos += 2;
                                }
                            }
                            int endPos = data.indexOf("&",startPos);
                            if(endPos == -1) {
                                endPos = data.length();
                            }
                            String loc = null;
                            try {
                                loc = URLDecoder.decode(data.substring(startPos, endPos), "UTF-8");
                            } catch (Exception e) {}
                            if(loc != null) {
                                String pos[] = loc.split(",");
                                // Only a pair of exactly two comma-separated numbers is accepted.
                                // The parsed doubles are used only for validation, and the
                                // original strings are what gets stored.
                                if(pos.length == 2) {
                                    Bundle extras = new Bundle();
                                    boolean parseSuccess = true;
                                    try {
                                        double lat = Double.parseDouble(pos[0]);
                                        double lon = Double.parseDouble(pos[1]);
                                    } catch (Exception e) {
                                        parseSuccess = false;
                                    }
                                    if(parseSuccess) {
                                        extras.putString("xcoord",pos[1]);
                                        extras.putString("ycoord",pos[0]);
                                        extras.putString("projection","WGS84");
                                        extras.putBoolean("callingAppIntended",true);
                                        appSettingsManager.setCallingAppExtras(extras, true);
                                        licenseManager.setProperties(extras);
                                        licenseManager.setStandAlone(true);
                                    }
                                }
                            }
                        }
                        else if(appSettingsManager.isConsumeHTMLNavigationIntent()) {
                            // Handles one fixed HTML navigation page. Latitude and longitude are
                            // found anywhere in the string as "lat=" or "lon=" followed by a
                            // signed decimal with a fractional part, so "lat=52" without a dot
                            // does not match.
                            if(data.startsWith("http://maps.provider.example/Navi/navigate.html")) {
                                String floatingPoint = "([\\-\\+]?\\d+\\.\\d+)";
                                Pattern patternLat = Pattern.compile("lat="+floatingPoint);
                                Pattern patternLon = Pattern.compile("lon="+floatingPoint);
                                Matcher matcherLat = patternLat.matcher(data);
                                Matcher matcherLon = patternLon.matcher(data);
                                String lon = null;
                                String lat = null;
                                try {
                                    // group(1) throws IllegalStateException when the matching find
                                    // failed. The catch leaves lat, lon or both null, and the
                                    // check below then skips the destination.
                                    matcherLon.find();
                                    matcherLat.find();
                                    lon = matcherLon.group(1);
                                    lat = matcherLat.group(1);
                                }
                                catch(IllegalStateException e){
                                    //no match
                                }

                                Log.i("StartActivity", "match "+lat+" "+lon);

                                if(lon != null && lat != null) {
                                    Bundle extras = new Bundle();
                                    extras.putString("xcoord",lon);
                                    extras.putString("ycoord",lat);
                                    extras.putString("projection","WGS84");
                                    extras.putBoolean("callingAppIntended",true);
                                    appSettingsManager.setCallingAppExtras(extras,true);
                                    licenseManager.setProperties(extras);
                                    licenseManager.setStandAlone(true);
                                }
                            }
                        }
                        else if(data.startsWith("geo")) {
                            // Takes the text after "?q=" when present, otherwise everything after
                            // the four-character "geo:" prefix. Example:
                            // "geo:0,0?q=52.5,13.4(Shop)" gives "52.5,13.4(Shop)", and
                            // "geo:52.5,13.4?z=10" stops at the "?" and gives "52.5,13.4".
                            int startPos = data.indexOf("?q=");
                            if(startPos > 0) {
                                startPos += 3;
                            }
                            else {
                                startPos = 4;
                            }
                            int endPos = data.indexOf("&",startPos);
                            int queryPos = data.indexOf("?",startPos);
                            // The value ends at whichever comes first, a later "&" or a later "?",
                            // or at the end of the string if neither appears.
                            if(queryPos != -1 && (endPos == -1 || queryPos < endPos)) {
                                endPos = queryPos;
                            }
                            if(endPos == -1) {
                                endPos = data.length();
                            }
                            String loc = null;
                            try {
                                loc = URLDecoder.decode(data.substring(startPos, endPos), "UTF-8");
                            } catch (Exception e) {}
                            if(loc != null) {
                                // A label in parentheses is cut off and trimmed. "52.5,13.4(Shop)"
                                // becomes "52.5,13.4", which the code below treats as latitude
                                // 52.5 and longitude 13.4.
                                int labelPos = loc.indexOf('(');
                                if(labelPos != -1) {
                                    loc = loc.substring(0, labelPos).trim();
                                }
                                String pos[] = loc.split(",");
                                if(pos.length == 2) {
                                    Bundle extras = new Bundle();
                                    boolean parseSuccess = true;
                                    try {
                                        double lat = Double.parseDouble(pos[0]);
                                        double lon = Double.parseDouble(pos[1]);
                                    } catch (Exception e) {
                                        parseSuccess = false;
                                    }
                                    if(parseSuccess) {
                                        extras.putString("xcoord",pos[1]);
                                        extras.putString("ycoord",pos[0]);
                                        extras.putString("projection","WGS84");
                                        extras.putBoolean("callingAppIntended",true);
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
        }
        else {
            appSettingsManager = AppSettingsManager.Instance();
            resourceManager = ResourceManager.Instance();
            systemManager = SystemManager.Instance();
            licenseManager = (LicenseManagerMaR) LicenseManager.Instance();
            // The static caller survives recreation, so it is looked up again only when missing.
            // systemManager is bound just above, before the fallback uses it.
            if(callingAppPackageName == null) {
                callingAppPackageName = getCallingPackageName(intent);
            }
        }

        if (
            (appSettingsManager.isDevOptionsEnabled()) &&
            (appSettingsManager.isDevDebugAll())
        ) {
            de.velravik.config.BuildConfig.setDebugAll();
            de.velravik.config.BuildConfigAPI.setDebugAll();
        }

        // Calling-app launches hide the start info text, if the layout has one.
        if (appSettingsManager.isCallingApp() && findViewById(R.id.start_info_message) != null) {
            findViewById(R.id.start_info_message).setVisibility(View.GONE);
        }

        String versionName = null;
        try {
            // On lookup failure versionName stays null and is passed to the licence manager as is.
            versionName = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        licenseManager.setVersion(versionName);
        // The language code is the first two letters of the default locale's display name,
        // lowercased. For example, "English (United States)" gives "en".
        licenseManager.setLng(Locale.getDefault().getDisplayName().substring(0,2).toLowerCase());

        ProductManager productManager = ProductManager.Instance();
        String activeProduct = appSettingsManager.getActiveProduct();
        NaviProduct product = productManager.getProduct(activeProduct);
        // Without a matching product, the purchase flag stays false and no full licence or
        // statistics values are set here.
        if(product != null) {
            isProductPurchased = product.isPurchased();
            licenseManager.setMapPurchased(isProductPurchased);
            licenseManager.setDataSource(product.getMapContent());
            // A navigation product that has been bought grants the full licence locally, which
            // also lets continueOnResume skip the network check.
            if(product.isPurchased() && product.isNavigation()) {
                licenseManager.setFullLicense(true);
            }
            // Failures in the statistics calls are swallowed so analytics cannot stop startup.
            try {
                Statistics.Instance().setCustomVarVisitor(1, "AppType", licenseManager.isFullLicense() ? "Full" : "Free");
                Statistics.Instance().setCustomVarVisitor(3, "AppVersion", Integer.toString(SystemManager.Instance().getVersionCode()));
                Statistics.Instance().setCustomVarVisitor(4, "NetworkType", SystemManager.Instance().getInternetConnectionType());
            }
            catch (Exception e){
            }
        }
    }

    /**
     * An explicit "callingApp" extra wins. Otherwise systemManager supplies the previous package,
     * so systemManager must already be bound.
     */
    private String getCallingPackageName(Intent intent) {
        if(intent != null && intent.hasExtra("callingApp")) {
            return intent.getExtras().getString("callingApp");
        }
        else {
            return systemManager.getPreviousPackageName();
        }
    }

    /**
     * Only swaps the image when both a URI and the view exist. It adds no click handler and starts
     * no timeout.
     */
    private void updateSplashScreenImage() {
        Uri splashUri = resourceManager.getSplashScreenUri();
        final ImageView splashView = (ImageView) findViewById(R.id.splash_image);
        if(splashUri != null && splashView != null) {
            splashView.setImageURI(splashUri);
        }
    }

    /**
     * Shows the splash screen and starts the timeout.
     *
     * @param timeout in milliseconds
     */
    private void showSplashScreen(int timeout) {

        // Does nothing once processing has stopped. With no splash URI or no view, the splash
        // phase ends at once instead of waiting for the timeout.
        if(!stopProcessing) {
            Uri splashUri = resourceManager.getSplashScreenUri();
            final ImageView splashView = (ImageView) findViewById(R.id.splash_image);
            if(splashUri != null && splashView != null) {
                splashView.setImageURI(splashUri);
                splashView.setClickable(true);
                splashView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("startUp","showSplashScreen click");
                        // A click ends the wait early. The timer is stopped first so timeout()
                        // cannot run doAfterSplashScreenShown a second time.
                        timeoutHandler.stop();
                        if(!stopProcessing) {
                            resourceManager.onSplashScreenClick(StartActivityVNavi.this, new ResourceManager.StartScreenShownListener() {
                                @Override
                                public void onStartScreenShown() {
                                    doAfterSplashScreenShown();
                                }
                            });
                        }
                    }
                });
    
                // Reset before the timer starts, so a licence response that arrives during the
                // splash waits for it to end.
                splashScreenTimeoutExpired = false;
                timeoutHandler.start(timeout);
            }
            else {
                doAfterSplashScreenShown();
            }
        }
    }

    @Override
    public void timeout() {
        // Ignored once a dialog, download, map start or exit has taken over.
        if(!stopProcessing) {
            doAfterSplashScreenShown();
        }
    }

    /**
     * Marks the splash as done, then routes to the EULA or download if needed. If the licence
     * reply has already arrived, it is handled now, and otherwise the licence listener will handle
     * it on arrival.
     */
    private void doAfterSplashScreenShown() {
        splashScreenTimeoutExpired = true;
        activityHandling();
        // If the response has already been received, call the
        // handleLicenseResponse method.
        if (licenseServerResponse) {
            handleLicenseResponse();
        }
    }

    private Bundle getIncomingExtras(Intent intent) {
        if(intent == null)
            return null;
        return intent.getExtras();
    }

    /**
     * Reads the extras of the activity's current intent. A missing EULA or map, or a requested map
     * update, starts the matching activity and returns. Otherwise it falls through, and the
     * licence response drives the next step.
     */
    private void activityHandling() {
        Log.i("startUp", "activityHandling");

        Bundle bundle = getIntent().getExtras();

        if(appSettingsManager.isEulaRequired()) {
            boolean eulaAccepted = appSettingsManager.isEulaAccepted();
            if (!eulaAccepted) {
                Intent intent = new Intent(new Intent(this, EulaActivity.class));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                Log.i("startUp", "activityHandling start EULA");
                return;
            }
        }
        if(appSettingsManager.isDownloadRequired()) {
            // With no map directory on disk, the download flag is cleared so the download below
            // starts again, unless downloads are disabled by noDataDownload.
            if(SystemManager.searchMaptripRootDir() == null && !noDataDownload) {
                appSettingsManager.resetMapDownload();
            }
            // A download error reported in the launch extras ends this activity instead of
            // starting another download.
            if(bundle != null && bundle.getBoolean("map_download_error",false)) {
               finish();
               return;
            }
            boolean isMapDownloaded = appSettingsManager.isMapDownloaded();
            if (!isMapDownloaded) {
                startMapDownload();
                return;
            }
        }

        if (appSettingsManager.isMapUpdatable()) {
            boolean wantMapUpdate = appSettingsManager.isWantToDoMapUpdate();
            if (wantMapUpdate) {
                startMapDownload();
                return;
            }
        }
    }

    /**
     * stopProcessing and the stopped timer keep the splash and licence paths from starting the
     * map, and the running licence query is cancelled. The download activity takes over the flow.
     */
    private void startMapDownload() {
        Log.i("StartActivity", "startMapDownload");
        stopProcessing = true;
        timeoutHandler.stop();
        licenseManager.cancelQuery();

        Intent intent = new Intent(this, MapDownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    // Returns true if the network state is ok, so
    // CheckLicense query can be sent.
    private boolean checkNetworkAndRoamingHandling() {
        Log.i("startUp", "checkNetworkAndRoamingHandling ");
        // No connection matters only when the settings require a connection check. The roaming
        // question is asked only when required, not yet accepted in this process, and the device
        // is roaming.
        if (!systemManager.isInternetConnectionAvailable() && appSettingsManager.mustCheckInternetConnection()) {
            CommonDialogs.showNoNetworkDialogExit(this,new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    exitApplication();
                }
            });
            Log.i("checkNetworkAndRoamingHandling", "checkNetworkAndRoamingHandling = false ");
            return false;
        } else if(appSettingsManager.mustCheckNetworkRoaming() && !roamingAccepted && systemManager.isNetworkRoaming()) {
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
            builder.setTitle(R.string.roaming_title);
            builder.setMessage(R.string.roaming_question);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After "yes", the whole resume check chain runs again. This time the
                            // static flag lets the roaming check pass.
                            roamingAccepted  = true;
                            continueOnResumeAfterPermissionsGranted();
                        }
                    });
            builder.setNeutralButton(R.string.roaming_settings,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // A missing roaming settings screen is ignored, and the dialog
                                // closes without further action.
                                startActivity(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS));
                            } catch(Exception e) {
                            }
                        }
                    });
            builder.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApplication();
                        }
                    });
            builder.show();
            return false;
        }
        return true;
    }

    /**
     * Check for license.
     */
    private void checkLicense() {
        // If the license checking hasn't already been performed
        // sets the listener and starts the query.
        if (!licenseQuerySend) {
            // The listener fires once the query is answered. It records the result, then hands off
            // to handleLicenseResponse only if the splash phase is already over, so the response
            // is handled exactly by whichever event comes second.
            licenseManager.setListener(new LicenseManagerListener() {
                
                @Override
                public void queryResponse(boolean queryResult, boolean queryError) {
                    licenseServerResponse = true;
                    Log.i("startUp", "activityHandling  license response "+queryResult);
                    if(!queryResult) {
                        // A negative result is kept as a sticky error flag for every later
                        // checkStartMapActivity call.
                        licenseServerResponseError = true;
                    }
                    // Ignore the rest if the application is shutting down.
                    if (!exitApp) {
                        licenseServerConnectionError = queryError;
                        // If the splash screen timeout has already been expired and
                        // the response has just been received, calls the
                        // handleLicenseResponse method.
                        if (splashScreenTimeoutExpired) {
                            handleLicenseResponse();
                        }
                        if (appSettingsManager.isUpdateCallingAppDataEnabled()) {
                            // Calling-app data is updated only after the licence response has
                            // arrived, and not during shutdown.
                            CallingAppManager.Instance().update(StartActivityVNavi.this);
                        }
        
                    }
                }
                
                @Override
                public void loggingResponse(boolean loggingResult, boolean connectionError) {
                }
            });
    
            // Starts the license checking.
            // If the safe query starts, displays a toast.
            Log.i("startUp","activityHandling query license");
            // The toast only informs the user. The query itself is always sent, and
            // licenseQuerySend is set first so a repeated resume does not send it again.
            if (licenseManager.checkLicenseOnStart()) {
                Toast.makeText(this,getString(R.string.start_toast_query_license_server), Toast.LENGTH_SHORT).show();
            }
            licenseQuerySend = true;
            licenseManager.doQuery();
        }
    }

    // Evaluates the license response once it has arrived and
    // the splash screen has been shown.
    private void handleLicenseResponse() {
        Log.i("startUp", "handleLicenseResponse ");
        // Runs only when a response exists and the app is not exiting. It can be reached from both
        // the listener and doAfterSplashScreenShown.
        if(licenseServerResponse && !exitApp) {
            boolean startMapActivtyAllowed = licenseManager.checkStartMapActivity(isProductPurchased, licenseServerResponseError);
            String message = null;
            // The server's query message is shown unless there was a connection error and the
            // start is not allowed. In that case a fixed no-connection message replaces it.
            if (!licenseServerConnectionError || startMapActivtyAllowed) {
                message = licenseManager.getQueryMessage();
            } else {
                message = getResources().getString(R.string.license_error_no_server_connection);
            }
            licenseServerConnectionError = false;
    
            if(!stopProcessing && !exitApp) {
                // An empty message goes straight to map selection. A non-empty one waits in a
                // non-cancelable dialog whose OK continues the same way.
                if (message.length() == 0) {
                    handleMapSelection();
                } else if(!isFinishing()) {
                    AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
                    builder.setMessage(message).setTitle(R.string.license_title).setCancelable(false)
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    handleMapSelection();
                                }
                            });
                    try {
                        builder.show();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Decides whether the map starts at once or the user must first choose between a download and
     * offboard use. The choice is asked only for standalone starts with a selectable mode that is
     * not onboard.
     */
    private void handleMapSelection() {
        if(!appSettingsManager.isMapModeSelectable()) {
            startLicensedMapActivity();
        } else {
            // A selectable mode that was never set defaults to onboard when a map is already
            // downloaded.
            if(!appSettingsManager.isMapModeSet() && appSettingsManager.isMapDownloaded()) {
                appSettingsManager.setMapModeOnboard(true);
            }
            if(appSettingsManager.isMapModeOnboard()) {
                startLicensedMapActivity();
            } else if(!licenseManager.isStandAlone()) {
                startLicensedMapActivity();
            } else {
                boolean startMapActivtyAllowed = licenseManager.checkStartMapActivity(isProductPurchased, licenseServerResponseError);
                if(!startMapActivtyAllowed) {
                    // When the start is denied, the licence manager handles the expiry and this
                    // activity finishes.
                    licenseManager.handleLicenseExpiration(this);
                    finish();
                }
                
                else if(!stopProcessing && !exitApp && !isFinishing()) {
                    // The dialog text comes from the "mapselection" asset in the device language.
                    String message = FileUtil.getAssetText(this, "mapselection", Locale.getDefault().getLanguage());
                    int offboardDays = licenseManager.getOffboardStartDays();
                    AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(StartActivityVNavi.this)
                            .setMessage(message).setTitle(R.string.start_mapselection_title)
                            .setPositiveButton(R.string.start_download_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Statistics.Instance().trackActivity("MapSelection_Onboard");
                                    appSettingsManager.setMapModeOnboard(true);
                                    // With noDataDownload the map starts directly in onboard mode.
                                    // Otherwise the dialog is dismissed and the download takes
                                    // over.
                                    if(noDataDownload) {
                                        startLicensedMapActivity();
                                    }
                                    else {
                                        dialog.dismiss();
                                        startMapDownload();
                                    }
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Statistics.Instance().trackActivity("MapSelection_Cancel");
                                    exitApplication();
                                }
                            });

                    // The "later" button that keeps offboard mode appears only when the offboard
                    // day count is positive or exactly -1.
                    if(offboardDays > 0 || offboardDays == -1) {
                        builder.setNegativeButton(R.string.start_remember_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Statistics.Instance().trackActivity("MapSelection_Offboard");
                                dialog.dismiss();
                                appSettingsManager.setMapModeOnboard(false);
                                startLicensedMapActivity();
                            }
                        });
                    }
                    try {
                        AlertDialogBuilderFactory.createDialog(builder).show();
                    } catch(Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Checks the licence again at launch time. A calling-app launch that is denied exits the
     * process. A standalone launch that is denied runs the expiry handling and finishes. Otherwise
     * the map starts with the current onboard mode passed on.
     */
    private void startLicensedMapActivity() {
        boolean startMapActivtyAllowed = licenseManager.checkStartMapActivity(isProductPurchased, licenseServerResponseError);
        Log.i("startUp", "startLicensedMapActivity "+startMapActivtyAllowed);
        licenseManager.setOnboard(appSettingsManager.isMapModeOnboard());
        if(appSettingsManager.isCallingApp()) {
            if(!startMapActivtyAllowed) {
                exitApplication();
                return;
            }
        }
        else {
            if(!startMapActivtyAllowed) {
                licenseManager.handleLicenseExpiration(this);
                finish();
                return;
            }
        }
        startMapActivity();
    }

    private void startMapActivity() {
        startMap();
    }

    /**
     * stopProcessing and the stopped timer block any late splash or licence callback.
     * finishAsyncTasks then cancels the query and drops the listener, so a late response cannot
     * act on this finished activity.
     */
    private void startMap() {
        stopProcessing = true;
        timeoutHandler.stop();
        if(ApiHelper.Instance() == null)
            CompanionActivity.reset();

        Log.i("startUp", "startMapAcitivty");
        Intent intent = new Intent(this, MaptripApplication.getMapActivity());
        intent.putExtra("start", true);
        // CLEAR_TOP together with the "start" extra makes an existing map activity come forward as
        // a fresh start.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finishAsyncTasks();
        finish();
    }

    /**
     * Extracts bundled assets off the UI thread. doInBackground does the file work, and
     * onPostExecute calls the listener on the UI thread to continue startup.
     */
    class ResourceUpdater extends AsyncTask<Void, Void, Void> {
        private ResourceUpdateListener listener;

        public ResourceUpdater(ResourceUpdateListener updateListener) {
            listener = updateListener;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.finished();
        }

        @Override
        protected Void doInBackground(Void ... params) {
            // The flags are read again in the background, so work runs only if an update is still
            // due.
            if(AppSettingsManager.Instance().mustResourcesBeUpdated() || AppSettingsManager.Instance().mustDataBeUpdated()) {
                String maptripDir = SystemManager.searchMaptripRootDir();
                // A selectable mode with no root directory extracts into the managed root
                // directory, matching the offboard reset in continueOnResume.
                if(AppSettingsManager.Instance().isMapModeSelectable() && maptripDir == null) {
                    maptripDir = SystemManager.getManagedMaptripRootDir();
                }
                boolean updateOk = true;
                boolean mapModeOnboard = AppSettingsManager.Instance().isMapModeOnboard();

                SdCardUpdater.moveMaptripXmlFiles(maptripDir);
                // The resource-update flag is marked done only when the "res.zip" extraction
                // succeeds, so a failure is tried again on the next start.
                if(!SdCardUpdater.doAssetUpdate(getAssets(), maptripDir,"res.zip","res")) {
                    updateOk = false;
                }
                if(updateOk) {
                    AppSettingsManager.Instance().setResourceUpdateDone();
                }
                
                // Map data from assets is extracted only for offboard mode. Onboard mode gets its
                // data from the map download.
                if(!mapModeOnboard) {
                    if(AppSettingsManager.Instance().mustDataBeUpdated() &&
                            SdCardUpdater.doAssetUpdate(getAssets(), maptripDir,de.velravik.resource.ResourceManager.Instance().getResourceDataAsset(),"data")) {
                        AppSettingsManager.Instance().setDataUpdateDone();
                    }
                }


                // The update result is attached to crash reports when ACRA is on, and reporting
                // failures are ignored.
                if(MaptripApplication.isACRAEnabled()) {
                    try {
                        org.acra.ACRA.getErrorReporter().putCustomData("ResourceUpdate", String.valueOf(updateOk));
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Callback that ResourceUpdater invokes on the UI thread after the update attempt, whether it
     * succeeded or not.
     */
    interface ResourceUpdateListener {
        void finished();
    }

    private void finishAsyncTasks() {
        // Cancels any running asynctask and removes the
        // license manager listener.
        if(licenseManager != null) {
            licenseManager.cancelQuery();
            licenseManager.setListener(null);
        }
        if(timeoutHandler != null) {
            timeoutHandler.stop();
        }
    }

    /**
     * Marks processing as stopped and the app as exiting before the tear-down, so callbacks that
     * fire in between do nothing. System.exit then ends the whole process, which also resets the
     * static fields.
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
        // Back always exits the process. System.exit does not return, so the super call is reached
        // only for other keys.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
          exitApplication();
        }
      
        return super.onKeyDown( keyCode, event );
    }
}
