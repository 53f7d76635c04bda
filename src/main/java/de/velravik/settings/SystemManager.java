/*
 * Collects device, storage, network, display and package queries for the app behind one
 * process-wide object that createSystemManager builds and Instance returns. The constructor stores
 * the Context in a static field, caches display metrics and detects a removable card directory.
 * Static helpers such as getManagedMaptripRootDir and searchMaptripRootDir read that state, so
 * createSystemManager must run before them. Map data is found by probing candidate roots for a
 * maptrip folder whose data tree holds admin.bin or vhp_template.xml, and the first hit is cached
 * until reset. Space checks combine free space, an existing download zip and the size of the
 * current data folder.
 */
package de.velravik.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.velravik.android.api.internal.IWBase32;
import de.velravik.android.maptripapi.enums.Orientation;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.util.FileUtil;
import de.velravik.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SystemManager {

	/**
	 * Set only by createSystemManager; stays null until then, and Instance returns it unchanged.
	 */
	private static SystemManager instance = null;
	private static final String maptripDir = "maptrip";
	private PackageManager pm;
	/**
	 * Static so that static methods such as searchMaptripRootDir and isGooglePlayServicesAvailable
	 * can reach system services; each new SystemManager replaces it.
	 */
	private static Context context;
	/**
	 * Cache for searchMaptripRootDir: once a root is found it is returned directly until reset
	 * clears it. Stored roots end with a slash, so callers append getMaptripDir() directly.
	 */
	private static String foundMaptripDir = null;
	private static File externalSDCardLocation = null;
	/**
	 * -1 means "not set yet"; isUIThread treats every thread as the UI thread until
	 * setMainThreadId is called.
	 */
	private static long mainThreadId = -1;

	// display stuff
	private DisplayMetrics displayMetrics;

	protected SystemManager(Context c) {
		context = c;
		pm = context.getPackageManager();
		externalSDCardLocation = null;
		// Clears the cached map root so a new instance searches again instead of reusing a result
		// found under an earlier Context.
		reset();
		// getMaptripDataPath and searchMaptripRootDir read settings through
		// AppSettingsManager.Instance(), so it is created here if no other code has done so.
		if (AppSettingsManager.Instance() == null)
			AppSettingsManager.initAppSettingsManager(c);
		WindowManager w = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		// If the window service is missing, displayMetrics stays null and the display getters fall
		// back to 1, 1.0 or 0.
		if (w != null) {
			displayMetrics = new DisplayMetrics();
			w.getDefaultDisplay().getMetrics(displayMetrics);
		}
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) )
		{
			Log.i("SystemManager","check if external SD is present");
			String internalSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			Log.i("SystemManager","internal storage: " + internalSDPath);
			// Returns one app-specific directory per storage volume. Any entry whose path does not
			// start with the primary storage path is taken as the removable card. If several
			// match, the last one in the array wins.
			final File[] files = c.getExternalFilesDirs(null);
			if (files != null)
			{
				for (final File file : files) {
					if ((file != null) && (file.isDirectory()))
					{
						String output = file.getAbsolutePath();
						Log.i("SystemManager","ExternalFilesDirs: " + output);
						
						if (!output.startsWith(internalSDPath))
						{
							Log.i("SystemManager","found external sd card storage: " + output);
							externalSDCardLocation = file;
						}
					}
				}
			}
		}
	}

	public static SystemManager Instance() {
		return instance;
	}

	public static SystemManager createSystemManager(Context c) {
		instance = new SystemManager(c);
		return instance;
	}
	
	public void reset() {
		foundMaptripDir = null;
	}
	
	public File getExternalSDCardLocation()
	{
		return externalSDCardLocation;
	}

	public static void setMainThreadId(long id) {
		mainThreadId = id;
	}
	
	public static boolean isUIThread() {
		// True on the registered main thread, and also on every thread while mainThreadId still
		// holds its -1 default.
		return (Thread.currentThread().getId() == mainThreadId) || (mainThreadId <= -1);
	}

	public boolean isInternetConnectionAvailable() {
		ConnectivityManager connectivityManager;
		boolean connected = false;

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager == null) {
			Log.i("Network", "Error: CONNECTIVITY_SERVICE not available");
		} else if (connectivityManager.getActiveNetworkInfo() == null) {
			Log.i("Network", "getActiveNetworkInfo == null");
		} else {
			// Both checks must pass; a network that is available but still connecting counts as
			// not connected.
			if (connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected())
				connected = true;
			else
				Log.i("Network", "Error: Not Connected or Available");
		}

		return connected;
	}
	
	public String getInternetConnectionType() {
		ConnectivityManager connectivityManager;
		connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork != null)
            	return activeNetwork.getTypeName();
        }
		// Returned when the service or the active network is missing, so callers always receive a
		// non-null string.
		return "NO_INFO";
	}
	
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi != null && mWifi.isConnected();
    }
		
	public boolean isMobileConnected() {
	    ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    return mMobile != null && mMobile.isConnected();
	}
	
	public boolean isNetworkRoaming() {
	    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    return tm.isNetworkRoaming();
	}

	public String getApplicationName() {
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Null only when the package lookup fails; otherwise the label from the manifest is cast
		// to String.
		return ai == null ? null : (String) pm.getApplicationLabel(ai);
	}

	public String getVersionName() {
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}

		// Yields an empty string rather than null when the lookup fails.
		return pInfo == null ? "" : pInfo.versionName;
	}

	public int getVersionCode() {
		PackageInfo pInfo = null;
		try {
			pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return -1;
		}

		// -1 signals that the own package could not be looked up.
		return pInfo == null ? -1 : 	pInfo.versionCode;
	}

	/**
	 * Free bytes on the chosen volume plus the length of any download zip already at that volume's
	 * getZipFilePath. When calcWithExternalSDCard is true, externalSDCardLocation must be
	 * non-null.
	 */
	public double getFreeSpaceForDownload(boolean calcWithExternalSDCard) {
		double ret = -1;
		if (calcWithExternalSDCard) {
			ret = FileUtil.getFreeSpace(externalSDCardLocation.getAbsolutePath());
		} else {
			ret = FileUtil.getFreeSpace(Environment.getExternalStorageDirectory().getPath());
		}
		// -1 from FileUtil.getFreeSpace is passed through unchanged so callers can tell "unknown"
		// from a real figure.
		if (ret != -1) {
			String fileList = getZipFilePath(calcWithExternalSDCard);
			File f = new File(fileList);
			if (f.isFile())
				ret += f.length();
		}
		return ret;
	}

	public long calcMissingSpace(boolean useExternalSD, long datasize) {
		long freeSpace = (long)getFreeSpaceForDownload(useExternalSD);
		// Needs the data plus a 10 MiB reserve. Example: 100 MiB data and 50 MiB free give 10 +
		// 100 - 50 = 60 MiB missing. If a map is already downloaded and its data folder holds 30
		// MiB, that is subtracted, leaving 30 MiB. A negative result means enough room.
		long missingSpace = 10*1024*1024+datasize - freeSpace;
		if (AppSettingsManager.Instance().isMapDownloaded()) {
			Long currentDataSetSpace = SystemManager.Instance().getMaptripDataFilesize();
			missingSpace = missingSpace - currentDataSetSpace;
		}
		// When free space is unknown (-1) no shortfall is reported, so the download is not
		// blocked.
		if (freeSpace == -1)
			missingSpace = 0;
		return missingSpace;
	}
	
	public long calcMissingSpace(boolean useExternalSD, long zipsize, long foldersize) {
		// Both sizes are added before the same reserve and free-space check, so the zip and the
		// extracted folder must fit together.
		return calcMissingSpace(useExternalSD, zipsize+foldersize);
	}

	public long getMaptripDataFilesize() {
		long ret = 0;
		String maptripRootoDir = getManagedMaptripRootDir();
		if (maptripRootoDir != null) {
			// getManagedMaptripRootDir ends with a slash, so this gives <managed
			// root>maptrip/data.
			String maptripDataPath = maptripRootoDir + getMaptripDir() + "/data";
			ret = FileUtil.getFolderSize(maptripDataPath);
		}
		return ret;
	}

	public double getFreeSpaceOnMaptripPath() {

		// Uses the cached or newly searched map root, so it may trigger the full directory scan on
		// first use. Returns -1 when no root with map data exists.
		String string = searchMaptripRootDir();
		if (string != null)
		{
			return FileUtil.getFreeSpace(string);
		}
		return -1;
	}

	public boolean isAppInstalled(String packagename) {
		List<ApplicationInfo> packages = pm.getInstalledApplications(0 | PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			// The match ignores case, so names differing only in letter case count as installed.
			if (packagename.equalsIgnoreCase(packageInfo.packageName))
				return true;
		}
		return false;
	}

	public List<String> getInstalledAppList() {
		List<ApplicationInfo> packages = pm.getInstalledApplications(0 | PackageManager.GET_META_DATA);
		List<String> list = new ArrayList<String>();
		for (ApplicationInfo packageInfo : packages) {
			list.add(packageInfo.packageName);
		}
		return list;
	}

	public String getPackageSignature(String packageName) {
		Log.i("SystemManager", "SystemManager.getPackageSignature packageName " + packageName);
		if (packageName == null)
			return null;
		PackageInfo pinfo = null;
		try {
			pinfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		if (pinfo == null) {
			Log.i("SystemManager", "SystemManager.getPackageSignature pinfo == null");
			return null;
		}

		for (Signature sig : pinfo.signatures)
			Log.i("SystemManager", "SystemManager.getPackageSignature sig " + sig.toCharsString());

		// Every signature is logged, but only the first one's character form is returned.
		return pinfo.signatures[0].toCharsString();
	}

	public String getPackageAppName(String packageName) {
		Log.i("SystemManager", "SystemManager.getPackageAppName packageName " + packageName);
		if (packageName == null)
			return null;

		PackageInfo pinfo = null;
		try {
			pinfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		// loadLabel falls back to the package name when no label is set, so the result is rarely
		// null.
		CharSequence cs = pinfo.applicationInfo.loadLabel(pm);

		return cs == null ? null : (String) cs;
	}
	
	public String getPackageName() {
		return context.getPackageName();
	}
	
	public String getPreviousPackageName() {
		Log.i("SystemManager", "getPreviousPackageName");
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager == null )
				return null;
			// Asks for at most five tasks. This list and the process list below are first logged
			// in full, then searched for the first package that is not this app.
			List<ActivityManager.RunningTaskInfo> runningTasksInfos = activityManager.getRunningTasks(5);
			for (ActivityManager.RunningTaskInfo taskInfo: runningTasksInfos) {
				String tmp = getPackageNameRunningTaskInfo(taskInfo);
				Log.i("CallingApp","all runningtasks " + tmp);
			}
			List<ActivityManager.RunningAppProcessInfo> runningProcessesInfos = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo: runningProcessesInfos) {
				String tmp = getPackageNameRunningProcessInfo(processInfo);
				Log.i("CallingApp","all runningprocess " + tmp);
			}
			// Before Lollipop the base activity of each running task is used; from Lollipop on,
			// the package lists of running processes are searched instead.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				for (ActivityManager.RunningTaskInfo taskInfo: runningTasksInfos) {
					String p = getPackageNameRunningTaskInfo(taskInfo);
					if (p != null && !p.equals(context.getPackageName())) {
						return p;
					}
				}
			} else {
				for (ActivityManager.RunningAppProcessInfo taskInfo: runningProcessesInfos) {
					// first package of a running process that is not this app
					String[] list = taskInfo.pkgList;
					if (list != null) {
						for (String p: list) {
							if (p != null && !p.equals(context.getPackageName())) {
								return p;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getPackageNameTaskInfo(ActivityManager.RecentTaskInfo taskInfo) {
		if (taskInfo == null)
			return null;
		ComponentName componentInfo = taskInfo.origActivity;
		if (componentInfo != null)
			return componentInfo.getPackageName();
		return null;
	}
	private String getPackageNameRunningTaskInfo(ActivityManager.RunningTaskInfo taskInfo) {
		if (taskInfo == null)
			return null;
		ComponentName componentInfo = taskInfo.baseActivity;
		if (componentInfo != null)
			return componentInfo.getPackageName();
		return null;
	}

	private String getPackageNameRunningProcessInfo(ActivityManager.RunningAppProcessInfo taskInfo) {
		if (taskInfo == null)
			return null;
		String[] arr = taskInfo.pkgList;
		if (arr != null)
			for (String s: arr) {
				Log.i("CallingApp","all runningprocess arr " + s + " importanceReasonCode " + taskInfo.importanceReasonCode);
			}
		// The name comes from the component that explains the process's importance, not from
		// pkgList, which here is only logged.
		ComponentName componentInfo = taskInfo.importanceReasonComponent;
		if (componentInfo != null)
			return componentInfo.getPackageName();
		return null;
	}

	/**
	 * Recursively sums file lengths below dir. A null directory or one that cannot be listed adds
	 * 0, so unreadable subtrees lower the total without an error.
	 */
	private static long dirSize(File dir) {
		if (dir == null)
			return 0;
		long result = 0;
		File[] fileList = dir.listFiles();
		if (fileList == null)
			return 0;
		for (int i = 0; i < fileList.length; i++) {
			// Recursive call if it's a directory
			if (fileList[i].isDirectory()) {
				result += dirSize(fileList[i]);
			} else {
				// Sum the file size in bytes
				result += fileList[i].length();
			}
		}
		return result; // return the file size
	}

	/**
	 * True only in the fully mounted read-write state.
	 */
	public boolean canWriteToFlash() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();

		// False only for the unmounted state; states such as removed, shared or read-only still
		// count as available here.
		if (Environment.MEDIA_UNMOUNTED.equals(state)) {
			return false;
		}
		return true;
	}

	public boolean isTablet() {
		// Masks out the size class, so the large and xlarge classes both count as tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@SuppressWarnings("deprecation")
	public boolean isDataRoamingEnabled() {
		try {
			// Only the value 1 counts as enabled; a missing setting gives false.
			return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING) == 1;
		} catch (Settings.SettingNotFoundException e) {
			return false;
		}
	}

	public boolean isGPSEnabled() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
			return false;
		// Any exception from the provider query is reported as GPS off, as is a missing location
		// service.
		boolean statusOfGPS = false;
		try {
			statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			// ignoring this check. cannot determine if gps is available of not
			return false;
		}
		return statusOfGPS;

	}

	public float getDisplayDensityFactor() {
		return displayMetrics == null ? 1 : displayMetrics.density;
	}

	public double getDisplaySizeFactor() {
		if (displayMetrics == null)
			return 1.0;
		double val = (double)displayMetrics.heightPixels * (double)displayMetrics.widthPixels;
		// Square root of the pixel count, scaled by 450. Example: 1080 x 1920 gives 2,073,600
		// pixels, root 1440, factor 3.2.
		return (Math.sqrt(val)) / 450.0;
	}

	public int getDisplayDPI() {
		// Mean of the horizontal and vertical dpi, truncated to an int.
		return displayMetrics == null ? 0 : (int) ((displayMetrics.ydpi + displayMetrics.xdpi) / 2);
	}

	public int getDisplayWidth() {
		return displayMetrics == null ? 0 : displayMetrics.widthPixels;
	}

	public int getDisplayHeight() {
		return displayMetrics == null ? 0 : displayMetrics.heightPixels;
	}

	public int getDisplaySmallestWidth() {
		int smallestWidth = -1;
		// Stays -1 when display metrics are missing, since width and height then read as 0.
		if (getDisplayWidth() != 0 && getDisplayHeight() != 0)
		{
			// the smaller of the two display dimensions, in dp
			float smallerDimension = Math.min(getDisplayWidth(), getDisplayHeight());
			// Converts pixels to dp. Example: 1080 x 1920 at density 3.0 gives min 1080 / 3 = 360.
			smallestWidth = (int)(smallerDimension / getDisplayDensityFactor());
		}
		return smallestWidth;
	}

	public boolean isOrientationPortrait() {
		Orientation o = getOrientation();
		// Only the two landscape values return false; portrait, upside-down and any other value
		// count as portrait.
		switch (o) {
		case LANDSCAPE_LEFT:
		case LANDSCAPE_RIGHT:
			return false;
		case PORTRAIT:
		case PORTRAIT_UPSIDEDOWN:
		default:
			return true;
		}
	}
	
	public Orientation getOrientation() {
		return getOrientation(true);
	}
		

	public Orientation getOrientation(boolean withSpecialHandlingForTablets) {
		// Reads live metrics on every call instead of the cached displayMetrics, so it follows
		// rotations made after construction.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int displayRotation = display.getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int width, height;
		width = metrics.widthPixels;
		height = metrics.heightPixels;

		// Despite its name, this flag only means the current display is wider than high and the
		// caller asked for that handling.
		boolean isTablet = withSpecialHandlingForTablets && (width > height);

		Orientation ret = Orientation.PORTRAIT;
		switch (displayRotation) {
		case Surface.ROTATION_0:
			ret = Orientation.PORTRAIT;
			break;
		case Surface.ROTATION_90: // 1
			ret = Orientation.LANDSCAPE_LEFT;
			break;
		case Surface.ROTATION_180: // 2
			ret = Orientation.PORTRAIT_UPSIDEDOWN;
			break;
		case Surface.ROTATION_270: // 3
			ret = Orientation.LANDSCAPE_RIGHT;
			break;
		}
		// rotation reports portrait on a display wider than high - use width, height
		if (isTablet && (ret == Orientation.PORTRAIT || ret == Orientation.PORTRAIT_UPSIDEDOWN)) {
			switch (displayRotation) {
			case Surface.ROTATION_0:
				ret = Orientation.LANDSCAPE_LEFT;
				break;
			case Surface.ROTATION_90: // 1
				ret = Orientation.PORTRAIT;
				break;
			case Surface.ROTATION_180: // 2
				ret = Orientation.LANDSCAPE_RIGHT;
				break;
			case Surface.ROTATION_270: // 3
				ret = Orientation.PORTRAIT;
				break;
			}
		}

		return ret;
	}
	
	public boolean hasOpenGLES20() {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means OpenGL ES
		// 2.0.
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		return supportsEs2; 
	}
    
	// setup keyboard for input
	public void showKeyboard(boolean show, View focusView) {
		InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Hiding first toggles the soft input and then, when a view is given, hides it by that
		// view's window token.
		if (!show)
			keyboard.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		if (focusView != null) {
			if (!show)
				keyboard.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			else
				keyboard.showSoftInput(focusView, 0);
		}
	}
	
	public boolean isAlwaysFinishActivitiesOptionEnabled() {
		int alwaysFinish;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			alwaysFinish = Settings.System.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
		} else {
			alwaysFinish = Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
		}
		// Only the value 1 counts as enabled; a missing setting reads as 0.
		return alwaysFinish == 1;
	}
	
	public String getExtractDir(boolean preferExternal) {
		// Falls back to the managed app directory when the card is not preferred or no card was
		// detected in the constructor.
		if (!preferExternal || externalSDCardLocation == null)
			return getManagedMaptripRootDir() + SystemManager.getMaptripDir();
		else
			return externalSDCardLocation.getAbsolutePath()+ "/" + SystemManager.getMaptripDir();
	}
	
	
	public String getZipFilePath(boolean preferExternal) {
		// Same choice of volume as getExtractDir, so the zip and the extract folder always end up
		// on the same volume.
		if (!preferExternal || externalSDCardLocation == null)
			return getManagedMaptripRootDir() + "maptrip_carddata.zip";
		else
			return externalSDCardLocation.getAbsolutePath()+ "/" + "maptrip_carddata.zip";
	}

	public static String getUnmanagedMaptripRootDir()
	{
		// Returns the primary storage root with a trailing slash, but only if a maptrip folder
		// already exists there; otherwise null.
		String rootdir = Environment.getExternalStorageDirectory().getPath();
		if (!rootdir.endsWith("/"))
			rootdir += "/";
		
		File f = new File(rootdir+ SystemManager.maptripDir);
		if (f.isDirectory())
			return rootdir;
		return null;
	}

	public static String getManagedMaptripRootDir()
	{
		// Uses the static instance, so createSystemManager must have run first. The result always
		// ends with a slash.
		String packageName = instance.getPackageName();
		File f = Environment.getExternalStorageDirectory();
		String d = f.getAbsolutePath() + "/Android/data/" + packageName+ "/files";

		if (!d.endsWith("/"))
			return d+"/";
		return d;
	}

	// search data dir in android extensions
	public static List<String> getMaptripDirs(String androidExtensionDirectoryFilter) {
		// Looks one and two levels below /mnt for directories whose names start with the filter
		// and that hold map data. contains keeps each path once, and any exception stops the scan
		// and returns what was found so far.
		List<String> ret = new ArrayList<String>();
		try {
			File f = new File("/mnt");
			if (f.isDirectory())
				for (File file1 : f.listFiles()) {
					if (file1.isDirectory())
						if (file1.listFiles() != null)
						for (File file2 : file1.listFiles()) {
							String output = null;
							if (file2.isDirectory())
							{
								output = file2.getAbsolutePath();
								if (file2.getName().startsWith(androidExtensionDirectoryFilter))
									if (!ret.contains(output)) {
										if (SystemManager.getMaptripDataPath(output) != null)
											ret.add(output);
									}
								if (file2.listFiles() != null)
									for (File file3 : file2.listFiles())
									{
										String output2 = null;
										if (file3.isDirectory())
										{
											output2 = file3.getAbsolutePath();
											if (file3.getName().startsWith(androidExtensionDirectoryFilter))
											if (!ret.contains(output2)) {
													if (SystemManager.getMaptripDataPath(output2) != null)
														ret.add(output2);
												}
										}
									}
							}
						}
				}
		} catch (Exception e) {
		}
		return ret;
	}
	
	
	// search the maptrip data dir in some locations
	public static String searchMaptripRootDir() {
		// A cached hit is returned even if the folder has since gone away; reset() forces a new
		// search.
		if (foundMaptripDir != null)
			return foundMaptripDir;
		if (AppSettingsManager.Instance() == null)
			return null;
		String path = AppSettingsManager.Instance().getMaptripDirPath();
		if (path != null) {
			// The saved path is concatenated without a separator, so it must already end with a
			// slash.
			String checkpath = path + SystemManager.getMaptripDir();
			if (new File(checkpath).isDirectory()) {
				if (isMaptripMapDataPathPresent(checkpath)) {
					foundMaptripDir = path;
					return foundMaptripDir;
				}
			}
			// A saved path that no longer holds map data is cleared, so later calls skip it.
			AppSettingsManager.Instance().setMaptripDirPath(null);
		}
		
		// check only dir on card setting
		if (AppSettingsManager.Instance().isUseMaptripDirOnExternalSDCard() && externalSDCardLocation != null) {
			path = externalSDCardLocation.getAbsolutePath();
			String checkpath = path + "/" + SystemManager.getMaptripDir();
			if (new File(checkpath).isDirectory()) {
				if (isMaptripMapDataPathPresent(checkpath)) {
					foundMaptripDir = path+"/";
					AppSettingsManager.Instance().setUseMaptripDirOnExternalSDCard(true);
					return foundMaptripDir;
				}
			}
			AppSettingsManager.Instance().setUseMaptripDirOnExternalSDCard(false);
		}

		// Next the managed app directory, then each app-specific volume directory and its direct
		// subdirectories.
		path = getManagedMaptripRootDir();
		{
			String checkpath = path + SystemManager.getMaptripDir();
			if (new File(checkpath).isDirectory()) {
				if (isMaptripMapDataPathPresent(checkpath)) {
					foundMaptripDir = path;
					return foundMaptripDir;
				}
			}
		}
		
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)) {
			final File[] files = context.getExternalFilesDirs(null);
			if (files != null)
			{
				for (final File file : files) {
					if ((file != null) && (file.isDirectory()))
					{
						String output = file.getAbsolutePath();
						String checkpath = output + "/" + SystemManager.getMaptripDir();
						if (new File(checkpath).isDirectory()) {
							if (isMaptripMapDataPathPresent(file.getAbsolutePath() + "/" + SystemManager.getMaptripDir())) {
								foundMaptripDir = output+"/";
								return foundMaptripDir;
							}
						}
						for (File file2 : file.listFiles()) {
							if (file2.isDirectory()) {
								String output2 = file2.getAbsolutePath();
								
								String checkpath2 = output2 + "/" + SystemManager.getMaptripDir();
								if (new File(checkpath2).isDirectory()) {
									if (isMaptripMapDataPathPresent(output2 + "/" + SystemManager.getMaptripDir())) {
										foundMaptripDir = output2+"/";
										return foundMaptripDir;
									}
								}
							}
						}
					}
				}
			}
		}
		
		// check also nand, sdcard etc...
		AppVersion version = MaptripApplication.getAppVersion();
		// These four app versions stop here with null. All other versions also scan the shared
		// root, the card root, /nand and each direct child of /mnt and /storage, in that order.
		switch(version) {
		case VNAVI_AMAZON:
		case VNAVI:
		case MAPTRIP_EHORIZON:
		case MAPTRIP_STORE:
			return null;
		default:
			String rootDir = getUnmanagedMaptripRootDir();
			
			if (rootDir != null) {
				String checkpath = rootDir + SystemManager.getMaptripDir();
				if (new File(checkpath).isDirectory()) {
					if (isMaptripMapDataPathPresent(checkpath)) {
						foundMaptripDir = rootDir;
						return foundMaptripDir;
					}
				}
			}
			{
				if (externalSDCardLocation != null)
				{
					path = externalSDCardLocation.getPath()+"/";
					String checkpath = path + SystemManager.getMaptripDir();
					if (new File(checkpath).isDirectory()) {
						if (isMaptripMapDataPathPresent(checkpath)) {
							foundMaptripDir = path;
							return foundMaptripDir;
						}
					}
				}
			}
			path = "/nand";
			{
				String checkpath = path + "/" + SystemManager.getMaptripDir();
				if (new File(checkpath).isDirectory()) {
					if (isMaptripMapDataPathPresent(checkpath)) {
						foundMaptripDir = path+"/";
						return foundMaptripDir;
					}
				}
			}
			try {
				File f = new File("/mnt");
				if (f.isDirectory())
					for (File file : f.listFiles()) {
						if (file.isDirectory())
						{
							String output = file.getAbsolutePath();
							String checkpath = output + "/" + SystemManager.getMaptripDir();
							if (new File(checkpath).isDirectory()) {
								if (isMaptripMapDataPathPresent(checkpath)) {
									foundMaptripDir = output+"/";
									return foundMaptripDir;
								}
							}
						}
					}
			} catch (Exception e) {
			}
			try {
				File f = new File("/storage");
				if (f.isDirectory())
					for (File file : f.listFiles()) {
						if (file.isDirectory())
						{
							String output = file.getAbsolutePath();
							
							String checkpath = output + "/" + SystemManager.getMaptripDir();
							if (new File(checkpath).isDirectory()) {
								if (isMaptripMapDataPathPresent(checkpath)) {
									foundMaptripDir = output+"/";
									return foundMaptripDir;
								}
							}
						}
					}
			} catch (Exception e) {
			}
			return null;
		}
	}
	
	public static String getMaptripDataPath(String maptripRootDir) {
		String ret = maptripRootDir;
		if (ret == null)
			return null;
		
		// Appends the separator in place, so ret ends with a slash before the data folder is
		// added.
		if (!ret.endsWith("/"))
			ret = ret += "/";
		// With a map path prefix from settings, for example "x", the folder becomes
		// data_x/mapset/data/routing_geocoder/ instead of data/mapset/data/routing_geocoder/.
		String dataDir = "/data/mapset/data/routing_geocoder/";
		if (AppSettingsManager.Instance() != null) {
			String mappathprefix = AppSettingsManager.Instance().getMaptripMapPathPrefix();
			if (mappathprefix != null) {
				dataDir = "/data_" + mappathprefix + "/mapset/data/routing_geocoder/";
			}
		}
		File adminFile = new File(ret + dataDir +"admin.bin");
		// Either marker file is enough. The root itself is returned, not the data folder, and null
		// means neither file is there.
		if (adminFile.isFile()) {
			return ret;
		}
		File vhpTemplateFile = new File(ret + dataDir +"vhp_template.xml");
		if (vhpTemplateFile.isFile()) {
			return ret;
		}
		return null;
	}

	public static boolean isMaptripMapDataPathPresent(String maptripRootDir) {
		if (maptripRootDir != null) {
			String datapath = getMaptripDataPath(maptripRootDir);
			if (datapath != null) {
				return true;
			}
		}
		return false;
	}

	public static String getMaptripDir() {
		return maptripDir;
	}

	public static String getMaptripDeviceIdString(String did) {
		// Encodes the id, lowercases it and keeps the first 12 characters, so the encoded form
		// must have at least 12 characters or substring throws.
		String did32 = IWBase32.encode(did.getBytes());
		byte[] b32id = did32.toLowerCase().substring(0, 12).getBytes();
		byte calcChecksum = 0;
		for (byte b : b32id) {
			// The byte sum wraps at 8 bits. Its low 4 bits become one hex digit, for example a sum
			// of 0x1A3 wraps to 0xA3, whose low nibble 3 gives "3".
			calcChecksum += b;
		}
		String checksum_str = Integer.toString(((byte) (calcChecksum & 0x0F)), 16);
		String info = new String(b32id) + checksum_str;
		return info;
	}

	public void rescanDir(String dir) {
		if (dir != null) {
			try {
				File f = new File(dir);
				// Creates the directory and opens its permission bits before asking the media
				// scanner and broadcast receivers to pick it up. Every exception is ignored.
				f.mkdirs();
				f.setExecutable(true);
				f.setReadable(true);
				f.setWritable(true);
				MediaScannerConnection.scanFile(context, new String[] { dir }, new String[] { null }, null);
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dir)));
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dir)));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Uses the static context, so it needs createSystemManager to have run.
	 */
	public static boolean isGooglePlayServicesAvailable() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		}
		return false;
	}
	
	public boolean debugNativeHeap(FileDescriptor fd) {
		boolean b = true;
		try {
			Class[] paramTypes = { FileDescriptor.class };
			// Looks up Debug.dumpNativeHeap by reflection and makes it accessible; any failure in
			// lookup or call returns false.
			Method method = Debug.class.getDeclaredMethod("dumpNativeHeap", paramTypes);
			method.setAccessible(true);
			method.invoke(null,fd);
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	public boolean isOpenGLES20() {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
		final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

		return supportsEs2; 
	}

	public String getAvailableSensorsAsString() {
		String s = "";
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			return s;
		}
		List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		if (deviceSensors == null) {
			return s;
		}
		for (Sensor sensor : deviceSensors) {
			// Each type name is followed by a space, so a non-empty result ends with a trailing
			// space.
			s+= sensor.getStringType() + " ";
		}
		return s;
	}

	public List<Integer> getAvailableSensors() {
		// Null when the sensor service or its list is unavailable, as distinct from an empty list
		// when the device reports no sensors.
		List<Integer> sensorList = null;

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			return sensorList;
		}
		List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		if (deviceSensors == null) {
			return sensorList;
		}
		sensorList = new ArrayList<Integer>();
		for (Sensor sensor : deviceSensors) {
			sensorList.add(sensor.getType());
		}
		return sensorList;
	}
	
	public boolean hasPermission(String permission) {
		PackageManager pckMan = context.getPackageManager();
		// Checks the permission for this app's own package.
		int readPermission = pckMan.checkPermission(permission, getPackageName());
	
		if (readPermission == PackageManager.PERMISSION_GRANTED)
			return true;
		return false;
	}
	
	/**
	 * Saved by lockOrientation and restored by unlockOrientation, so calls must pair lock before
	 * unlock. Unlocking without a lock restores UNSPECIFIED.
	 */
	private int prevOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public void unlockOrientation(Activity activity) {
		Log.i("SystemManager","unlockOrientation " + prevOrientation);
		if (activity == null)
			return;
		
		activity.setRequestedOrientation(prevOrientation);
	}
	
	public void lockOrientation(Activity activity) {
		if (activity == null)
			return;
		prevOrientation = activity.getRequestedOrientation();
		Log.i("SystemManager","lockOrientation " + prevOrientation);
		
		WindowManager localWindowManager = activity.getWindowManager();
		Display display = localWindowManager.getDefaultDisplay();

		int rotation = display.getRotation();
		int height;
		int width;

		// Before Honeycomb MR2 the older getWidth and getHeight calls are used; afterwards getSize
		// fills a Point.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			height = display.getHeight();
			width = display.getWidth();
		} else {
			Point size = new Point();
			display.getSize(size);
			height = size.y;
			width = size.x;
		}
		Log.i("SystemManager", "lockOrientation width " + width + " height " + height + " rotation " + rotation);

		// Combines rotation with the current aspect to fix the orientation shown now. Example:
		// rotation 90 on a natural-portrait phone gives width > height, so it locks to LANDSCAPE.
		// On a natural-landscape tablet, width <= height at 90 gives REVERSE_PORTRAIT.
		switch (rotation) {
		case Surface.ROTATION_90:
			if (width > height) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			break;
		case Surface.ROTATION_180:
			if (height > width) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;
		case Surface.ROTATION_270:
			if (width > height) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		default:
			if (height > width) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
		Log.i("SystemManager","lockOrientation newOrientation " + activity.getRequestedOrientation());
	}
	
		/**
		 * Calls android.os.SystemProperties.get(String) through reflection. Any failure is logged
		 * and null is returned, so null means either a failed lookup or a null result.
		 */
		public static String getSystemProp(String propName) {
		String line = null;
		try {
			Class c = Class.forName("android.os.SystemProperties");
			Class[] typeArgs= new Class[1];
			typeArgs[0] = String.class;
			Method mSetPin = c.getMethod("get",typeArgs);
			line = (String) mSetPin.invoke(null, propName);
			
		} catch (Exception e) {
			Log.e("SystemManager", "ClassNotFoundException:" + e.getMessage());
		}
		return line;
	}	

}
