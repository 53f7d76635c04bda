package de.velravik.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.iabilling.NaviProduct;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.ProductsActivity;
import de.velravik.maptrip.enums.AppVersion;
import de.velravik.util.Log;

/**
 * This singleton class represents the base version of a license manager with empty checks
 * If operational base classes for iw or mapandroid are desired, these should get derived from their specific
 * versions of this class
 */
public abstract class LicenseManager implements DownloadListener
{
    /**
     * Null until createLicenseManager() runs; Instance() returns null before that.
     */
    private static LicenseManager instance      = null;
    protected Context             context;
    protected String              vnr = "";
    protected String              pnr = "";
    protected String                product     = "";
    protected String                version     = "";
    protected String                callingApp  = "";
    protected String                dataSource  = "";
    protected String                lng         = "";
    protected LicenseManagerListenerIAP   iapListener;
    protected LicenseManagerListener      listener;
    protected String                deviceId;
    protected String                queryMessage = "";
    protected String                licenseString= "";
    protected boolean               isFullLicense= false;
    protected boolean               isStandAlone = true;
    protected DownloadTask          downloadTask = new DownloadTask(this);
    protected boolean               mapPurchased = false;
    protected boolean               isOnboard    = true;

    /**
     * Constructor
     * @param c application context
     */
    protected LicenseManager(Context c)
    {
        this.context = c;
    }
    
    /**
     * Retrieve the instance of the LicenseManager (one instance of LicenseManager for the whole app)
     * @return LicenseManager instance
     */
    public static LicenseManager Instance()
    {
        return instance;
    }
    
    /**
     * Builds the single instance on first call; later calls only reset() it and ignore appContext,
     * keeping the first subclass and device id.
     */
    public static LicenseManager createLicenseManager(Context appContext)
    {
        if (instance != null)
        {
            // reset() leaves deviceId, listeners, mapPurchased and isOnboard untouched.
            instance.reset();
            return instance;
        }
        
        final AppVersion appVersion = MaptripApplication.getAppVersion();

        // The subclass depends on the app version; every version not listed gets
        // LicenseManagerNone.
        switch (appVersion)
        {
            case VNAVI:
                instance = new LicenseManagerMaR(appContext);
                break;

            case VNAVI_AMAZON:
                 instance = new LicenseManagerMaRAmazon(appContext);  
                 break; 

            default:
            	instance = new LicenseManagerNone(appContext);
                break;
        }

        // Always true here, since every switch branch assigns an instance.
        if (instance != null)
        {   
            final String deviceId = ApiHelper.getDeviceId(appContext);
            instance.setDeviceId(deviceId);
        }
        return instance;
    }
       
    public void reset()
    {
    	// Brings request fields back to their defaults so a reused instance carries no values from
    	// the previous caller.
    	vnr         = "";
    	pnr         = "";
    	product     = "";
    	version     = "";
    	callingApp  = "";
    	dataSource  = "";
    	lng         = "";
    	queryMessage= "";
    	isStandAlone= true;
    	isFullLicense= false;
    }
    
    public void setProduct(String prod)
    {
    	product = prod;
    }
    
    public void setCallingApp(String app)
    {
    	// Null becomes "" so getCallingApp() never returns null.
    	if(app == null)
        {
            callingApp = "";
        }
    	else
        {
            callingApp = app;
        }
    }
    
    public String getCallingApp()
    {
    	return callingApp;
    }
    
    public void setVersion(String ver)
    {
    	version = ver;
    }

    public void setFullLicense(boolean full)
    {
    	isFullLicense = full;
    }
    
    public void setStandAlone(boolean standAlone)
    {
    	isStandAlone = standAlone;
    }
    
    public boolean isStandAlone()
    {
    	return isStandAlone;
    }
    
    public void setMapPurchased(boolean map)
    {
    	mapPurchased = map;
    }
    
    public boolean getMapPurchased()
    {
    	return mapPurchased;
    }
    
    public boolean isFullLicense()
    {
    	return isFullLicense;
    }
    
    public void setOnboard(boolean onboard)
    {
    	isOnboard = onboard;
    }
    
    public void setDeviceId(String device)
    {
        // Logged at warning level, so the device id shows in the log output.
        Log.w("LicenseManager", "DeviceId = " + device);
        deviceId = device;
    }
    
