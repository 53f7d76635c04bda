package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.api.location.iwLocationListener;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.Licence;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.Sound;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.VehicleProfile;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.AdviceUnits;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.bluetooth.IBluetoothReconfigureListener;
import de.velravik.config.BuildConfig;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.apihelper.ApiAppHelper;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.FollowMeStateListener;
import de.velravik.maptrip.apihelper.GpsHelper;
import de.velravik.maptrip.apihelper.InternalHelper;
import de.velravik.maptrip.apihelper.ItineraryHelper;
import de.velravik.maptrip.apihelper.LanguageHelper;
import de.velravik.maptrip.apihelper.LiveServiceHelpers;
import de.velravik.maptrip.apihelper.MapviewerHelper;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PoiSourceHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontHelper;
import de.velravik.maptrip.apihelper.horizont.HorizontListener;
import de.velravik.maptrip.apihelper.poi.FuelStationSearchManager;
import de.velravik.maptrip.apihelper.poi.PreparkSearchManager;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.AppConfig;
import de.velravik.maptrip.enums.PoiSourceContentType;
import de.velravik.maptrip.map.BlitzerWarner;
import de.velravik.maptrip.map.BlitzerWarnerListener;
import de.velravik.maptrip.map.SpeedWarnerListener;
import de.velravik.maptrip.map.VehicleWarnerListener;
import de.velravik.maptripapplib.R;
import de.velravik.mti.MTI;
import de.velravik.playservices.PlayServicesClientListener;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppConfigManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.settings.truckprofiles.TruckProfileMgr;
import de.velravik.sound.MaptripMediaQueue;
import de.velravik.ugc.UgcData;
import de.velravik.ugc.UgcLogin;
import de.velravik.util.ANRWatchDog;
import de.velravik.util.Log;
import de.velravik.util.Statistics;
import de.velravik.util.Util;
import de.velravik.websocket.WebSocketDataHandler;
import de.velravik.websocket.WebSocketDataHandlerListener;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import org.acra.ACRA;

