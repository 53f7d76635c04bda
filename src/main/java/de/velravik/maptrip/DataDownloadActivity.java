/*
 * Runs the map data download flow in three stages, each chained through callbacks. First the user
 * picks internal or SD card storage if that is still open, then startInfoUpdate sets up the
 * directory layout and asks the dataset helper for update info. Then, once noUpdate or updateReady
 * arrives, the user picks countries and a free space check leads to a confirm dialog. Last comes
 * the download and install, with retries. The exitActivity and download_active flags are shared
 * across these stages and decide whether later callbacks may still show dialogs or update the rate
 * text.
 */
package de.velravik.maptrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.DataSetCountry;
import de.velravik.android.api.extension.DataSetHelper;
import de.velravik.android.api.extension.DataSetHelperListener;
import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.android.maptripapi.DataSet;
import de.velravik.android.maptripapi.Logging;
import de.velravik.config.BuildConfig;
import de.velravik.dialogs.CommonDialogs;
import de.velravik.external.myspin.MySpinHelper;
import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.gui.CustomAlertDialogBuilder;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.maptrip.adapter.DatasetListAdapter;
import de.velravik.maptripapplib.R;
import de.velravik.resource.CountryData;
import de.velravik.resource.ResourceManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;
import de.velravik.util.SdCardUpdater;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.io.File;
import java.util.List;

/**
 * Acquires the Map from the download server
 */
public class DataDownloadActivity extends AppActivity implements DataSetHelperListener, DatasetListAdapter.DataSetListAdapterListener {
	/**
	 * How many automatic retries a failed download or install gets before the error dialog. Each
	 * of updateError and installError checks retryDownloadCnt-- > 0, so a count of 5 allows
	 * retries at 5, 4, 3, 2 and 1; the sixth error finds 0 and shows the dialog.
	 */
	private static final int DL_RETRY_CNT = 5; // download retry count
	/**
	 * Tick interval for the download rate text; updateDialogDownloadRate divides it by 1000 with
	 * integer division, so it is taken as whole seconds.
	 */
	private static final int DOWNLOAD_PROGRESS_UPDATE_INTERVAL_MILLISEC = 3000;
	
	/**
	 * Root install directory picked in startInfoUpdate; deleteTempData builds its temp path from
	 * it.
	 */
	private String maptripDirPath;
	/**
	 * Data folder under the root; showCountrySelectionFragment deletes it before a complete
	 * update.
	 */
	private String apiDataPath;
	/**
	 * Created once in startInfoUpdate; onResume uses its null state to start the query only once,
	 * and onDestroy clears it so a pending delayed retry in updateError does nothing.
	 */
	private DataSetHelper dsHelper;
	private DatasetListAdapter adapter = null;
	/**
	 * Set by the back key, finishActivity and onDestroy, and cleared in onResume; while it is true
	 * no new result or retry dialogs are shown.
	 */
	private boolean exitActivity = false;
	/**
	 * True from startDownload until installReady, installError or finishActivity; only while it is
	 * set does the timer tick compute a download rate.
	 */
	private boolean download_active;
	/**
	 * Byte count from the previous timer tick; while it is 0, a tick only stores the baseline and
	 * shows no rate.
	 */
	private long dlBytesAtLastCall = 0;
	/**
	 * Retries left; set to DL_RETRY_CNT in onCreate and again when the user picks retry in the
	 * error dialog.
	 */
	private int retryDownloadCnt;
	/**
	 * Replaced by each showProgressDialog call; the callbacks dismiss or update whichever dialog
	 * is current.
	 */
	private DownloadProgressDialog progressDialog;
	private TimeoutHandler timeoutHandler;
	