    public String getDeviceId()
    {
        return deviceId;
    }

    public void setDataSource(String data)
    {
    	dataSource = data;
    }

    public void setLng(String language)
    {
    	lng = language;
    }

    public void setVnrPnr(String v, String p)
    {
        vnr = v;
        pnr = p;
    }

    public void setLicenseString(String str)
    {
    		licenseString = str;
    }

    /**
     * Set license manager specific properties at start (optional, dont need to be implemented)
     * @param propertyBag bundle to store properties in
     */
    public void setProperties(Bundle propertyBag)
    { /* empty */ }

    /**
     * Set query/log listener
     * @param listener to set
     */
    public void setListener(LicenseManagerListener listener)
    {
            this.listener = listener;
    }

    public void setIAPListener(LicenseManagerListenerIAP listener)
    {
        this.iapListener = listener;
    }

    /**
     * Perform log call if logging is enabled
     */
    public void doLog()
    { /* empty */ }

    /**
     * Perform log call if logging on guidance start is enabled
     */
    public void doLogGuidance()
    { /* empty */ }

    /**
     * Perform query call to licensing server if query on start is enabled (otherwise report success to the listener)
     */
    public void doQuery()
    {
        // With no listener set, the result is dropped without any error.
        if (this.listener != null)
        {
            // The base version reports a successful query that needs no restart.
            this.listener.queryResponse(true, false);
        }
    }

    /**
     * To cancel the license check
     */
    public void cancelQuery()
    {
        // Uses the single shared download task created with the manager.
        this.downloadTask.stopDownload();
    }
    
    /**
     * Is guidance allowed based on current license status (or is it forced off)
     * @return true if guidance is allowed, false if it is prohibited (e.g. license issues)
     */
    public boolean isGuidanceAllowed()
    {
        return true;
    }

    /**
     * Is the stored/evaluated license expired (only "true" if it could be determined that it is)
     * @return true if it is expired, false otherwise
     */
    public boolean isLicenseExpired()
    {
        return false;
    }

    /**
     * Is logging allowed (at start) based on current license status (or is it forced off)
     * @return true if logging is allowed, false if it is prohibited (e.g. license issues)
     */
    public boolean isStartLoggingEnabled()
    {
        return false;
    }

    /**
     * Get either null-String or detail license query result message (like numeric error code and plaintext)
     * @return either null-String or detail license query result message
     */
    public String getQueryMessage()
    {
        // The base version never has a message, whatever queryMessage holds.
        return "";
    }

    /**
     * Get number to how many days the current test-period is valid
     * @param alternateTime alternate time to use as reference date
     * @return number of days, 0 is anything "else".
     */
    public int getTestPeriodRemainingDays(Time alternateTime)
    {
        // The alternateTime argument is not used here.
        return 0;
    }

    public void navigationStarted()
    {
    }


    public boolean checkLicenseOnStart()
    {
        return false;
    }


    public boolean checkStartMapActivity(boolean purchasedMap, boolean networkProblem)
    {
        return true;
    }


    public boolean killApp()
    {
        return false;
    }

    public void handleLicenseExpiration(Activity mapActivity)
    {
        // Opens the products screen on top of the given activity; the activity itself is not
        // finished.
        Intent i = new Intent(mapActivity, ProductsActivity.class);
        mapActivity.startActivity(i);
    }

    public void onMapActivityStart()
    {

    }

    /**
     * Check if the signature really comes from a valid calling-app
     * @param signature signature of the calling app
     * @return true if calling app is valid as expected by the license security configuration
     */
    public boolean checkValidCallingAppSignature(String signature)
    {
        // Every signature, null included, is accepted here.
        return true;
    }


    public void updateInAppPurchase(NaviProduct product)
    {
    }
    
    @Override
    public void downloadStarted()
    {
    }

    @Override
    public void downloadProgress(long read, long total)
    {
    }

    /**
     * Subclasses must handle server errors and results; this class receives DownloadTask callbacks
     * as its listener.
     */
    @Override
    public abstract void downloadError(int error, Object user);

    @Override
    public abstract void downloadFinished(String result, Object user);
}