public class CompanionActivity extends RequestCompanionPermissionsActivity
    implements ApiListener, ViewPager.OnPageChangeListener,
          SpeedWarnerListener, VehicleWarnerListener, RouteDataListener, NavigationStateListener, FollowMeStateListener, GpsHelper.IGpsStateListner,
          BlitzerWarnerListener, ICameraReportConfirmListener, iwLocationListener, ANRWatchDog.ANRListener, IDialogFragmentListener, HorizontListener,
          PlayServicesClientListener, IBluetoothReconfigureListener {

  private static boolean applicationInitialized = false;
  private static boolean glInitialized = false;
  private static boolean isActivityActive = false;

  private ANRWatchDog anrWatchDog;
  private Handler handlerCompleteInitialized;
  private Handler handlerGLThreadUninitComplete;
  private String mapDataInfo = "";
  private Waypoint nextDestination = null;
  private boolean showLicenseChangedNextTime = false;
  private Dialog apiReinitDialog = null;
  private MaptripBroadcastReceiver broadcastReceiver = null;

  private static boolean disclaimer_shown = false;

  /** offboard POI sources */
  private static Vector<PoiSource> offboardPoiSources = new Vector<PoiSource>();

  private void initWebSockets() {
    WebSocketDataHandler.Instance().init(getApplicationContext(), new WebSocketDataHandlerListener() {
      @Override
      public void newOLRAvailable(final String http) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
        // The file name comes from the local time to the second, for example
        // "2024_01_05_134501.olr", so two OLRs received in the same second share the same name.
        final String olrName = ItineraryHelper.getItineraryDir() + "/" + String.format("%s.olr", sdf.format(cal.getTime())); //$NON-NLS-1$

        DownloadTask dlTask = new DownloadTask(new DownloadListener() {
          @Override
          public void downloadStarted() {}

          @Override
          public void downloadProgress(final long currentBytes, final long maxBytes) {}

          @Override
          public void downloadFinished(final String httpResponse, final Object data) {
            // Success is reported back over the websocket before the user decides whether to start
            // the route.
            WebSocketDataHandler.Instance().sendOLRInfo(true);
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
            builder.setMessage(R.string.map_ws_received);
            builder.setNeutralButton(R.string.map_ws_start, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                startOpenLR(olrName, true);
              }
            });
            builder.show();
          }

          @Override
          public void downloadError(final int errorCode, final Object data) {
            WebSocketDataHandler.Instance().sendOLRInfo(false);
          }
        });
        Log.i("WebSocket", "download OLR " + http);
        dlTask.startDownload(null, http, olrName);
      }
    });
  }

  @Override
  protected void onStop() {
    Log.i("CompanionActivity", "onStop"); //$NON-NLS-1$
    Statistics.Instance().onStop();
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.i("CompanionActivity", "onPause"); //$NON-NLS-1$

    // Cleared before the itinerary save, so other code that checks isActivityActive already sees
    // the activity as inactive.
    isActivityActive = false;
    if(applicationInitialized) {
      ItineraryHelper.saveCurrentItinerary();
    }

    if(ApiHelper.Instance() != null) {
      ApiHelper.Instance().onPause();
    }
    MySpinHelper.Instance().unregisterSurfaceView();

    // Disable location updates if they
    // don't run in background
    if(ApiHelper.Instance() != null &&
        Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
        !MTI.isEnabled() &&
        !AppSettingsManager.Instance().isGpsInBackgroundEnabled() && ApiHelper.Instance().getLocationManager() != null) {
      ApiHelper.Instance().getLocationManager().disableLocationUpdates();
    }
  }

  //---------------------------------------------------------------------------
  // ANRListener
  //---------------------------------------------------------------------------
  @Override
  public void onAppNotResponding(final ANRWatchDog.ANRError error) {
    if(AppConfigManager.Instance().hasConfig(AppConfig.DUMPANR)) {
      ApiHelper.writeManualCrashDump();
    }
    if(MaptripApplication.isACRAEnabled()) {
      ACRA.getErrorReporter().handleSilentException(error);
    }
  }

  @Override
  public void onTrimMemory(final int level) {
    if(ApiHelper.Instance() != null) {
      Log.w("CompanionActivity", "onTrimMemory " + level); //$NON-NLS-1$ //$NON-NLS-2$

      // UI_HIDDEN means the app moved to the background: show the navigation notification and
      // enter power save.
      if(level == TRIM_MEMORY_UI_HIDDEN) {
        showNotification(true, nextDestination);
        doPowerSave();
      }
      if(level == TRIM_MEMORY_RUNNING_LOW ||
          level == TRIM_MEMORY_RUNNING_CRITICAL ||
          level == TRIM_MEMORY_COMPLETE) {
        if(MaptripApplication.isACRAEnabled()) {
        }
      }
      // super.onTrimMemory is only called when the ApiHelper instance exists.
      super.onTrimMemory(level);
    }
  }

  @Override
  public void doPowerSave() {
    super.doPowerSave();
    Log.i("CompanionActivity", "doPowerSave"); //$NON-NLS-1$
    // Power save does nothing until the API is initialized, which also keeps the receiver
    // unregister guarded.
    if(ApiHelper.isInitialized()) {
      // do not give voice instructions
      setTemporaryMute(true);

      // drop offboard POI sources
      offboardPoiSources.clear();

      // stop watchdog
      if(anrWatchDog != null) {
        // The watchdog is aborted, then interrupted so a sleeping thread wakes up, then dropped;
        // it is recreated elsewhere.
        anrWatchDog.abort();
        anrWatchDog.interrupt();
        anrWatchDog = null;
      }

      // isRegistered guards against unregisterReceiver throwing IllegalArgumentException for a
      // receiver that is not registered.
      if(broadcastReceiver != null && broadcastReceiver.isRegistered) {
        this.unregisterReceiver(broadcastReceiver);
        broadcastReceiver.isRegistered = false;
      }
    }
  }

  //---------------------------------------------------------------------------
  // MAPTRIP API LISTENERS
  //---------------------------------------------------------------------------
  @Override
  public void onApiInitialized() {
    Log.i("CompanionActivity", "onApiInitialized "); //$NON-NLS-1$ //$NON-NLS-2$

    if(BuildConfig.isDebug()) {
      PoiSourceHelper.log();
    }
    PoiSourceHelper.init();

    // The whole setup runs once per initialization; onApiUninitialized clears
    // applicationInitialized so a reinit repeats it.
    if(!applicationInitialized) {
      // read username
      String username = AppSettingsManager.Instance().getDevUsername().trim();
      if(username.length() == 0) {
        username = AppConfigManager.Instance().getConfig(AppConfig.DEVUSERNAME);
        if(username == null) {
          username = ""; //$NON-NLS-1$
        }
      }
      if(username.length() == 0) {
        username = ApiHelper.Instance().getDeviceId();
      }
      // The name is URL-encoded before use as the shape name, for example "a b" becomes "a+b".
      username = URLEncoder.encode(username);

      // read route diff check seconds
      String routeDiffSeconds = null;
      // An empty developer value is treated the same as no value, so the API default stays in
      // effect.
      if(AppSettingsManager.Instance().isDevOptionsEnabled()) {
        routeDiffSeconds = AppSettingsManager.Instance().getDevRouteDiffSeconds();
        if(routeDiffSeconds.length() == 0) {
          routeDiffSeconds = null;
        }
      }

      if(AppSettingsManager.Instance().isDevTestFakeJam()) {
        InternalHelper.enableFakeJamAlternating();
      }

      // activate change
      if(username.length() > 0) {
        InternalHelper.setShapeName(username);
      }
      if(routeDiffSeconds != null) {
        InternalHelper.setRouteDiffSeconds(routeDiffSeconds);
      }

      FollowMeController.Instance().onApiInit();
      
      NavigationController.Instance().onApiInit();
      
      FeatureManager.Instance().initLicensedFeatures();

      mapDataInfo = ApiAppHelper.getMapInfo();

      MTI.createMTI(getApplicationContext(), AppSettingsManager.Instance().isMTIEnabled());
      // set statistics variables for map data and map release
      if(AppSettingsManager.Instance().isMapModeOnboard()) {
        // Visitor custom variable slot 2 carries both the map data and the map release; offboard
        // mode reports the fixed value "OFFBOARD" for each.
        Statistics.Instance().setCustomVarVisitor(2, "MapData", Api.getSystemAttribute(SystemAttribute.MAP_COUNTRY_GROUP));
        Statistics.Instance().setCustomVarVisitor(2, "MapRelease", Api.getSystemAttribute(SystemAttribute.MAP_RELEASE));
      }
      else {
        Statistics.Instance().setCustomVarVisitor(2, "MapData", "OFFBOARD");
        Statistics.Instance().setCustomVarVisitor(2, "MapRelease", "OFFBOARD");
      }
      if(!AppSettingsManager.Instance().getDevRouteUpdateInterval().isEmpty()) {
        InternalHelper.setRouteUpdateInterval(AppSettingsManager.Instance().getDevRouteUpdateInterval());
      }

      Sound.setAdviceUnit(AppSettingsManager.Instance().isUnitSystemMeters() ? AdviceUnits.METERS : AdviceUnits.MILES);

      // set active language
      LanguageHelper.setActiveLanguage();
      MapviewerHelper.setCarIconDefaultPosition(getApplicationContext(), SystemManager.Instance().getOrientation());

      if(FeatureManager.Instance().hasFeature(Feature.TRUCK)) {
        TruckProfileMgr.Instance().setTruckAttributes(VehicleProfile.getActiveProfile());
      }

      Navigation.setAllowedComputationSite(AppSettingsManager.Instance().getRoutingMode());

      // The color profile is queued as an API call instead of being set directly at this point.
      ApiHelper.queueApiCall(new Runnable() {
        @Override
        public void run() {
          Mapviewer.setColorProfile(AppSettingsManager.Instance().getMapColorProfile());
        }
      });


      // set route update in traffic only mode
      if(AppSettingsManager.Instance().hasOnlyTrafficEvents()) {
        // When only traffic events are wanted, rerouting is left to manual handling.
        Traffic.setHandlingMode(TrafficMode.MANUAL_REROUTING);
      }

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // close dialog - if any
          if(apiReinitDialog != null) {
            try {
              // dismiss() can throw if the activity window is already gone; the dialog reference
              // is cleared only when dismissal succeeds.
              apiReinitDialog.dismiss();
              apiReinitDialog = null;
            } catch(Exception ignored) {}
          }

          checkInternetConnectionAvailableOnOffboard();

          // do some more stuff now - this line validates the API again
          if(Util.checkApiValid(CompanionActivity.this)) {

            checkUploadBreakpadFiles();

            // delayed setup of horizon, route data and POI searches
            Handler handler = new Handler();
            // Horizon, route data and POI searches start 300 ms after this point instead of
            // immediately; the Handler binds to the UI thread's looper because it is created
            // inside runOnUiThread.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                HorizontHelper.disableNonEHorizonAppTypes();
                
                // Route data is only collected when a traffic POI source is available.
                RouteDataManager.Instance().setEnabled(
                    PoiSourceHelper.isAvailable(PoiSourceContentType.TRAFFIC));

                if (FeatureManager.Instance().hasFeature(Feature.CLEVER_TANKEN_ALWAYS_ROUTE)) {
                  FuelStationSearchManager.Instance().setSearchOnlyAlongRoute(true);
                }
                FuelStationSearchManager.Instance().startSearchingPeriodically();
                FuelStationSearchManager.Instance().searchNow();
                PreparkSearchManager.Instance().startSearchingPeriodically();
                PreparkSearchManager.Instance().searchNow();
              }
            }, 300);

            // speed camera warning sounds
            BlitzerWarner.Instance().setAcousticSignal(getResources().openRawResourceFd(R.raw.alert3once));
            BlitzerWarner.Instance().setSoundForLevel2(getResources().openRawResourceFd(R.raw.alert_6m_2x));
            BlitzerWarner.Instance().setSoundForLevel3(getResources().openRawResourceFd(R.raw.alert_5m_3x));

            // sound queue setup
            MaptripMediaQueue.Instance().setSoundPath(ApiHelper.Instance().getSoundPath());

            LiveServiceHelpers.initLiveServices(getResources().getString(R.string.server_liveservices));
            // Set only after the API validity check passes; onPause saves the itinerary only when
            // this is true, and onApiUninitialized resets it so the next init runs again.
            applicationInitialized = true;

            // start again logging
            if(LicenseManager.Instance().isStartLoggingEnabled()) {
              try {
                LicenseManager.Instance().doLog();
              } catch(Exception ignored) {}
            }
            Log.i("CompanionActivity", "apiInitialized"); //$NON-NLS-1$

            // handlerCompleteInitialized must be assigned before the API finishes initializing,
            // otherwise this throws a NullPointerException.
            handlerCompleteInitialized.sendEmptyMessage(0);

            // no disclaimer if disabled in settings or config
            if(!AppSettingsManager.Instance().showDisclaimer() ||
               AppConfigManager.Instance().hasConfig(AppConfig.NODISCLAIMER)) {
              disclaimer_shown = true;
            }

            // The counter increases on every successful init, even when the disclaimer is
            // suppressed or was already shown.
            AppSettingsManager.Instance().increaseDisclaimerCounter();
            if(!disclaimer_shown) {
              ResourceManager.Instance().showNavigationAdvice(CompanionActivity.this);
              disclaimer_shown = true;
            }
          }
        }
      });

      // Runs on the calling thread right after the UI runnable is posted, so it does not wait for
      // the API validity check.
      applyUgcDataIfLoggedIn(true);
    }
  }

  /** 
   * Validates the stored user generated content login and applies or clears the UGC data.
   * @param doAddPoiSource whether the UGC POIs are loaded
   */
  private void applyUgcDataIfLoggedIn(final boolean doAddPoiSource) {
    final UgcLogin userGeneratedContentLogin = new UgcLogin(getString(R.string.server_ugc));
    userGeneratedContentLogin.doValidateAndStoreLoginData(new UgcLogin.ILogInResult() {

      @Override
      public void logInSuccessfull() {
        applyUgcData(doAddPoiSource, userGeneratedContentLogin);
      }

      @Override
      public void logInError(final UgcLogin.LoginResult result, final String errorResponse) {
        // A connection error keeps the stored login so it can be validated again later; any other
        // failure logs out.
        if (result != UgcLogin.LoginResult.CONECTION_ERROR) {
          userGeneratedContentLogin.doLogOut();
        }
        applyUgcData(doAddPoiSource, userGeneratedContentLogin);
      }
    });
  }

  private void applyUgcData(final boolean doAddPoiSource, final UgcLogin userGeneratedContentLogin) {
    final UgcData data = new UgcData(userGeneratedContentLogin, ApiHelper.getUserDataPath());
    // Without stored login data or a valid licence, the local UGC data is cleared and the user is
    // logged out.
    if(userGeneratedContentLogin.isLoginDataStored() && userGeneratedContentLogin.isLicenceValid()) {
      if (doAddPoiSource) {
        data.loadUGCPois();
      }
      // setBanner and loadCarIcon touch the UI, so they run on the UI thread even though login
      // callbacks may arrive on another thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          setBanner();
          data.loadCarIcon();
        }
      });
    } else {
      data.clearUgcData();
      userGeneratedContentLogin.doLogOut();
    }
  }

  @Override
  public void onApiInitError(final ApiError err, final String description) {
    Log.e("CompanionActivity", "onApiInitError " + err); //$NON-NLS-1$ //$NON-NLS-2$
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Statistics.Instance().trackEvent("error", "api", err.toString() + " "+description, 0);
        AlertDialog.Builder alert = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this)
            .setMessage("Init Error: " + err.toString())
            .setTitle("API")
            .setCancelable(false)
            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog, final int which) {
                exitApplication();
                // System.exit runs after exitApplication so that no process state survives a
                // failed init.
                System.exit(0);
              }
            });
        try {
          alert.show();
        }
        catch(Exception ignored) {}
      }
    });
  }

  @Override
  public void onApiUninitialized(final boolean doReinit) {
    Log.i("CompanionActivity", "onApiUninitialized " + doReinit); //$NON-NLS-1$ //$NON-NLS-2$

    // trigger new init when api is valid again
    applicationInitialized = false;
    glInitialized = false;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(doReinit) {
          // inform user that a new licence is awaited
          if(AppSettingsManager.Instance().showLicenseChangedInfo()) {
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
            builder.setTitle(R.string.license_title);
            builder.setMessage(R.string.waiting_for_new_licence);
            builder.setCancelable(false);
            try {
              // The dialog is kept in apiReinitDialog so onApiInitialized can dismiss it once the
              // new licence has arrived.
              apiReinitDialog = AlertDialogBuilderFactory.createDialog(builder);
              apiReinitDialog.show();
            } catch(Exception exc) {
              exc.printStackTrace();
            }
          }
        }
        else {
          Log.i("CompanionActivity", "maptripApiGLThreadUninitialized"); //$NON-NLS-1$
          // Null when nothing is waiting for the GL thread to finish uninitializing.
          if(handlerGLThreadUninitComplete != null) {
            handlerGLThreadUninitComplete.sendEmptyMessage(0);
          }
        }
      }
    });
  }

  @Override
  public void onApiLicenseError(final ApiError error) {
    Log.e("CompanionActivity", "onApiLicenseError " + error + " lic error " + Licence.getLastError()); //$NON-NLS-1$
    Statistics.Instance().trackEvent("error", "license", error.toString() + " "+Licence.getLastError(), 0);

    // The API is uninitialized before the error dialog appears, so no API calls run while the
    // licence is invalid.
    if(ApiHelper.Instance() != null) {
      ApiHelper.Instance().uninitialize();
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showApiLicenseError();
      }
    });
  }


  /**
   * Shows an info that the license has changed.
   */
  @Override
  public void onApiLicenseChanged() {
    Log.w("CompanionActivity", "onApiLicenseChanged"); //$NON-NLS-1$ //$NON-NLS-2$

    // The dialog appears only after a successful online licence request from the error dialog, or
    // always when developer options are on; the flag is consumed once.
    if (showLicenseChangedNextTime || AppSettingsManager.Instance().isDevOptionsEnabled()) {
      showLicenseChangedNextTime = false;

      if(AppSettingsManager.Instance().showLicenseChangedInfo()) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this);
            builder.setTitle(R.string.license_title);
            builder.setMessage(R.string.license_changed);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.ok, null);
            try {
              builder.show();
            } catch(Exception ignored) {}
          }
        });
      }
    }
  }


  //---------------------------------------------------------------------------
  // LICENSE ERRORS
  //---------------------------------------------------------------------------

  /**
   * Shows the License Error Message Dialog
   */
  public void showApiLicenseError() {
    if (AppSettingsManager.Instance().isInAppBilling()) {
      // With in-app billing, a licence error is raised as an unchecked exception instead of a
      // dialog.
      throw new RuntimeException("api license error " + Licence.getLastError());
    }
    
    String msg = getString(R.string.license_not_valid_message);
    msg = msg + "\n\nErrorcode: " + Licence.getLastError() + "\nDeviceId: " + ApiHelper.getDeviceId(getApplicationContext());

    AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this).setMessage(msg).setTitle(R.string.license_title)
        .setCancelable(false).setPositiveButton(R.string.license_connect_server, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface di, final int which) {
            // request the licence online
            ApiError error = ApiError.GENERAL_ERROR;
            // getReturnValue is read right after the request; a null task is treated as
            // GENERAL_ERROR.
            final Task<Void> tsk = Licence.requireLicenceOnline();
            if(tsk != null) {
              error = tsk.getReturnValue();
            }
            if(error == ApiError.OK) {
              // A successful request lets the next onApiLicenseChanged show the licence-changed
              // dialog.
              showLicenseChangedNextTime = true;
            }
          }
        }).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            exitApplication();
          }
        });
    try {
      builder.show();
    } catch(Exception ignored) {}
  }

  /**
   * Shows the message when connection to license server failed
   */
  public void showLicenseServerConnectError() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder2 = AlertDialogBuilderFactory.createAlertDialog(CompanionActivity.this).setMessage(R.string.license_connect_server_fail)
            .setTitle(R.string.license_title).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface di2, final int which2) {
                exitApplication();
              }
            });
        try {
          builder2.show();
        } catch(Exception ignored) {}
      }
    });
  }
}