	/**
	 * Built on the main thread together with the activity, so progress values sent through
	 * notifyProgress from any thread reach the dialog on the UI thread; arg1 carries the progress
	 * as a whole number.
	 */
	final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	            int total = msg.arg1;
	            Log.v("DataDownloadActivity", "progress handler " + total);
	            progressDialog.setProgress(total);
	    }
	};
	
	@Override
	public void onCreate(Bundle icicle) {	
		super.onCreate(icicle);
		Log.i("DataDownloadActivity", "onCreate");
		
		// Both singletons are needed by almost every step below, so without them the activity
		// hands over to the start activity and stops here.
		if (AppSettingsManager.Instance() == null || LicenseManager.Instance() == null) {
			// missing initialization, restart over the start activity
			Log.i("MapDownloadActivity", "missing initialization, restarting");
			Intent newIntent = new Intent(this, MaptripApplication.getStartActivity());
			startActivity(newIntent);
			finish();
			return;
		}
		
		// API logging is raised only in builds where this flag is set; the category levels are
		// passed to the API as they stand.
		if (BuildConfig.DoApiLogAll) {
			Logging.enableDebugLogging();
			Logging.configureLogCategory("API", 22);
			Logging.configureLogCategory("DSV", 100);
		}

		setContentView(R.layout.start_screen);
		
		// When another app launched this flow, the info message on the start screen stays hidden.
		if (AppSettingsManager.Instance().isCallingApp())
			findViewById(R.id.start_info_message).setVisibility(View.GONE);
		
		retryDownloadCnt = DL_RETRY_CNT;
		// Keeps the screen on so a long download is not paused by the device going to sleep.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		download_active = false;
		
		if (ResourceManager.Instance() != null) {
			Uri uri = ResourceManager.Instance().getSplashScreenUri();
			if(uri != null){
				ImageView splashView = (ImageView)findViewById(R.id.splash_image);
				splashView.setImageURI(uri);
			}
		}
		
		// The listener re-arms the timer after each tick, so once startDownload starts it the rate
		// is refreshed every 3 seconds until installFinished or installError stops it or onDestroy
		// resets it.
		timeoutHandler = new TimeoutHandler();
		timeoutHandler.addListener(new TimeoutHandlerListener() {
			@Override
			public void timeout() {
				updateDialogDownloadRate(DOWNLOAD_PROGRESS_UPDATE_INTERVAL_MILLISEC);
				timeoutHandler.start(DOWNLOAD_PROGRESS_UPDATE_INTERVAL_MILLISEC);
			}
		});
	}

	@Override
	protected void onStop() {
		Log.i("DataDownloadActivity", "onStop");
		Statistics.Instance().onStop();
		super.onStop();
	}
	
	/**
	 * A spinner is used when the length is unknown, such as while querying, and a horizontal bar
	 * for the download, which gets 0 to 100 style values through handler. The dialog cannot be
	 * cancelled, so the back key only reaches DownloadProgressDialog.onKeyDown. Errors from
	 * showing it, for example when the window is gone, are swallowed.
	 */
	private void showProgressDialog(int msgId, boolean indefinite) {
		progressDialog = new DownloadProgressDialog(this);
		progressDialog.setProgressStyle(indefinite ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
	    final String msg = this.getString(msgId) + "\n";
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(indefinite);
		try {
			MySpinHelper.registerMySpinDialog(progressDialog);
			progressDialog.show();
		} catch (Exception e) { }
	}
	
	/**
	 * The rate is the byte difference divided by the interval in seconds and then by 1024. For
	 * example, 3,145,728 new bytes over 3000 ms gives 3145728 / 3 / 1024 = 1024 kB/s. A byte count
	 * lower than the last one skips the rate but still becomes the new baseline.
	 */
	private void updateDialogDownloadRate(int updateIntervalMilliSec) {
		if (download_active) {
			long dlBytes = HttpStatisticsManager.getDownloadedBytes();
			
			if (dlBytesAtLastCall != 0 && dlBytes >= dlBytesAtLastCall) {
				long dlRate = (dlBytes - dlBytesAtLastCall)/(updateIntervalMilliSec/1000)/1024;
				
				if (progressDialog != null) {
					progressDialog.setMessage(getString(R.string.mapdownload_progressbar_downloading) + "\n" + "(" + dlRate + " kB/s)");
				}
			}
			dlBytesAtLastCall = dlBytes;
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("DataDownload");
		super.onResume();
		Log.i("DataDownloadActivity", "onResume");		

		exitActivity = false;
		// Once the query has been started, coming back to the activity does not start a new one.
		if (!download_active && dsHelper == null) {
			
			// If no storage choice is needed, the query starts at once; otherwise it starts only
			// after the user taps one of the location buttons.
			showInstallLocationDialog(new Runnable() {				
				@Override
				public void run() {
					startInfoUpdate();
				}
			});		
		}		
	}	

	private void startInfoUpdate() {
		Log.i("DataDownloadActivity", "startInfoUpdate");
		// The extract directory depends on the storage choice made in showInstallLocationDialog,
		// so this has to run after that choice.
		maptripDirPath = SystemManager.Instance().getExtractDir(AppSettingsManager.Instance().isUseMaptripDirOnExternalSDCard());
		
		File mdir = new File(maptripDirPath);
		mdir.mkdirs();
		
		File tmpDir= new File(maptripDirPath+"/temp");
		tmpDir.mkdirs();
		
		// Speech resources are taken from res/speechdata/ when its lnggerman folder exists;
		// otherwise the API gets res/ as its resource root.
		String apiResourcePath= maptripDirPath+"/res/speechdata/";
		File resPathDir= new File(apiResourcePath+"lnggerman");
		if( !resPathDir.isDirectory())
			apiResourcePath= maptripDirPath+"/res/";
		String apiOsUserDataPath= maptripDirPath+"/user/";
		String apiTempPath= maptripDirPath+"/temp/";
		             apiDataPath= maptripDirPath+"/data/";
		String apiMapservicexml= maptripDirPath+"/mapservices.xml";
		
		// Paths must be handed to the API before the dataset helper below is created and queried.
		ApiHelper.initPaths(maptripDirPath, apiDataPath, apiResourcePath, apiOsUserDataPath, apiTempPath, apiMapservicexml);
		// additionally create a needed directories
		new File(apiOsUserDataPath+"dataserver").mkdir();
		

		// The active product decides which dataset is queried and which countries it may offer.
		final NaviProduct activeProduct = ProductManager.Instance().getActiveProduct();
		dsHelper = new DataSetHelper(activeProduct.getDataSetName(), this);
		dsHelper.setCountryFilter(activeProduct.getDataSetCountryFilter());
				
		// The dialog is shown before the query starts so that the noUpdate, updateReady or
		// queryError callbacks always find a dialog to dismiss.
		showProgressDialog(R.string.mapdownload_progressbar_checking, true);
		dsHelper.startQuery();	
		progressDialog.setTitle("Retrieving information");
	}
		
	/**
	 * Called by both retry paths and by the user's retry choice; it repeats the current download
	 * selection instead of querying again.
	 */
	public void restartDownload() {
		Log.i("DataDownloadActivity", "restartDownload");	
		dsHelper.restartDownloadSelection();
	}
	
	public DataSetHelper getDatasetHelper() {
		return dsHelper;
	}
	
	/**
	 * missingSpace above zero means the chosen storage lacks that many bytes, and the
	 * out-of-storage dialog reports it in MB. For example, 52,428,800 bytes becomes 52428800 /
	 * 1024 / 1024 = 50. Otherwise zipsize, also shown in MB, drives the confirm dialog. Both
	 * dialogs are posted to the UI thread and are skipped while the activity is exiting.
	 */
	private void continueAfterFreeSpaceCheck(Long missingSpace, final long zipsize) {
		Log.i("DataDownloadActivity", "continueAfterFreeSpaceCheck " + zipsize);
		
		if (missingSpace > 0) {
			String message = String.format(getResources().getString(R.string.mapdownload_outofstorage_message), (missingSpace / 1024 / 1024));
			
			if (!exitActivity) {
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {
				        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(DataDownloadActivity.this);
				        builder.setMessage(message)
				        	.setTitle(R.string.mapdownload_outofstorage_title)
				        	.setCancelable(false)
				        	.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int id) {
									// When online map mode is available, the app falls back to it
									// and returns to the start activity; if not, it leaves through
									// the abort path.
									AppSettingsManager settingsManager = AppSettingsManager.Instance();
									if( settingsManager.isMapModeSelectable()) {
										settingsManager.setMapModeOnboard(false);
										settingsManager.setWantToDoMapUpdate(false);
										Intent intent = new Intent(new Intent(DataDownloadActivity.this, MaptripApplication.getStartActivity()));
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										finishActivity();
										startActivity(intent);	
									} else {
										exitAppOverStartActivity();
									}
								}
							});
				        
				        builder.show();			
					}
				});
			}
		}
		else {
			// if activity is exiting, do not display any more dialogs
			if (!exitActivity) {				
				runOnUiThread(new Runnable() 
				{
					@Override
					public void run() {						
				        Log.i("DataDownloadActivity", "DownloadInfo Dialog");
				        // A size of zero with nothing to delete means nothing needs to be done, so
				        // the update flag is cleared and the start activity is opened again without
				        // asking.
				        if (zipsize == 0 && !dsHelper.isOnlyDelete()) {
				        	Log.i("DataDownloadActivity", "continueAfterFreeSpaceCheck no need to download anything restart");

				        	AppSettingsManager.Instance().setWantToDoMapUpdate(false);							
							Intent intent = new Intent(new Intent(DataDownloadActivity.this, MaptripApplication.getStartActivity()));
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finishActivity();
							startActivity(intent);	
				        } else {				        	
				        	String message;
				        	String positiveButtonText;
				        	
				        	// A pure delete needs no size in the message, so it gets its own text
				        	// and a plain yes button.
				        	boolean isDeleteOnly = dsHelper.isOnlyDelete();
							if (isDeleteOnly) {
								message = DataDownloadActivity.this.getString(R.string.mapdownload_downloadinfo_only_delete_message);
								
								positiveButtonText = DataDownloadActivity.this.getString(R.string.yes);								
							}
							else {
								message = String.format(DataDownloadActivity.this.getString(R.string.mapdownload_downloadinfo_message), zipsize / 1024 / 1024);
								
								positiveButtonText = DataDownloadActivity.this.getString(R.string.mapdownload_download_data);
							}
				        	
					        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(DataDownloadActivity.this);
					        builder.setMessage(message)
					        	.setTitle(R.string.mapdownload_downloadinfo_title)
					        	.setCancelable(false);
					        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() 
							{
								// download maps
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Statistics.Instance().trackActivity("MapDownload_yes");
									
									// The pending update flag is cleared before starting, so a
									// later start screen does not send the user here again for the
									// same update.
									AppSettingsManager.Instance().setWantToDoMapUpdate(false);
									startDownload();
								}
							});
					        
					        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Statistics.Instance().trackActivity("MapDownload_no");
									
									// If the user declines and no country is installed at all, the
									// data, resource and map download flags are reset, which
									// matches skipping the download on the start screen.
									int installedCountries = dsHelper.getInstalledCountries();
									if (installedCountries <= 0) {
										// the user rejected the map download and NOT any country get installed
										// => same as when skipping the map download button in StartActivity
										AppSettingsManager.Instance().resetDataUpdate();
										AppSettingsManager.Instance().resetResourceUpdate();
										AppSettingsManager.Instance().resetMapDownload();
									}
										
									AppSettingsManager.Instance().setWantToDoMapUpdate(false);
									
									Intent intent = new Intent(new Intent(DataDownloadActivity.this, MaptripApplication.getStartActivity()));
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									finishActivity();
									startActivity(intent);
								}
							});
					        
					        try {
					        	builder.show();       	
					        } catch (Exception e) { }
				        }
					}
				});
			}
		}
	}

	/**
	 * The callback runs at once if there is no external SD card or a location was already chosen;
	 * otherwise the user picks one and the callback runs from the button handler. Reaching this
	 * point means no choice is stored yet, so the old data folder is removed first.
	 */
	private void showInstallLocationDialog(final Runnable run) {		
		File externalSD = SystemManager.Instance().getExternalSDCardLocation();
		if (externalSD == null || AppSettingsManager.Instance().isSelectInstallLocation()) {
			run.run();
			return;
		}
		
		if (! AppSettingsManager.Instance().isSelectInstallLocation()) {
			// delete the old data directory
			String path = SystemManager.Instance().getExtractDir(AppSettingsManager.Instance().isUseMaptripDirOnExternalSDCard());
			String data = path + "/data/";
			FileUtil.DeleteRecursive(new File(data));
		}
		
		// calcMissingSpace with a size of 0 returns a negative number of bytes when space is free,
		// so negating it gives the free space; a negative result means even an empty install does
		// not fit there.
		final Long freeSpaceInternal = - SystemManager.Instance().calcMissingSpace(false, 0);
		final Long freeSpaceSD = - SystemManager.Instance().calcMissingSpace(true, 0);
			
		String message = String.format(getResources().getString(R.string.mapdownload_locationselect_message), (freeSpaceInternal / 1024 / 1024), (freeSpaceSD / 1024 / 1024));
		
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
        builder.setMessage(message);
        builder.setTitle(R.string.mapdownload_downloadinfo_title);
        builder.setCancelable(false);
        
        // A location with negative free space gets no button, so only storage that can take data
        // is offered.
        if (freeSpaceInternal >= 0)
	        builder.setNegativeButton(R.string.mapdownload_install_internal, new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int id) {
	            	AppSettingsManager.Instance().setUseMaptripDirOnExternalSDCard(false);	            	
	            	AppSettingsManager.Instance().setSelectInstallLocation(true);
	            	run.run();
	            }
			});
	        
        if (freeSpaceSD >= 0)
	        builder.setPositiveButton(R.string.mapdownload_install_sdcard, new DialogInterface.OnClickListener() 
			{
	            public void onClick(DialogInterface dialog, int id) {	            	
	            	// The config file is moved into the SD card tree before the query runs, so the
	            	// data server client finds it under the new root.
	            	AppSettingsManager.Instance().setSelectInstallLocation(true);
	            	AppSettingsManager.Instance().setUseMaptripDirOnExternalSDCard(true);
	            	
					// move config file into removable storage location
					File externalSD = SystemManager.Instance().getExternalSDCardLocation();
					String configfile = "/" + SystemManager.getMaptripDir() + "/DataServerClientConfig.xml";
					String filename	= SystemManager.getManagedMaptripRootDir() + configfile;
					String targetfile = externalSD.getAbsolutePath() + configfile;
					FileUtil.createDirectory(targetfile);
					FileUtil.moveFile(targetfile, filename);	
					run.run();
	            }
			});
	        
	        try {
	            AlertDialog ad = builder.show();
	            // Disables the button of a location that has no free space whenever such a button
	            // exists on the shown dialog.
	            if (freeSpaceInternal < 0) {
					Button b = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (b != null)
						b.setEnabled(false);
	            }
				if (freeSpaceSD < 0) {
					Button b = ad.getButton(DialogInterface.BUTTON_POSITIVE);
					if (b != null)
						b.setEnabled(false);
				}
	        } catch (Exception e) { }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Marks the activity as exiting so results arriving after the back press show no further
		// dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("DataDownloadActivity", "Back Button pressed");
			exitActivity = true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
		
	/**
	 * Progress dialog whose back key asks whether to quit instead of closing the dialog;
	 * confirming leaves through the start activity with the abort extra.
	 */
	private class DownloadProgressDialog extends ProgressDialog {
		DownloadProgressDialog(Context c) {
			super(c);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return super.onKeyDown(keyCode, event);
			
			CommonDialogs.showDoSureExitDialog(DataDownloadActivity.this, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					exitAppOverStartActivity();										
				}
			});

			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Deletes the old data folder first when a complete update is due or the app is not in onboard
	 * map mode. An empty country list means the dataset has a single country, so the complete
	 * update size goes straight to the space check. Otherwise the country list fragment is shown,
	 * after any earlier one with the same tag is removed so at most one is open.
	 */
	private void showCountrySelectionFragment() {		
		boolean updateAvailable		= dsHelper.isUpdateAvailable();
		boolean isMapModeOnboard	= AppSettingsManager.Instance().isMapModeOnboard();
		
		Log.i("DataDownloadActivity", "showCountrySelectionAlertDialog isUpdateAvailable " + updateAvailable + " isMapModeOnboard " + isMapModeOnboard);
		if (updateAvailable || !isMapModeOnboard ) {
			Log.i("DataDownloadActivity", "showCountrySelectionAlertDialog updateAvailable delete folder");
			// complete update with multiple country selection
			// delete old data first
			FileUtil.DeleteRecursive(new File(apiDataPath));	
		}

		final List<DataSetCountry> countryList = dsHelper.getCountryData();
		if (countryList.size() == 0) {
			// no country selection for 1 country
			Log.i("DataDownloadActivity", "showCountrySelectionAlertDialog only one country");
			checkSizeAndContinue(null, dsHelper.getCompleteUpdateDataSize());			
		}
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("datasetlistdialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			
			DatasetListFragment fragment = new DatasetListFragment();
			try {
				fragment.show(ft, "datasetlistdialog");
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Same logic as showCountrySelectionFragment but using a list dialog. Before showing it, each
	 * country's doInstall is set to its isInstalled state, so the OK handler starts from zero
	 * changes.
	 */
	private void showCountrySelectionAlertDialog() {
		
		boolean updateAvailable		= dsHelper.isUpdateAvailable();
		boolean isMapModeOnboard	= AppSettingsManager.Instance().isMapModeOnboard();
		
		Log.i("DataDownloadActivity", "showCountrySelectionAlertDialog isUpdateAvailable " + updateAvailable +
				" isMapModeOnboard " + isMapModeOnboard);
		if (updateAvailable || !isMapModeOnboard ) {
			Log.i("DataDownloadActivity", "showCountrySelectionAlertDialog updateAvailable delete folder");
			// complete update with multiple country selection
			// delete old data first
			FileUtil.DeleteRecursive(new File(apiDataPath));	
		}

		final List<DataSetCountry> countryList = dsHelper.getCountryData();
		if (countryList.size() == 0) {
			// no country selection for 1 country
			Log.i("DataDownloadActivity", "showCountrySelectionAlertDialog only one country");
			checkSizeAndContinue(null, dsHelper.getCompleteUpdateDataSize());			
		}
		else {
			CharSequence[] items = new CharSequence[countryList.size()];
			boolean[] checkedItems = new boolean[countryList.size()];
			int ind = 0;
			for (DataSetCountry c : countryList) {
				String carcountrycode = CountryData.getCountryCodeByISO3(c.country);
				int countrytextid = -1;
				String country = c.country;
				if (carcountrycode != null) {
					countrytextid = CountryData.getCountryNameRes(carcountrycode);
					CountryData.getCountryFlagRes(carcountrycode);
				}		
				if (countrytextid != -1)
					country = getResources().getString(countrytextid);
				items[ind] = c.country;
				checkedItems[ind] = c.isInstalled;
				
				c.doInstall = c.isInstalled;
				
				ind++;
			}
			
			adapter = new DatasetListAdapter(this, countryList, this);
			
			AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(DataDownloadActivity.this);
			
			builder.setCancelable(false);
			
			((CustomAlertDialogBuilder)builder).setDisableDialogDismissOnButton(true);
			
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {								
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					int installCountries = 0;
					int installChanges = 0;
					for (DataSetCountry c : countryList) {
						if (c.doInstall)
							installCountries++;
						if (c.doInstall != c.isInstalled)
							installChanges++;
					}
					
					// No change from the installed set means nothing to do, so the update flag is
					// cleared and the start activity is opened again.
					if (installChanges == 0) {
						AppSettingsManager.Instance().setWantToDoMapUpdate(false);
						
						Intent intent = new Intent(new Intent(DataDownloadActivity.this, MaptripApplication.getStartActivity()));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						finishActivity();
						startActivity(intent);	
					}
					else if (installCountries == 0) {
				        Log.e("DataDownloadActivity", "showCountrySelectionAlertDialog no country selected");
					} else {
						final long dataSize = dsHelper.getCompleteUpdateDataSize();
						checkSizeAndContinue(dialogInterface, dataSize);
					}
				}

			});
			try {
				builder.show();
			} catch (Exception e) { }
		}
	}
		
	/**
	 * With no dialog, the result always goes to continueAfterFreeSpaceCheck, which shows the
	 * out-of-storage message itself. With a dialog, missing space only logs and leaves the
	 * selection dialog open for a smaller choice; enough space dismisses it and continues.
	 */
	private void checkSizeAndContinue(DialogInterface dialogInterface, long dataSize) {
		Log.i("DataDownloadActivity", "checkSizeAndContinue dataSize " + dataSize);
		Long missingSpace = SystemManager.Instance().calcMissingSpace(AppSettingsManager.Instance().isUseMaptripDirOnExternalSDCard(), 
				dataSize);
		
		if (dialogInterface == null) {
			continueAfterFreeSpaceCheck(missingSpace, dataSize);
		} else if(missingSpace >0){
			Log.i("DataDownloadActivity", "checkSizeAndContinue missingSpace " + missingSpace);
		}
		else {
			if (dialogInterface != null) 
				dialogInterface.dismiss();
			continueAfterFreeSpaceCheck(missingSpace, dataSize); 
		}
	}

	/**
	 * The first rate tick comes after 500 ms; later ticks follow every 3000 ms as the listener set
	 * up in onCreate re-arms the timer.
	 */
	private void startDownload() {
		showProgressDialog(R.string.mapdownload_progressbar_downloading, false);
		
		download_active = true;
		// enable download rate timer
		timeoutHandler.start(500);
		dsHelper.startDownloadSelection();
	}
	
	/**
	 * Routes the progress value through handler so the dialog is updated on the UI thread.
	 */
	private void notifyProgress(final int value) {
		// sending message to the progress bar handler
        Message msg = handler.obtainMessage();
        msg.arg1 = value;
        handler.sendMessage(msg);
	}

	/**
	 * Marks the activity as exiting and dismisses the progress dialog
	 */
	private void finishActivity() {
		Log.i("DataDownloadActivity", "finishActivity");
		this.exitActivity = true;
		
		if (progressDialog != null)
			progressDialog.dismiss();
		
		download_active = false;
	}
	
	/**
	 * The abort extra tells the start activity that the download was cancelled, and CLEAR_TOP
	 * brings back its existing instance.
	 */
	private void exitAppOverStartActivity() {
		Log.i("DataDownloadActivity", "exitAppOverStartActivity");
		finishActivity();
		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("map_download_abort", true);
		startActivity(intent);
	}
	
	/**
	 * On success the settings are marked as having onboard maps and a finished update, and the
	 * geocoder country is cleared. The error extra is the opposite of the success flag. Temp data
	 * is removed before the start activity is shown and this activity finishes.
	 */
	private void notifyStartActivity(boolean successful) {
		Log.i("DataDownloadActivity", "notifyStartActivity " + successful);
		try {
			progressDialog.dismiss();
		} catch(Exception e) {}
		
		Intent intent = new Intent(this, MaptripApplication.getStartActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (successful) {
			AppSettingsManager settingsManager = AppSettingsManager.Instance();
			settingsManager.setMapDownloaded();
			settingsManager.setMapModeOnboard(true);
			settingsManager.checkForMapUpdate(true);
			settingsManager.resetResourceUpdate();
			settingsManager.setGeocoderSelectedCountry("");
			settingsManager.setWantToDoMapUpdate(false);
		}
		intent.putExtra("map_download_error", !successful);
		deleteTempData();
		startActivity(intent);
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("DataDownloadActivity", "onDestroy");
		if (dsHelper != null) {
			dsHelper = null;
		}
		// Resetting the timer stops further rate ticks from reaching a destroyed activity.
		if (timeoutHandler != null) {
			timeoutHandler.reset();
		}
		exitActivity = true;
	}
	
	private void deleteTempData() {
		FileUtil.DeleteRecursive(new File(maptripDirPath+"/temp"));		
	}

	@Override
	public void queryReady(DataSet dataSet) {
		Log.i("DataDownloadActivity", "queryReady");
	}

	/**
	 * A failed info query offers no retry; the no-network dialog leads out through the start
	 * activity.
	 */
	@Override
	public void queryError() {
		Log.e("DataDownloadActivity", "queryError");
		showNoNetworkDialog();
	}


	/**
	 * Both noUpdate and updateReady close the checking dialog and go on to country selection; the
	 * rest of the flow decides from the sizes and the installed state whether anything is
	 * downloaded.
	 */
	@Override
	public void noUpdate(DataSet dataSet) {
		Log.i("DataDownloadActivity", "noUpdate");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.dismiss();
				} catch (Exception e) { }
				
				showCountrySelectionFragment();
			}
		});
	}

	@Override
	public void updateError(DataSet dataSet) {
		Log.i("DataDownloadActivity", "updateError");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				// The retry waits 2 seconds on the main looper; if onDestroy has cleared dsHelper
				// by then, it does nothing.
				Handler handler = new Handler(Looper.getMainLooper()); 
				handler.postDelayed(new Runnable() {
					@Override
				    public void run() {
						if (dsHelper == null)
							return;
						// retry download due to error
						if (retryDownloadCnt-- > 0) {
							Statistics.Instance().trackActivity("MapDownload_dl_retry");
							restartDownload();
						}
						else {
							showDownloadErrorDialog();
						}
				    }
				}, 2000 );
			}
		});
	}

	@Override
	public void updateReady(DataSet dataSet) {
		Log.i("DataDownloadActivity", "updateReady");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressDialog.dismiss();
				} catch (Exception e) { }
				
				showCountrySelectionFragment();
			}
		});
	}
	
	/**
	 * Download failures share the install error handling, retry counter included.
	 */
	@Override
	public void downloadError(DataSet ds) {
		installError(ds);
	}	

    @Override
	public void installReady(DataSet dataSet) {
		Log.i("DataDownloadActivity", "installReady");
		// Clearing the flag ends the rate updates, because the download stage is over.
		download_active = false;
		
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// The install is started on the UI thread, and the existing progress dialog is
				// reused with a new message.
				progressDialog.setMessage("Installation");				
				dsHelper.startInstall();				
			}
		});
	}
	
	@Override
	public void installFinished(DataSet dataSet) {
		Log.i("DataDownloadActivity", "installFinished");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timeoutHandler != null) {
					timeoutHandler.stop();
				}
				// With SD card storage, the user XML files are moved from the managed internal
				// folder to the SD card, and the internal maptrip folder is then removed; this is
				// skipped if the card is no longer found.
				if( AppSettingsManager.Instance().isUseMaptripDirOnExternalSDCard()) {
					// for this case, move the xml files from internal memory to sdcard
					File externalSD = SystemManager.Instance().getExternalSDCardLocation();
					String userdir = "/" + SystemManager.getMaptripDir() + "/user/";
					String source	= SystemManager.getManagedMaptripRootDir() + userdir;
					if (externalSD != null) {
						String target = externalSD.getAbsolutePath() + userdir;
						SdCardUpdater.moveMaptripXmlFiles(source, target);
						FileUtil.DeleteRecursive(new File(SystemManager.getManagedMaptripRootDir() + SystemManager.getMaptripDir()));
					}
				}
				notifyStartActivity(true);
			}
		});
	}

	@Override
	public void installError(DataSet dataSet) {
		Log.i("DataDownloadActivity", "installError");
		download_active = false;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timeoutHandler != null) {
					timeoutHandler.stop();
				}
						
				// No retry or dialog while the activity is exiting; the return after a retry skips
				// only the final flag reset.
				if (exitActivity == false) {
					// retry installation as new download due to error
					if (retryDownloadCnt-- > 0) {
						Statistics.Instance().trackActivity("MapDownload_dl_retry");
						restartDownload();
						return;
					}
					else {
						showDownloadErrorDialog();						
					}
				}
				download_active = false;
			}
		});
	}

	/**
	 * Progress arrives as a double and is cut to a whole number for the progress bar.
	 */
	@Override
	public void progress(double progress) {		
		notifyProgress((int)progress);
	}
	
	public void showDownloadErrorDialog() {
		
		Statistics.Instance().trackActivity("MapDownload_dl_error");
		
		AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
        builder.setMessage(R.string.mapdownload_download_error_message)
        	.setTitle(R.string.error)
        	.setCancelable(false)
        	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{
				// retry loading
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Statistics.Instance().trackActivity("MapDownload_dl_retry_yes");
					
					// A user-chosen retry gives a full new set of automatic retries.
					retryDownloadCnt = DL_RETRY_CNT;
					restartDownload();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
			{
				// cancel download, quit the program
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Statistics.Instance().trackActivity("MapDownload_dl_retry_no");
					
					// Declining resets the map, data and resource flags, then leaves through the
					// start activity with the abort extra.
					AppSettingsManager.Instance().resetMapDownload();
					AppSettingsManager.Instance().resetDataUpdate();
					AppSettingsManager.Instance().resetResourceUpdate();
					
					exitAppOverStartActivity();
				}
			});
        
        try {
        	builder.show();
        } catch (Exception e) { }
	}

	@Override
	public void onCheckBoxClicked(DataSetCountry country, boolean doInstall) {	
	}

	/**
	 * Handler for the country list's confirm action. No change from the installed set returns to
	 * the start activity, a change that leaves no country selected only logs and stays, and
	 * anything else goes to the space check with the complete update size. For example, if A stays
	 * installed and B is newly selected, there are 2 countries and 1 change, so the flow
	 * continues.
	 */
	@Override
	public void onDownloadConfirmed(List<DataSetCountry> countryList) {
		int installCountries = 0;
		int installChanges = 0;
		for (DataSetCountry c : countryList) {
			if (c.doInstall)
				installCountries++;
			if (c.doInstall != c.isInstalled)
				installChanges++;
		}
		
		if (installChanges == 0) {
			AppSettingsManager.Instance().setWantToDoMapUpdate(false);
			
			Intent intent = new Intent(new Intent(this, MaptripApplication.getStartActivity()));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finishActivity();
			startActivity(intent);	
		}
		else if (installCountries == 0) {
	        Log.e("DataDownloadActivity", "showCountrySelectionAlertDialog no country selected");
		} else {
			final long dataSize = dsHelper.getCompleteUpdateDataSize();						
			checkSizeAndContinue(null, dataSize);
		}
	}
	
	/**
	 * Shown on the UI thread; dismissing the dialog leaves through the start activity with the
	 * abort extra.
	 */
	private void showDeactivateUsbDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonDialogs.showDeactivateUsbDialog(DataDownloadActivity.this, new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						exitAppOverStartActivity();
					}
				});
			}
		});
	}
	
	/**
	 * runOnUiThread lets this be called from the query error callback on any thread; dismissing
	 * the dialog leaves through the start activity with the abort extra.
	 */
	private void showNoNetworkDialog(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonDialogs.showNoNetworkDialogExit(DataDownloadActivity.this, new DialogInterface.OnDismissListener() {					
					@Override
					public void onDismiss(DialogInterface dialog) {
						exitAppOverStartActivity();
					}
				});
			}
		});
	}
}
