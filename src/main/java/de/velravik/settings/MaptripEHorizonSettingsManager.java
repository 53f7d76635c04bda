/*
 * Settings variant whose map mode is never onboard, so no download is required, maps are not
 * updatable, and the data check depends only on the stored data version. Resource staleness is a
 * case-insensitive compare of the stored version with ResourceVersion. Purchases are stored as
 * booleans per product id.
 */
package de.velravik.settings;

import android.content.Context;

public class MaptripEHorizonSettingsManager extends AppSettingsManager {

	public MaptripEHorizonSettingsManager(Context context) {
		super(context);
		// Changing this string makes mustResourcesBeUpdated true on installs whose stored version
		// differs, which triggers a new resource unpack.
		ResourceVersion = "RESOURCEVERSION_1";
	}
	
	@Override
	public void setDefaultNaviProduct()
	{
        setActiveProduct("maptrip.horizon.dach");
	}

	@Override
	public void setDefaultNewNaviProduct()
	{
        setNewActiveProduct("maptrip.horizon.dach");
	}
	
	@Override
	public boolean isDownloadRequired() {
		return false;
	}

	@Override
	public boolean isMapDownloaded() {
		return getBoolean("MAPDOWNLOADED");
	}
	
	@Override
	public boolean mustCheckForConsistency() {
		return false;
	}

	@Override
	public boolean isInAppBilling() {
		return true;
	}
	
	@Override
	public boolean isProductPurchased(String _productId) {
		// For the default product this gives the key purchase.maptrip.horizon.dach.
		final String _sharedPrefKey = "purchase." + _productId;
		return getBoolean(_sharedPrefKey);
	}
	
	@Override
	public void setProductPurchased(String _productId, boolean _bool) {
		final String _sharedPrefKey = "purchase." + _productId;
		setBoolean(_sharedPrefKey, _bool);
	}
	
	@Override
	public boolean mustCheckInternetConnection() {
		// Follows the inherited isCallingApp flag.
		return isCallingApp;
	}

	@Override
	public boolean isMapUpdatable() {
		return isMapModeOnboard();
	}

	@Override
	public boolean showDeviceIdInAboutDialog() {
		return true;
	}

	@Override
	public boolean isLiveServiceAllowed() {
		return true;
	}

	@Override	
	public boolean checkResourcesValid()
	{
		return true;
	}

	@Override
	public boolean mustResourcesBeUpdated()
	{
		String curVersion = getString("KEYRESOURCEVERSION");
	
		// A stored resourceversion_1 matches ignoring case and yields false; a missing value or
		// RESOURCEVERSION_0 yields true.
		return (curVersion == null || curVersion.compareToIgnoreCase(ResourceVersion) != 0);
	}

	@Override
	public boolean mustDataBeUpdated()
	{
		boolean update = false;
		
		if (!isMapModeOnboard())
		{
			int val = getInt("KEYDATAVERSION", -1);
			
			// A missing key reads as -1, so a fresh install needs data; a stored value of 1 or
			// more does not.
			if (val < 1)
				update = true;
		}
		
		return update;
	}

	@Override
	public boolean isUpdateCallingAppDataEnabled()
	{
		return true;
	}

	@Override
	public boolean isMapModeOnboard() {
		return false;
	}

	@Override
	public boolean isMapModeSelectable() { 
		return true;
	}

    @Override
	public boolean isIntelligentWakelockAllowed() { 
    	return true;
    }

	@Override
	public boolean isMTIEnabled() {
		return false;
	}

	@Override
	public boolean isAnalyticsEnabled() {
		return true;
	}
	
}
