/*
 * Unpacks bundled resource and map data assets into the map root directory on a background thread,
 * then calls the listener on the main thread. Work happens only when the settings manager reports
 * stale resources or data. Each step marks its update done only on success, so a failed step is
 * retried on a later run.
 */
package de.velravik.resource;

import android.content.Context;
import android.os.AsyncTask;

import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;
import de.velravik.util.SdCardUpdater;

public class ResourceUpdater extends AsyncTask<Void, Void, Void>
{	
	private ResourceUpdaterListener listener = null;
	private Context context = null;

    public ResourceUpdater(Context context, ResourceUpdaterListener listener)
    {
  	    this.listener = listener;
  	    this.context = context;
    }
    
    public static boolean needsUpdate()
    {
    	// Same check as the guard in doInBackground, so callers can skip starting the task when it
    	// would do nothing.
    	return AppSettingsManager.Instance().mustResourcesBeUpdated() ||
    			AppSettingsManager.Instance().mustDataBeUpdated();
    }

    @Override
    protected void onPostExecute(Void result) 
    {  
    	// The listener is called without a null check, so one must be supplied to the constructor.
    	listener.finished();
    }

	@Override
	protected Void doInBackground(Void... params)
	{		
	    Log.i("StartActivity", "ResourceUpdater doInBackground res " + AppSettingsManager.Instance().mustResourcesBeUpdated() + " data " + AppSettingsManager.Instance().mustDataBeUpdated() + " onboard " + AppSettingsManager.Instance().isMapModeOnboard());

	    if (AppSettingsManager.Instance().mustResourcesBeUpdated() ||
			    AppSettingsManager.Instance().mustDataBeUpdated())
	    {
    		    String maptripDir = SystemManager.searchMaptripRootDir();
		    // Falls back to the managed root only when map mode is selectable; otherwise
		    // maptripDir may stay null.
		    if(AppSettingsManager.Instance().isMapModeSelectable() && maptripDir == null)
		    {
			    maptripDir = SystemManager.getManagedMaptripRootDir();
		    }
		    boolean done = true;

		    boolean onboard = AppSettingsManager.Instance().isMapModeOnboard();
		    NaviProduct product = ProductManager.Instance().getActiveProduct();

		    SdCardUpdater.moveMaptripXmlFiles(maptripDir);

		    if (!SdCardUpdater.doAssetUpdate(context.getAssets(), maptripDir, "res.zip", "res"))
	        		done = false;

		    if (done)
		    	AppSettingsManager.Instance().setResourceUpdateDone();

		    if (!onboard && AppSettingsManager.Instance().mustDataBeUpdated())
		    {
		    	String file = ResourceManager.Instance().getResourceDataAsset();
		    	
		    	// An active product's data asset, when it has one, replaces the resource manager's
		    	// default data file.
		    	if (product != null && product.getDataAssetFile() != null)
		    	    file = product.getDataAssetFile();

		    	if (SdCardUpdater.doAssetUpdate(context.getAssets(), maptripDir, file, "data"))
		    		AppSettingsManager.Instance().setDataUpdateDone();
		    }
		    
		    if (product != null)
		    {
		    	String file = product.getResourceAssetFile();
		    	// Runs for any active product, even when the earlier unpacking failed.
		    	SdCardUpdater.doAssetUpdate(context.getAssets(), maptripDir, file, null);
		    }
	    }
	    
	    return null;
	}
}
