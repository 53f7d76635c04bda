/*
 * Settings for the base product line, with in-app billing, a user-selectable onboard or offboard
 * map mode held in MAPMODE, and many fixed feature flags. Map mode drives download need,
 * updatability and the data version check. Resource staleness compares the stored version with
 * ResourceVersion, and user toggles read stored booleans that default to true. Subclasses change
 * only a few flags, so they reach the methods here through dynamic dispatch.
 */
package de.velravik.settings;

import android.content.Context;

import de.velravik.maptrip.enums.Fueltype;

public class VNaviSettingsManager extends AppSettingsManager {

	/**
	 * Shared key, so the getter and setter read and write the same stored value.
	 */
	private static final String ONLINE_GEOCODING = "ONLINEGEOCODING";

	public VNaviSettingsManager(Context context) {
		super(context);
		// When this manager is active, a change here makes ResourceUpdater unpack res.zip again on
		// installs that hold a different stored version.
		ResourceVersion = "RESOURCEVERSION_62";
	}

	@Override
	public void setDefaultNaviProduct() {
		setActiveProduct("vnavi.dach");
	}

	@Override
	public void setDefaultNewNaviProduct() {
		setNewActiveProduct("vnavi.dach");
	}

	@Override
	public boolean isDownloadRequired() {
		// Calls the overridable isMapModeSelectable, so a subclass that returns false there, such
		// as the access variant, never requires a download.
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
	public boolean isOnlineGeocodingAllowed() {
		return true;
	}

	@Override
	public boolean isOnlineGeocodingEnabled() {
		// Stays on until setOnlineGeocodingEnabled stores false.
		return getBoolean(ONLINE_GEOCODING, true);
	}

	@Override
	public void setOnlineGeocodingEnabled(boolean val) {
		setBoolean(ONLINE_GEOCODING, val);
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
		// For the default product this gives the key purchase.vnavi.dach.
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
		return true;
	}

	@Override
	public boolean isRadarWarnerEnabled() {
		return getBoolean("RADARWARNER", true);
	}

	@Override
	public boolean checkResourcesValid() {
		return true;
	}

	@Override
	public boolean mustResourcesBeUpdated() {
		String curVersion = getString("KEYRESOURCEVERSION");

		// Null means no version is stored yet; any case-insensitive mismatch, such as
		// RESOURCEVERSION_61, counts as stale.
		return (curVersion == null || curVersion.compareToIgnoreCase(ResourceVersion) != 0);
	}

	@Override
	public boolean mustDataBeUpdated() {
		boolean update = false;

		if (!isMapModeOnboard()) {
			// The default of -1 covers a missing key, so a fresh offboard install returns true; a
			// stored 1 or higher returns false.
			int val = getInt("KEYDATAVERSION", -1);

			if (val < 1)
				update = true;
		}

		return update;
	}

	@Override
	public boolean isUpdateCallingAppDataEnabled() {
		return true;
	}

	@Override
	public boolean showVehicleWarnings() {
		return false;
	}

	@Override
	public boolean isMapModeOnboard() {
		// Stays offboard unless the user stored onboard.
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
	public boolean showRouteQualityDialog() {
		return true;
	}

	@Override
	public boolean isGpxAllowed() {
		return true;
	}

	@Override
	public boolean isFeedbackEnabled() {
		// Feedback is on unless the stored flag is false.
		return getBoolean("ISFEEDBACKENABLED", true);
	}

	@Override
	public boolean isFollowMeLite() {
		return false;
	}

	@Override
	public boolean hasPOIDownload() {
		return true;
	}

	@Override
	public boolean isShowMoreMenu() { 
		return false; 
	}

	@Override
	public boolean hasExpressFavorites() {
		return false;
	}

	@Override
	public boolean hasOnlyTrafficEvents() {
		return false;
	}

    @Override
    public boolean isCrashDumpEnabled() {
        return true;
    }

	@Override
	public Fueltype getPreferredFueltype() {
		// No preferred fuel type is set, so callers must handle null.
		return null;
	}

	@Override
	public boolean showStartInfoMessage() {
		String curVersion = getString("KEYSTARTINFOMESSAGE");
		// Returns true until KEYSTARTINFOMESSAGE holds STARTINFOMESSAGE_1 in any letter case, so
		// changing this literal shows the message again.
		return (curVersion == null || curVersion.compareToIgnoreCase("STARTINFOMESSAGE_1") != 0);
	}
		
	@Override
	public boolean isWaypointAddressSingleLine() {
		return false;
	}
	
	@Override
	public boolean isUseNiceAnimations() { 
		return false;
	}

	@Override
	public boolean isSpeedWarningConfigurable() { 
		return true;
	}
	
	@Override
	public boolean isTrafficRerouteEnabled() {

		return true;
	}

	@Override
	public boolean showPoiIconInDetails() {
		return false; 
	}

	@Override
	public boolean isMenuItineraryOffboardAvailable() { return false; }

	@Override
	public boolean isMenuPoiOffboardAvailable() { return false; }

	@Override
	public boolean doWriteTest() {
		return false;
	}
	
	@Override
	public boolean isAnalyticsEnabled() {
		return true;
	}
	
	@Override
	public boolean showManageSubscriptionsButton() {
		return false;
	}

	@Override
	public boolean usePlayServices() {
		return false;
	}

	@Override
	public boolean showProductMapDownloadDialog() {
		return true;
	}

	@Override
	public boolean doConnectionWarnings() {
		return false;
	}
}
