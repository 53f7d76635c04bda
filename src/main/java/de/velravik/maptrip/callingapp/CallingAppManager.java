/*
 * Keeps the list of calling apps read from an XML config, refreshing it from a download URL and
 * caching the config and images under resourcePath/callingapp. update downloads the config to
 * callingapp.xml_new. That file is parsed with a version check, and a changed version starts a
 * background loader for changed images; if the download fails, the cached config is parsed
 * instead. After the loader finishes, finshedResourceLoader adopts the new list and finishedUpdate
 * picks the splash screen and active package. Instance returns null until initCallingAppManager
 * has run.
 */
package de.velravik.maptrip.callingapp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CallingAppManager {
    /**
     * Settings keys under which the versions of the two shared splash images are stored after they
     * download.
     */
    private static final String SettingsSplashScreenNormalVersion = "CallingApp_SplashScreenNormalVersion";
    private static final String SettingsSplashScreenMultipleVersion = "CallingApp_SplashScreenMultipleVersion";

    private static CallingAppManager instance = null;
    /**
     * Static, so it is shared by every loader; the worker thread sets it when it starts and clears
     * it when it ends, and execute starts no thread while it is set.
     */
    private static boolean threadActive = false;

    private String downloadConfigUrl;
    private String resourcePath;
    private String configFilePath;
    private Activity activity;
    /**
     * Package named by the caller; when null, finishedUpdate chooses one from the installed
     * stand-alone apps.
     */
    private String callingAppPackage = null;

    /**
     * Version of the last parsed config; written to settings only after all images have loaded
     * without error.
     */
    private String lastVersion;

    private String splashScreenNormal;
    private String splashScreenNormalVersion;
    private String splashScreenMultiple;
    private String splashScreenMultipleVersion;
    private Uri splashScreen;

    private List<CallingAppVersion> callingAppList;
    /**
     * Apps from a newer config whose images are still downloading; the loader thread iterates it
     * and finshedResourceLoader moves it into callingAppList.
     */
    private List<CallingAppVersion> newCallingAppList;

    public static CallingAppManager initCallingAppManager(String downloadConfigUrl, String resourcePath, String callingAppPackage) {
        instance = new CallingAppManager(downloadConfigUrl, resourcePath, callingAppPackage);
        return instance;

    }

    public static CallingAppManager Instance() {
        return instance;
    }

    /**
     * mkdir creates only the last directory, so resourcePath itself must already exist.
     */
    private CallingAppManager(String downloadConfigUrl, String resourcePath, String callingAppPackage) {
        this.downloadConfigUrl = downloadConfigUrl;
        this.resourcePath = resourcePath + "/callingapp";
        new File(this.resourcePath).mkdir();
        configFilePath = this.resourcePath + "/callingapp.xml";
        splashScreen = null;
        this.callingAppPackage = callingAppPackage;
    }

    /**
     * The activity is kept so the loader can post work to the UI thread; finishedUpdate clears it
     * again.
     */
    public void update(Activity activity) {
        this.activity = activity;
        startDownload();
    }

    /**
     * Parses the cached config without a version check, so on success the list is adopted and
     * finishedUpdate runs at once. Returns false if the file is missing, empty or unparsable.
     */
    public boolean checkConfig() {
        return parseConfig(configFilePath, false);
    }

    public Uri getSplashScreen() {
        return splashScreen;
    }

    public Drawable getCallingAppImageDrawable(CallingApp.CallingAppImageType imageType) {
        Drawable dr = null;
        CallingApp callingApp = getCallingApp(callingAppPackage);
        if (callingApp != null)
            dr = callingApp.getImageDrawable(imageType);
        return dr;
    }

    public String getCallingAppPackage() {
        return callingAppPackage;
    }

    /**
     * First case-insensitive match wins; returns null for a null package or before any config has
     * been parsed.
     */
    public CallingApp getCallingApp(String packageName) {
        CallingApp result = null;
        if (packageName != null) {
            if (callingAppList != null) {
                for (CallingAppVersion calApp : callingAppList) {
                    if (packageName.equalsIgnoreCase(calApp.getPackageName()))
                        return calApp;
                }
            }
        }
        return result;
    }

    /**
     * Builds a new list on each call, so callers can change it without touching callingAppList;
     * the app objects themselves are shared.
     */
    public List<CallingApp> getCallingApps() {
        List<CallingApp> result = new ArrayList<CallingApp>();
        if (callingAppList != null) {
            for (CallingApp calApp : callingAppList) {
                result.add(calApp);
            }
        }
        return result;
    }

    /**
     * Commercial apps are listed even if not installed; the rest only when stand-alone and
     * installed.
     */
    public List<CallingApp> getCallingAppsStandAlone() {
        List<CallingApp> result = new ArrayList<CallingApp>();
        if (callingAppList != null) {
            for (CallingApp calApp : callingAppList) {
                if ((calApp.isStandAlone() && calApp.isInstalled()) || calApp.isCommercial())
                    result.add(calApp);
            }
        }
        return result;
    }

    public List<CallingApp> getCallingAppsCommercials() {
        List<CallingApp> result = new ArrayList<CallingApp>();
        if (callingAppList != null) {
            for (CallingApp calApp : callingAppList) {
                if (calApp.isCommercial())
                    result.add(calApp);
            }
        }
        return result;
    }

    private void startDownload() {
        DownloadTask dl = new DownloadTask(new DownloadListener() {

            @Override
            public void downloadStarted() {
            }

            @Override
            public void downloadProgress(long loadedBytes, long totalBytes) {
            }

            @Override
            public void downloadFinished(String result, Object o) {
                // A failed parse only clears the activity through finishedUpdate; a successful one
                // continues in parseConfig.
                if (!parseConfig(configFilePath + "_new", true))
                    finishedUpdate(false, false);
            }

            @Override
            public void downloadError(int nErrorCode, Object o) {
                // Falls back to the config already cached from an earlier run.
                parseConfig(configFilePath, false);
            }

        });
        dl.startDownload(null, downloadConfigUrl, configFilePath + "_new");
    }

    /**
     * Returns true whenever parsing succeeds, whatever branch follows. A missing Version element
     * leaves lastVersion null, so equals throws, the catch swallows it and false is returned.
     */
    private boolean parseConfig(String configFilePath, boolean checkVersion) {
        boolean result = false;
        String xml = FileUtil.readFile(configFilePath);
        if (xml == null)
            return result;
        if (xml.length() == 0)
            return result;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // the config is downloaded, so external entities are not resolved where the parser allows it
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            CallingAppXmlHandler xmlHandler = new CallingAppXmlHandler();
            xr.setContentHandler(xmlHandler);
            StringReader sReader = new StringReader(xml);
            xr.parse(new InputSource(sReader));
            lastVersion = xmlHandler.getVersion();

            splashScreenNormal = xmlHandler.getSplashScreenNormal();
            splashScreenNormalVersion = xmlHandler.getSplashScreenNormalVersion();
            splashScreenMultiple = xmlHandler.getSplashScreenMultiple();
            splashScreenMultipleVersion = xmlHandler.getSplashScreenMultipleVersion();

            // Cleared first so the loader can never see a list from an earlier parse.
            newCallingAppList = null;

            // Three outcomes. A new version with checkVersion starts the image loader and adopts
            // nothing yet. Without checkVersion the list is adopted at once. With checkVersion and
            // an unchanged version neither happens, so the current list stays and the activity is
            // not cleared.
            if (!lastVersion.equals(AppSettingsManager.Instance().getCallingAppConfigVersion()) && checkVersion) {
                newCallingAppList = xmlHandler.getCallingApps();
                ResourceLoaderThread rloader = new ResourceLoaderThread(resourcePath);
                rloader.execute();
            } else if (!checkVersion) {
                callingAppList = xmlHandler.getCallingApps();
                finishedUpdate(true, true);
            }

            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Runs on the UI thread. On failure the stored config version stays old, so the next update
     * runs the loader again; images whose version was already saved are then skipped.
     */
    private void finshedResourceLoader(boolean success) {
        if (success) {
            // The downloaded _new config takes the cached file's place, using the same argument
            // pairing downloadImage uses after a download.
            FileUtil.moveFile(configFilePath, configFilePath + "_new");
            AppSettingsManager.Instance().setCallingAppConfigVersion(lastVersion);
            callingAppList = newCallingAppList;
        }
        finishedUpdate(true, success);
    }


    /**
     * Counts installed stand-alone apps in i and remembers the first one's package and splash
     * screen. A caller-given package that is in the list overrides that splash screen. Otherwise i
     * == 1 keeps the first app, i > 1 switches to the general package with the
     * SplashScreenMultiple image, and i == 0 leaves the package null with the SplashScreenNormal
     * image. Example: two such apps and no caller package give i = 2 and the multiple-app splash.
     */
    private void finishedUpdate(boolean parserOk, boolean resLoaderOk) {
        // With the activity cleared, a loader still running skips its remaining downloads and
        // never posts its result.
        activity = null;

        if (parserOk && resLoaderOk) {
            List<String> installedApps = SystemManager.Instance().getInstalledAppList();
            int i = 0;
            // Shadows the field; only the branch below copies it into this.callingAppPackage.
            String callingAppPackage = null;
            for (CallingApp calApp: callingAppList) {
                calApp.setDrawablePath(resourcePath);

                if (installedApps.contains(calApp.getPackageName()) && calApp.isStandAlone()) {
                    if (i == 0) {
                        splashScreen = calApp.getSplashScreenUri();
                        callingAppPackage = calApp.getPackageName();
                    }
                    i++;
                }
            }

            if (this.callingAppPackage != null) {
                if (getCallingApp(this.callingAppPackage) != null)
                    splashScreen = getCallingApp(this.callingAppPackage).getSplashScreenUri();
            } else {
                this.callingAppPackage = callingAppPackage;
                if (i > 1) {
                    this.callingAppPackage = "de.mapandroute.callingapp.general";
                    splashScreen = Uri.fromFile(new File(resourcePath + "/" + FileUtil.getFileName(splashScreenMultiple)));
                } else if (i == 0) {
                    splashScreen = Uri.fromFile(new File(resourcePath + "/" + FileUtil.getFileName(splashScreenNormal)));
                }
            }
        }
    }

    /**
     * Runs its work on a plain Thread and is the listener of its own DownloadTask. The callbacks
     * set downloadFinished and downloadError, which downloadImage polls to turn each asynchronous
     * download into a blocking call.
     */
    private class ResourceLoaderThread implements DownloadListener {
        private DownloadTask downloader;
        private boolean downloadFinished;
        private boolean downloadError;
        /**
         * Set by any failed image and never reset, so a single failure makes the whole run report
         * failure.
         */
        private boolean downloadErrorOccured = false;
        private String downloadPath;

        public ResourceLoaderThread(String downloadPath) {
            this.downloadPath = downloadPath;
            downloader = new DownloadTask(this);
        }

        /**
         * The arguments are ignored. For each app it downloads only images whose getUpdateUrl is
         * non-null and saves that image's version after success. The two shared splash images
         * follow when their stored versions differ. The result is then posted to
         * finshedResourceLoader on the UI thread.
         */
        public void execute(Void... params) {
            if (!threadActive) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        threadActive = true;
                        Thread.currentThread().setName("ResourceLoader ");
                        for (CallingAppVersion cApp : newCallingAppList) {
                            if (downloadImage(cApp.getUpdateUrl(CallingApp.CallingAppImageType.ICON)))
                                cApp.saveVersion(CallingApp.CallingAppImageType.ICON);
                            if (downloadImage(cApp.getUpdateUrl(CallingApp.CallingAppImageType.BANNER)))
                                cApp.saveVersion(CallingApp.CallingAppImageType.BANNER);
                            if (downloadImage(cApp.getUpdateUrl(CallingApp.CallingAppImageType.SPLASH_SCREEN)))
                                cApp.saveVersion(CallingApp.CallingAppImageType.SPLASH_SCREEN);
                        }
                        if (!splashScreenNormalVersion.equals(AppSettingsManager.Instance().getString(SettingsSplashScreenNormalVersion)))
                            if (downloadImage(splashScreenNormal)) {
                                AppSettingsManager.Instance().setString(SettingsSplashScreenNormalVersion, splashScreenNormalVersion);
                            }
                        if (!splashScreenMultipleVersion.equals(AppSettingsManager.Instance().getString(SettingsSplashScreenMultipleVersion)))
                            if (downloadImage(splashScreenMultiple)) {
                                AppSettingsManager.Instance().setString(SettingsSplashScreenMultipleVersion, splashScreenMultipleVersion);
                            }
                        // Without an activity the result is dropped, so callingAppList and the
                        // stored config version stay as they were.
                        if (activity == null)
                            threadActive = false;
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finshedResourceLoader(!downloadErrorOccured);
                                }
                            });
                            threadActive = false;
                        }
                    }
                }).start();
            }
        }
        /**
         * Returns false without downloading when the URL is null or no activity is set. Otherwise
         * it starts the download on the UI thread and waits for a callback. On success the _new
         * file is moved into place; on error it is deleted and the failure recorded.
         */
        private boolean downloadImage(String url) {
            boolean res = false;
            if (url != null) {
                // Reset before posting so the flag left by the previous image cannot end this wait
                // at once.
                downloadFinished = false;
                final String filename = downloadPath + "/" + FileUtil.getFileName(url);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloader.startDownload(null, url, filename + "_new");
                            Log.i("CallingAppManager", "download res: " + url);
                        }
                    });
                    // Polls every 10 ms; the loop ends only when downloadFinished or downloadError
                    // sets the flag.
                    while (downloadFinished == false) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!downloadError) {
                        Log.i("CallingAppManager", "download ok");
                        FileUtil.moveFile(filename, filename + "_new");
                        res = true;
                    }
                    else {
                        downloadErrorOccured = true;
                        FileUtil.deleteFile(filename + "_new");
                    }
                }
            }
            return  res;
        }


        @Override
        public void downloadStarted() {
        }

        @Override
        public void downloadFinished(String result, Object o) {
            downloadError = false;
            downloadFinished = true;
        }

        @Override
        public void downloadError(int errorCode, Object o) {
            downloadError = true;
            downloadFinished = true;
        }

        @Override
        public void downloadProgress(long loadedBytes, long totalBytes) {
        }
    }
}
