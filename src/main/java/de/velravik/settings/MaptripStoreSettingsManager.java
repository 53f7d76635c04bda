/*
 * Store settings variant with in-app billing, where the user chooses onboard or offboard map mode
 * through the stored MAPMODE flag. That flag drives download need, map updatability and the data
 * version check. Resource staleness compares the stored version with ResourceVersion. Several
 * feature toggles read stored booleans that default to true.
 */
package de.velravik.settings;

import android.content.Context;

public class MaptripStoreSettingsManager extends AppSettingsManager {

	public MaptripStoreSettingsManager(Context context) {
		super(context);
		// Raising this value makes installs that hold an older stored version report stale
		// resources and unpack res.zip again.
		ResourceVersion = "RESOURCEVERSION_87";
	}
	
	@Override
	public void setDefaultNaviProduct()
	{
		setActiveProduct("maptrip.tomtom.dach.car.all");
	}

	@Override
	public void setDefaultNewNaviProduct()
	{
		setNewActiveProduct("maptrip.tomtom.dach.car.all");
	}

	@Override
	public boolean isDownloadRequired() {
		// Selectable is always true here, so this follows MAPMODE: a download is needed only in
		// onboard mode.
		return (isMapModeSelectable() && isMapModeOnboard());
	}

	@Override
	public boolean isMapDownloaded() {
		return getBoolean("MAPDOWNLOADED");
	}
	
	@Override
	public boolean isEulaRequired() {

		return true;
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
		return false;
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
	
		// The compare ignores case, so a stored resourceversion_87 counts as current, while
		// RESOURCEVERSION_86 or no stored value does not.
		return (curVersion == null || curVersion.compareToIgnoreCase(ResourceVersion) != 0);
	}

	@Override
	public boolean mustDataBeUpdated()
	{
		boolean update = false;
		
		if (!isMapModeOnboard())
		{
			// In onboard mode this is never reached and no data update is needed; otherwise the -1
			// from a missing key triggers one.
			int val = getInt("KEYDATAVERSION", -1);
			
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
		// Stays offboard until the user picks onboard.
		return getBoolean("MAPMODE", false);
	}

	@Override
	public boolean isMapModeSelectable() { 
		return true;
	}

    @Override
	public boolean isIntelligentWakelockAllowed() { 
    	return false;
    }

	@Override
	public boolean isMTIEnabled() {
		return false;
	}

	@Override
	public boolean isAnalyticsEnabled() {
		return true;
	}

	@Override
	public boolean isFeedbackEnabled()
	{
		// Feedback follows the developer options switch.
		return isDevOptionsEnabled();
	}

	@Override
	public boolean showDisclaimer() {
		return false;
	}
	
	@Override
	public boolean useFacebook() {
		return true;
	}
	
	@Override
	public boolean checkForMapUpdate() {
		return false;
	}

	@Override
	public boolean isHorizontWarningEnabled() {
		// Stored toggle that is on unless explicitly switched off.
		return getBoolean("HORIZONTWARNING", true);
	}

	@Override
	public boolean isTTSEnabled() { return getBoolean("TTS", true); }
}
