/*
 * Wraps the default SharedPreferences in typed getters and setters and holds policy methods whose
 * fixed answers describe what a product may do. initAppSettingsManager must run first: it builds
 * the subclass named by the app version, stores it as the shared instance Instance() returns, and
 * fills in default products only when none are stored. Every write goes through apply, so the next
 * read sees the value at once while the disk write happens later. Some keys work in pairs, such as
 * NEWDATAVERSION with DATAVERSION and ResourceVersion with KEYRESOURCEVERSION.
 */
package de.velravik.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.DayNightMode;
import de.velravik.android.maptripapi.enums.MapPerspective;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.apihelper.LoggingHelper;
import de.velravik.maptrip.callingapp.CallingAppData;
import de.velravik.maptrip.enums.FragmentType;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptrip.enums.NavigationDataType;
import de.velravik.maptrip.enums.RouteUpdateType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The app's settings store: typed settings kept in the default SharedPreferences (keys are the
 * upper-case strings below, which the settings screens write), the start-up state (map mode,
 * data and resource updates, calling app) and the product policy. The product subclasses
 * override the policy methods; initAppSettingsManager picks the subclass for the AppVersion.
 */
public class AppSettingsManager {

	/**
	 * Null until initAppSettingsManager runs; every call to it replaces this with a new object.
	 */
	private static AppSettingsManager instance = null;

	/**
	 * Metres of route used for the route overview, by the index the overview length dialog
	 * stores; 0 shows the whole route. The labels of R.array.route_overview_length_array follow
	 * this order.
	 */
	private static final double[] ROUTE_OVERVIEW_MAX_LENGTHS = { 0, 10000, 25000, 50000, 100000 };

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the long literal keeps the product out of int overflow
	 * in any later change that multiplies it further.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * Compared with the stored KEYRESOURCEVERSION; subclasses set their own version.
	 */
	protected String ResourceVersion = "RESOURCEVERSION_0";

	/**
	 * True while the app runs for another app that started it with navigation extras.
	 */
	protected boolean isCallingApp = false;

	/**
	 * The default preferences are shared with the settings screens, so values they write are read
	 * here under the same keys.
	 */
	private final SharedPreferences prefs;
	/**
	 * Starts as empty data rather than null, so getCallingAppData never returns null;
	 * resetCallingApp restores this state.
	 */
	private CallingAppData callingAppData = new CallingAppData(null);

	/**
	 * Runs for every product subclass, since each calls this constructor.
	 */
	protected AppSettingsManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Written only when absent, so the first start time survives later app starts and stays
		// until the preferences are cleared.
		if (!prefs.contains("FIRSTSTARTINSTALLATION"))
			setLong("FIRSTSTARTINSTALLATION", System.currentTimeMillis());
	}

	/**
	 * Returns null before initAppSettingsManager has run.
	 */
	public static AppSettingsManager Instance() {
		return instance;
	}

	/**
	 * Creates the settings manager of the product that MaptripApplication.getAppVersion() names.
	 */
	public static AppSettingsManager initAppSettingsManager(Context context) {
		// Each case builds the matching product subclass; any version not listed gets this base
		// class with its default policy.
		switch (MaptripApplication.getAppVersion()) {
		case MAPTRIP:
			instance = new MaptripLicenseSettingsManager(context);
			break;
		case MAPTRIP_IDRIVE:
			instance = new MaptripLicenseIDriveSettingsManager(context);
			break;
		case MAPTRIP_BLAULICHT:
			instance = new MaptripBlaulichtSettingsManager(context);
			break;
		case MAPTRIP_FLUCHT:
			instance = new MaptripFluchtSettingsManager(context);
			break;
		case WAY4NET:
			instance = new Way4NetSettingsManager(context);
			break;
		case MAPTRIP_STORE:
			instance = new MaptripStoreSettingsManager(context);
			break;
		case MAPTRIP_EHORIZON:
			instance = new MaptripEHorizonSettingsManager(context);
			break;
		case VNAVI:
			instance = new VNaviSettingsManager(context);
			break;
		case VNAVI_ACCESS:
			instance = new VNaviAccessSettingsManager(context);
			break;
		case VNAVI_AMAZON:
			instance = new VNaviAmazonSettingsManager(context);
			break;
		case NAVILOCK:
			instance = new NavilockSettingsManager(context);
			break;
		case BLAUPUNKT:
			instance = new BlaupunktSettingsManager(context);
			break;
		default:
			// The base class keeps no default product, because its setDefault methods do nothing,
			// so both product keys stay null here.
			instance = new AppSettingsManager(context);
			break;
		}
		// A first start has no product yet: the product's default one becomes active.
		if (instance.getActiveProduct() == null)
			instance.setDefaultNaviProduct();
		// Each default is written only when nothing is stored yet, so a product chosen later
		// survives restarts; getNewActiveProduct is checked separately because it can be missing
		// while ACTIVEPRODUCT is set.
		if (instance.getNewActiveProduct() == null)
			instance.setDefaultNewNaviProduct();
		return instance;
	}

	// ---------------------------------------------------------------------------------------
	// generic access
	// ---------------------------------------------------------------------------------------

	public boolean getBoolean(String key) {
		// A key that is missing reads as false.
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public void setBoolean(String key, boolean val) {
		// apply updates the in-memory value at once and writes to disk in the background, so a
		// read right after this call sees the new value.
		prefs.edit().putBoolean(key, val).apply();
	}

	/**
	 * Returns -1 when the key is not stored.
	 */
	public int getInt(String key) {
		// -1 is also what a stored -1 returns, so callers cannot tell a missing key from that
		// value.
		return getInt(key, -1);
	}

	/**
	 * Also reads numbers stored as text, as list preferences store them.
	 */
	public int getInt(String key, int def) {
		// prefs.getInt throws ClassCastException when the key holds a String.
		try {
			return prefs.getInt(key, def);
		} catch (ClassCastException e) {
			try {
				// A stored "3" gives 3; a missing key makes parseInt get null and throw, and like
				// any text that is not a number it yields def.
				return Integer.parseInt(prefs.getString(key, null));
			} catch (RuntimeException notANumber) {
				return def;
			}
		}
	}

	public void setInt(String key, int val) {
		prefs.edit().putInt(key, val).apply();
	}

	public float getFloat(String key, float def) {
		return prefs.getFloat(key, def);
	}

	public void setFloat(String key, float val) {
		prefs.edit().putFloat(key, val).apply();
	}

	/**
	 * Returns null when the key is not stored.
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}

	/**
	 * A null value removes the key.
	 */
	public void setString(String key, String val) {
		// Removing the key makes the getters return their default on the next read, instead of a
		// stored null.
		if (val == null)
			prefs.edit().remove(key).apply();
		else
			prefs.edit().putString(key, val).apply();
	}

	private long getLong(String key, long def) {
		return prefs.getLong(key, def);
	}

	private void setLong(String key, long val) {
		prefs.edit().putLong(key, val).apply();
	}

	private void remove(String key) {
		prefs.edit().remove(key).apply();
	}

	// ---------------------------------------------------------------------------------------
	// start-up, map mode, data and resources
	// ---------------------------------------------------------------------------------------

	public boolean isMapModeOnboard() { return true; }

	public void setMapModeOnboard(boolean val) { setBoolean("MAPMODE", val); }

	public boolean isMapModeSelectable() { return false; }

	/**
	 * True once any value has been written, whether true or false.
	 */
	public boolean isMapModeSet() { return prefs.contains("MAPMODE"); }

	public boolean isMapDownloaded() { return true; }

	/**
	 * Also makes the data version announced by setNewDataVersion the installed one.
	 */
	public void setMapDownloaded() {
		// The flag is set before the version is copied, and both writes are applied separately.
		setBoolean("MAPDOWNLOADED", true);
		String newVersion = getString("NEWDATAVERSION");
		// NEWDATAVERSION is not removed, so a second call copies the same value again. With
		// nothing announced, DATAVERSION stays as it was.
		if (newVersion != null)
			setString("DATAVERSION", newVersion);
	}

	public void resetMapDownload() { setBoolean("MAPDOWNLOADED", false); }

	public boolean isDownloadRequired() { return false; }

	public boolean mustDataBeUpdated() { return false; }

	public void resetDataUpdate() { remove("KEYDATAVERSION"); }

	/**
	 * The stored 1 marks the update as done; resetDataUpdate removes the key, so getInt would then
	 * return -1.
	 */
	public void setDataUpdateDone() { setInt("KEYDATAVERSION", 1); }

	public boolean mustResourcesBeUpdated() { return false; }

	public void resetResourceUpdate() { remove("KEYRESOURCEVERSION"); }

	/**
	 * Stores this class's ResourceVersion, so a subclass with a newer version string finds the
	 * stored one different.
	 */
	public void setResourceUpdateDone() { setString("KEYRESOURCEVERSION", ResourceVersion); }

	public boolean checkResourcesValid() { return false; }

	public boolean isWantToDoMapUpdate() { return getBoolean("WANTTODOMAPUPDATE"); }

	public void setWantToDoMapUpdate(boolean val) { setBoolean("WANTTODOMAPUPDATE", val); }

	/**
	 * Defaults to true, so the check runs until it is switched off.
	 */
	public boolean checkForMapUpdate() { return getBoolean("CHECKFORMAPUPDATE", true); }

	public void checkForMapUpdate(boolean val) { setBoolean("CHECKFORMAPUPDATE", val); }

	public boolean isMapUpdatable() { return false; }

	/**
	 * The version of the installed map data, null if unknown.
	 */
	public String getDataVersion() { return getString("DATAVERSION"); }

	/**
	 * The version offered by the data server; it becomes the installed one with setMapDownloaded.
	 */
	public void setNewDataVersion(String version) { setString("NEWDATAVERSION", version); }

	public boolean isUseMaptripDirOnExternalSDCard() { return getBoolean("MAPTRIPDIRONEXTERNALSDCARD"); }

	public void setUseMaptripDirOnExternalSDCard(boolean val) { setBoolean("MAPTRIPDIRONEXTERNALSDCARD", val); }

	public boolean isSelectInstallLocation() { return getBoolean("SELECTINSTALLLOCATION"); }

	public void setSelectInstallLocation(boolean val) { setBoolean("SELECTINSTALLLOCATION", val); }

	public String getMaptripDirPath() { return getString("MAPTRIPDIRPATH"); }

	public void setMaptripDirPath(String path) { setString("MAPTRIPDIRPATH", path); }

	public String getMaptripMapPathPrefix() { return getString("MAPTRIPMAPPATHPREFIX"); }

	public void setMaptripMapPathPrefix(String prefix) { setString("MAPTRIPMAPPATHPREFIX", prefix); }

	public void setGeocoderSelectedCountry(String country) { setString("GEOCODERSELECTEDCOUNTRY", country); }

	public boolean isEulaAccepted() { return getBoolean("EULAACCEPTED"); }

	public void setEulaAccepted() { setBoolean("EULAACCEPTED", true); }

	public boolean isEulaRequired() { return false; }

	public boolean mustCheckForConsistency() { return true; }

	public boolean mustCheckInternetConnection() { return false; }

	public boolean mustCheckNetworkRoaming() { return true; }

	/**
	 * Read, add one, write: the counter starts at 0, so the first call stores 1.
	 */
	public void doMapSelectionCounterInc() { setInt("MAPSELECTIONCOUNTER", getMapSelectionCounter() + 1); }

	public int getMapSelectionCounter() { return getInt("MAPSELECTIONCOUNTER", 0); }

	// ---------------------------------------------------------------------------------------
	// products, licence, billing
	// ---------------------------------------------------------------------------------------

	public String getActiveProduct() { return getString("ACTIVEPRODUCT"); }

	public void setActiveProduct(String productId) { setString("ACTIVEPRODUCT", productId); }

	public String getNewActiveProduct() { return getString("NEWACTIVEPRODUCT"); }

	public void setNewActiveProduct(String productId) { setString("NEWACTIVEPRODUCT", productId); }

	/**
	 * Products without a store have no default product.
	 */
	public void setDefaultNaviProduct() {
	}

	public void setDefaultNewNaviProduct() {
	}

	/**
	 * Nothing is sold in this variant, so no product counts as purchased.
	 */
	public boolean isProductPurchased(String productId) { return false; }

	public void setProductPurchased(String productId, boolean val) {
	}

	/**
	 * Per-product flags use the prefix plus the product id as key, for example "trialstarted.abc"
	 * for id abc.
	 */
	public boolean isProductMissingServerContact(String productId) { return getBoolean("missingservercontact." + productId); }

	public void setProductMissingServerContact(String productId, boolean val) { setBoolean("missingservercontact." + productId, val); }

	public boolean isProductTrialStarted(String productId) { return getBoolean("trialstarted." + productId); }

	public void setProductTrialStarted(String productId, boolean val) { setBoolean("trialstarted." + productId, val); }

	public boolean isInAppBilling() { return false; }

	public boolean isInAppBillingAmazon() { return false; }

	/**
	 * The registration time (ms) the licence server reported.
	 */
	public void setDateFirstStarted(long timestamp) { setLong("DATEFIRSTSTARTED", timestamp); }

	/**
	 * Days since the registration time; before the server reported one, since the first start of
	 * this installation.
	 */
	public int getDaysSinceFirstStarted() {
		// Falls back from DATEFIRSTSTARTED to FIRSTSTARTINSTALLATION, which the constructor always
		// writes, then to now. Integer division rounds down, so 36 hours give 1 day and less than
		// 24 hours give 0.
		long first = getLong("DATEFIRSTSTARTED", getLong("FIRSTSTARTINSTALLATION", System.currentTimeMillis()));
		return (int) ((System.currentTimeMillis() - first) / DAY_MILLIS);
	}

	public int getDaysSinceFirstStartCurrentInstallation() {
		// Ignores the server's DATEFIRSTSTARTED, so a reinstall starts this count again at 0.
		long first = getLong("FIRSTSTARTINSTALLATION", System.currentTimeMillis());
		return (int) ((System.currentTimeMillis() - first) / DAY_MILLIS);
	}

	public boolean showLicenseChangedInfo() { return false; }

	// ---------------------------------------------------------------------------------------
	// calling app
	// ---------------------------------------------------------------------------------------

	public boolean isCallingApp() { return isCallingApp; }

	/**
	 * Keeps the extras another app started the navigation with; standAlone is true for a plain
	 * URI (geo, maps link) that carries no calling app.
	 */
	public void setCallingAppExtras(Bundle extras, boolean standAlone) {
		// Replaces any earlier calling app data, so only the latest start request is kept.
		callingAppData = new CallingAppData(extras);
		isCallingApp = true;
	}

	public CallingAppData getCallingAppData() { return callingAppData; }

	public void resetCallingApp() {
		// New empty data rather than null keeps getCallingAppData usable after a reset.
		callingAppData = new CallingAppData(null);
		isCallingApp = false;
	}

	public String getCallingAppConfigVersion() { return getString("CALLINGAPPCONFIGVERSION"); }

	public void setCallingAppConfigVersion(String version) { setString("CALLINGAPPCONFIGVERSION", version); }

	public boolean isUpdateCallingAppDataEnabled() { return false; }

	public boolean isConsumeGoogleNavigationIntent() { return true; }

	public boolean isConsumeHTMLNavigationIntent() { return false; }

	// ---------------------------------------------------------------------------------------
	// UI, menus, companions
	// ---------------------------------------------------------------------------------------

	public FragmentType getActiveCompanion() {
		// A stored number that matches no FragmentType gives null from getByInt and falls back to
		// the map fragment.
		FragmentType type = FragmentType.getByInt(getInt("ACTIVECOMPANION", FragmentType.MAPFRAGMENT.getIntVal()));
		return type != null ? type : FragmentType.MAPFRAGMENT;
	}

	public void setActiveCompanion(FragmentType type) { setInt("ACTIVECOMPANION", type.getIntVal()); }

	/**
	 * 0 shows the cheapest fuel station, 1 the truck parking box on the traffic page.
	 */
	public int getCompanionTrafficLowerPreference() { return getInt("COMPANIONTRAFFICLOWER", 0); }

	/**
	 * A NavigationDataType value.
	 */
	public int getCompanionTrafficUpperPreference() {
		// Defaults to the arrival time when the key is missing or holds text that is not a number.
		return getInt("COMPANIONTRAFFICUPPER", NavigationDataType.ARRIVAL_TIME.getIntVal());
	}

	public void setCompanionTrafficUpperPreference(int val) { setInt("COMPANIONTRAFFICUPPER", val); }

	/**
	 * The value shown in the map's data field index, null when none was chosen.
	 */
	public NavigationDataType getNavigationDataType(int index) {
		// The key carries the index, so each data field has its own NAVIGATIONDATATYPE_n entry.
		return NavigationDataType.getByInt(getInt("NAVIGATIONDATATYPE_" + index, -1));
	}

	public void setNavigationDataType(int index, NavigationDataType type) {
		// A null type removes the key, so the getter reads -1 again for that index.
		if (type == null)
			remove("NAVIGATIONDATATYPE_" + index);
		else
			setInt("NAVIGATIONDATATYPE_" + index, type.getIntVal());
	}

	public boolean changeNavigationDataTypeAllowed() { return true; }

	public int getRouteOverviewMaxLengthIndex() { return getInt("ROUTEOVERVIEWMAXLENGTH", 0); }

	public void setRouteOverviewMaxLengthIndex(int index) { setInt("ROUTEOVERVIEWMAXLENGTH", index); }

	/**
	 * Metres; 0 means the whole route.
	 */
	public double getRouteOverviewMaxLength() {
		// Guards against indexes the table does not cover: index 2 gives 25000 m, while an index
		// of 7 or -1 gives 0, the whole route.
		int index = getRouteOverviewMaxLengthIndex();
		return (index >= 0 && index < ROUTE_OVERVIEW_MAX_LENGTHS.length) ? ROUTE_OVERVIEW_MAX_LENGTHS[index] : 0;
	}

	public boolean isTouchAvailable() { return true; }

	public boolean useKeyEvents() { return false; }

	public boolean useSimpleMenu() { return false; }

	public boolean isShowMoreMenu() { return true; }

	public boolean isSettingsInsideMainMenu() { return false; }

	public boolean redirectCloseAppToMainMenu() { return false; }

	public boolean isOverrideAppExitAndBackKey() { return false; }

	public boolean isStatusBarVisible() { return true; }

	public boolean isUseNiceAnimations() { return true; }

	public boolean isWaypointAddressSingleLine() { return true; }

	public boolean showPoiIconInDetails() { return true; }

	public boolean isSpecialGalleryEnabled() { return false; }

	public boolean isMenuItineraryOffboardAvailable() { return true; }

	public boolean isMenuPoiOffboardAvailable() { return true; }

	/**
	 * True once the intro tour was shown.
	 */
	public boolean isShowIntroTour() { return getBoolean("INTROTOURSHOWN"); }

	public void setShowIntroTour(boolean shown) { setBoolean("INTROTOURSHOWN", shown); }

	public boolean isShowRefRouteAdvice() { return getBoolean("SHOWREFROUTEADVICE", true); }

	public void setShowRefRouteAdvice(boolean val) { setBoolean("SHOWREFROUTEADVICE", val); }

	public boolean isShowBluetoothConfigurationChangedAdvice() { return getBoolean("SHOWBTCONFIGADVICE", true); }

	public void setShowBluetoothConfigurationChangedAdvice(boolean val) { setBoolean("SHOWBTCONFIGADVICE", val); }

	public boolean showStartInfoMessage() { return false; }

	/**
	 * Stores the start message version the subclasses compare with.
	 */
	public void setStartInfoMessageShownDone() { setString("KEYSTARTINFOMESSAGE", "STARTINFOMESSAGE_1"); }

	public boolean showDisclaimer() { return getBoolean("DISCLAIMER", true); }

	/**
	 * The counter starts at 0, so the first call stores 1.
	 */
	public void increaseDisclaimerCounter() { setInt("DISCLAIMERCOUNTER", getInt("DISCLAIMERCOUNTER", 0) + 1); }

	public boolean showDeviceIdInAboutDialog() { return false; }

	public boolean showRoutingSettingOnly() { return false; }

	public boolean isHidePoisAfterFirstStart() { return getBoolean("HIDEPOISAFTERFIRSTSTART"); }

	public void setHidePoisAfterFirstStart(boolean val) { setBoolean("HIDEPOISAFTERFIRSTSTART", val); }

	public boolean isMuteCompCamera() { return getBoolean("MUTECOMPCAMERA"); }

	public void setMuteCompCamera(boolean val) { setBoolean("MUTECOMPCAMERA", val); }

	public boolean isMuteCompMap() { return getBoolean("MUTECOMPMAP"); }

	public void setMuteCompMap(boolean val) { setBoolean("MUTECOMPMAP", val); }

	public boolean isMuteCompTraffic() { return getBoolean("MUTECOMPTRAFFIC"); }

	public void setMuteCompTraffic(boolean val) { setBoolean("MUTECOMPTRAFFIC", val); }

	public boolean isFeedbackEnabled() { return false; }

	public void setIsFeedbackEnabled(boolean val) { setBoolean("ISFEEDBACKENABLED", val); }

	public boolean showRouteQualityDialog() { return false; }

	public boolean isHasNavigated() { return getBoolean("HASNAVIGATED"); }

	public void setHasNavigated() { setBoolean("HASNAVIGATED", true); }

	/**
	 * Returns the new count.
	 */
	public int increaseSuccessfulNavigationCounter() {
		// Starts at 0 when nothing is stored, so the first successful navigation returns 1.
		int cnt = getInt("SUCCESSFULNAVIGATIONS", 0) + 1;
		setInt("SUCCESSFULNAVIGATIONS", cnt);
		return cnt;
	}

	public void setMapActivityDestroyed(boolean val) { setBoolean("MAPACTIVITYDESTROYED", val); }

	public String getInfoMessageVersion() { return getString("INFOMESSAGEVERSION"); }

	public void setInfoMessageVersion(String version) { setString("INFOMESSAGEVERSION", version); }

	public boolean showManageSubscriptionsButton() { return true; }

	public boolean showProductMapDownloadDialog() { return false; }

	// ---------------------------------------------------------------------------------------
	// map, routing, navigation
	// ---------------------------------------------------------------------------------------

	public boolean isUnitSystemMeters() { return getBoolean("UNITSYSTEMMETERS", true); }

	public String getMapColorProfile() { return getString("MAPCOLORPROFILE", "default"); }

	public MapPerspective getMapviewerMapPerspective() {
		// An unknown stored value falls back to 3D, the same as a missing key.
		MapPerspective p = MapPerspective.getByInt(getInt("MAPPERSPECTIVE", MapPerspective.PERSPECTIVE_3D.getIntVal()));
		return p != null ? p : MapPerspective.PERSPECTIVE_3D;
	}

	public DayNightMode getMapviewerDayNightMode() {
		DayNightMode m = DayNightMode.getByInt(getInt("DAYNIGHTMODE", DayNightMode.AUTOMATIC_DAY_NIGHT_MODE.getIntVal()));
		return m != null ? m : DayNightMode.AUTOMATIC_DAY_NIGHT_MODE;
	}

	/**
	 * The day/night mode to go back to after a tunnel, null when none is pending.
	 */
	public DayNightMode getBeforeTunnelDayNightMode() { return DayNightMode.getByInt(getInt("BEFORETUNNELDAYNIGHTMODE", -1)); }

	public void setBeforeTunnelDayNightMode(DayNightMode mode) {
		// null removes the key, so the getter returns null, as when no tunnel mode is pending.
		if (mode == null)
			remove("BEFORETUNNELDAYNIGHTMODE");
		else
			setInt("BEFORETUNNELDAYNIGHTMODE", mode.getIntVal());
	}

	/**
	 * Frames per second while the map follows the car.
	 */
	public int getMapviewerNavigationFrameRate() { return getInt("NAVIGATIONFRAMERATE", 20); }

	public boolean isAutozoomEnabled() { return getBoolean("AUTOZOOM", true); }

	public boolean isCoiZoomEnabled() { return getBoolean("COIZOOM", true); }

	public boolean isRealityViewEnabled() { return getBoolean("REALITYVIEW", true); }

	public boolean isRealityViewSignpostEnabled() { return false; }

	public boolean isTrafficflowVisible() { return getBoolean("TRAFFICFLOW", true); }

	/**
	 * Metres of route the traffic flow bar covers.
	 */
	public double getFlowDataMaxLength() { return getInt("FLOWDATAMAXLENGTH", 20000); }

	/**
	 * Speed-up factor of the GPS simulation.
	 */
	public int getSimulationSpeed() { return getInt("SIMULATIONSPEED", 1); }

	public RouteUpdateType getRouteUpdateType() {
		// An unknown stored value falls back to DIALOG, the same as a missing key.
		RouteUpdateType t = RouteUpdateType.getByInt(getInt("ROUTEUPDATETYPE", RouteUpdateType.DIALOG.getIntVal()));
		return t != null ? t : RouteUpdateType.DIALOG;
	}

	public ComputationSite getRoutingMode() {
		// An unknown stored value falls back to BOTH, the same as a missing key.
		ComputationSite c = ComputationSite.getByInt(getInt("ROUTINGMODE", ComputationSite.BOTH.getIntVal()));
		return c != null ? c : ComputationSite.BOTH;
	}

	/**
	 * Metres around the position in which a reckless route is allowed.
	 */
	public int getRecklessRoutingLength() { return getInt("RECKLESSROUTINGLENGTH", 1000); }

	public boolean isIgnoreStartRefRoute() { return getBoolean("IGNORESTARTREFROUTE"); }

	public boolean isFollowMeLite() { return true; }

	/**
	 * Follow-me event texts stay for this many 5 s steps; 0 shows none, a negative value keeps
	 * them until tapped.
	 */
	public int getDisplayFollowMeEventsDuration() { return getInt("FOLLOWMEEVENTSDURATION", 2); }

	public boolean isGpxAllowed() { return false; }

	public boolean isTrafficRerouteEnabled() { return false; }

	public boolean hasOnlyTrafficEvents() { return true; }

	public boolean isLiveServiceEnabled() { return getBoolean("LIVESERVICE", true); }

	public boolean isLiveServiceAllowed() { return false; }

	public boolean isSearchDestinationLiveServiceAllowed() { return false; }

	public boolean isOnlineGeocodingAllowed() { return false; }

	public boolean isOnlineGeocodingEnabled() { return getBoolean("ONLINEGEOCODING", false); }

	public void setOnlineGeocodingEnabled(boolean val) { setBoolean("ONLINEGEOCODING", val); }

	public boolean isMTIEnabled() { return true; }

	public boolean isDispatcherEnabled() { return getBoolean("DISPATCHER", true); }

	public boolean isFavoriteGeofencesEnabled() { return getBoolean("FAVORITEGEOFENCES"); }

	public void setFavoriteGeofencesEnabled(boolean val) { setBoolean("FAVORITEGEOFENCES", val); }

	public boolean hasExpressFavorites() { return true; }

	public int getEvacuationDurationMins() { return getInt("EVACUATIONDURATION", 30); }

	public boolean isGpsInBackgroundEnabled() { return getBoolean("GPSINBACKGROUND"); }

	public boolean hasPOIDownload() { return false; }

	// ---------------------------------------------------------------------------------------
	// warnings, fuel, sound, system
	// ---------------------------------------------------------------------------------------

	public boolean isHorizontWarningEnabled() { return getBoolean("HORIZONTWARNING", true); }

	public boolean isSpeedWarningConfigurable() { return false; }

	/**
	 * Steps of 5 km/h above the limit at which the visual warning starts; 0 switches it off.
	 */
	public int getSpeedWarningVisual() { return getInt("SPEEDWARNINGVISUAL", 1); }

	/**
	 * Steps of 5 km/h above the limit at which the acoustic warning starts.
	 */
	public int getSpeedWarningAcoustic() { return getInt("SPEEDWARNINGACOUSTIC", 2); }

	public boolean isRadarWarnerEnabled() { return getBoolean("RADARWARNER", false); }

	public boolean isPreparkStationWarner() { return getBoolean("PREPARKSTATIONWARNER", true); }

	public void setPreparkStationWarner(boolean val) { setBoolean("PREPARKSTATIONWARNER", val); }

	/**
	 * Minutes between truck parking searches.
	 */
	public int getPreparkRefreshTime() { return getInt("PREPARKREFRESHTIME", 30); }

	public boolean showVehicleWarnings() { return true; }

	public Fueltype getPreferredFueltype() {
		// The fuel type is stored by enum name, so a renamed constant would no longer match.
		String name = getString("PREFERREDFUELTYPE", Fueltype.Diesel.name());
		try {
			// A stored name that matches no constant throws IllegalArgumentException and falls
			// back to Diesel.
			return Fueltype.valueOf(name);
		} catch (IllegalArgumentException e) {
			return Fueltype.Diesel;
		}
	}

	/**
	 * A null type removes the key, so the next read returns Diesel.
	 */
	public void setPreferredFueltype(Fueltype type) { setString("PREFERREDFUELTYPE", type != null ? type.name() : null); }

	public boolean getFilterFuelstationsForTrucks() { return getBoolean("FILTERFUELSTATIONSFORTRUCKS"); }

	/**
	 * The payment methods a fuel station must accept; empty accepts all.
	 */
	public Set<String> getFuelstopPayments() { return new HashSet<String>(prefs.getStringSet("FUELSTOPPAYMENTS", new HashSet<String>())); }

	public boolean isTTSEnabled() { return getBoolean("TTS", false); }

	public boolean isSoundOutputAlwaysToSpeakerEnabled() { return getBoolean("SOUNDALWAYSTOSPEAKER"); }

	public boolean doSwitchAudioDeviceMediaBox() { return false; }

	public boolean isIntelligentWakelockAllowed() { return true; }

	public boolean isAnalyticsEnabled() { return false; }

	public boolean isCrashDumpEnabled() { return false; }

	public boolean doWriteTest() { return true; }

	public boolean doConnectionWarnings() { return true; }

	public boolean useFacebook() { return false; }

	public boolean usePlayServices() { return true; }

	/**
	 * Reads as an empty string, not null, when nothing is stored.
	 */
	public String getBTMACAddress() { return getString("BTMACADDRESS", ""); }

	/**
	 * A random id made on first use and kept for this installation.
	 */
	public String getInstallationUUID() {
		// Generated on the first call and stored; apply makes later calls read the same id.
		String uuid = getString("INSTALLATIONUUID");
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			setString("INSTALLATIONUUID", uuid);
		}
		return uuid;
	}

	public String getUgcLoginUserName() { return getString("UGCUSERNAME", ""); }

	public String getUgcLoginPassword() { return getString("UGCPASSWORD", ""); }

	public String getUgcLoginDatasets() { return getString("UGCDATASETS", ""); }

	public boolean getUgcLoginIsBusinessCustomer() { return getBoolean("UGCBUSINESSCUSTOMER"); }

	public void setUgcLoginData(String user, String password, boolean businessCustomer, String allowedDataSets) {
		// One editor writes all four values in a single apply, so a reader never sees only some of
		// them updated.
		prefs.edit().putString("UGCUSERNAME", user).putString("UGCPASSWORD", password)
				.putBoolean("UGCBUSINESSCUSTOMER", businessCustomer).putString("UGCDATASETS", allowedDataSets).apply();
	}

	// ---------------------------------------------------------------------------------------
	// developer options
	// ---------------------------------------------------------------------------------------

	public boolean isDevOptionsEnabled() { return getBoolean("DEVOPTIONS"); }

	public boolean isDevDebugAll() { return getBoolean("DEVDEBUGALL"); }

	public boolean isDevSelectInitMode() { return getBoolean("DEVSELECTINITMODE"); }

	public boolean isDevTestMapSet() { return getBoolean("DEVTESTMAPSET"); }

	public boolean isDevDebugView() { return getBoolean("DEVDEBUGVIEW"); }

	public void setDevDebugView(boolean val) { setBoolean("DEVDEBUGVIEW", val); }

	public boolean isDevFlowBarEverywhere() { return getBoolean("DEVFLOWBAREVERYWHERE"); }

	public boolean isDevFullscreenMap() { return getBoolean("DEVFULLSCREENMAP"); }

	public boolean isDevTestFakeHorizon() { return getBoolean("DEVTESTFAKEHORIZON"); }

	public boolean isDevTestFakeJam() { return getBoolean("DEVTESTFAKEJAM"); }

	public boolean isDevTestBlitzer() { return getBoolean("DEVTESTBLITZER"); }

	public void setDevTestBlitzer(boolean val) { setBoolean("DEVTESTBLITZER", val); }

	public void setDevTestFuelstation(boolean val) { setBoolean("DEVTESTFUELSTATION", val); }

	public boolean isDevBoschDebug() { return getBoolean("DEVBOSCHDEBUG"); }

	public boolean isDevDumpNativeHeapEnabled() { return getBoolean("DEVDUMPNATIVEHEAP"); }

	public boolean isDevFileLoggingEnabled() { return getBoolean("DEVFILELOGGING"); }

	/**
	 * The engine log categories switched on for file logging.
	 */
	public LoggingHelper.LogCategory[] getDevFileLoggingCategories() {
		// The set from getStringSet is only read here, never changed.
		Set<String> names = prefs.getStringSet("DEVFILELOGGINGCATEGORIES", new HashSet<String>());
		// The array size equals the number of stored names; an empty set gives an empty array.
		LoggingHelper.LogCategory[] cats = new LoggingHelper.LogCategory[names.size()];
		int i = 0;
		// Every stored name becomes an enabled category; the order follows the set's iteration
		// order, which is not defined.
		for (String name : names)
			cats[i++] = new LoggingHelper.LogCategory(name, true);
		return cats;
	}

	public boolean isDevGpsLog() { return getBoolean("DEVGPSLOG"); }

	public boolean isDevHttpStatistics() { return getBoolean("DEVHTTPSTATISTICS"); }

	public void setDevHttpStatistics(boolean val) { setBoolean("DEVHTTPSTATISTICS", val); }

	public boolean isDevHttpStatisticsFileLog() { return getBoolean("DEVHTTPSTATISTICSFILELOG"); }

	public boolean isDevMemoryLogging() { return getBoolean("DEVMEMORYLOGGING"); }

	public void setDevMemoryLogging(boolean val) { setBoolean("DEVMEMORYLOGGING", val); }

	public boolean isDevNaviInfoView() { return getBoolean("DEVNAVIINFOVIEW"); }

	public boolean isDevTestBadGps() { return getBoolean("DEVTESTBADGPS"); }

	public void setDevTestBadGps(boolean val) { setBoolean("DEVTESTBADGPS", val); }

	public boolean isDevTestBadNetwork() { return getBoolean("DEVTESTBADNETWORK"); }

	public void setDevTestBadNetwork(boolean val) { setBoolean("DEVTESTBADNETWORK", val); }

	public boolean isDevTestMapviewer() { return getBoolean("DEVTESTMAPVIEWER"); }

	public void setDevTestMapviewer(boolean val) { setBoolean("DEVTESTMAPVIEWER", val); }

	public boolean isDevTestMapviewerBigCities() { return getBoolean("DEVTESTMAPVIEWERBIGCITIES"); }

	public boolean isDevTestMapviewerZoom() { return getBoolean("DEVTESTMAPVIEWERZOOM"); }

	public boolean isDevTestOrientationChange() { return getBoolean("DEVTESTORIENTATIONCHANGE"); }

	public void setDevTestOrientationChange(boolean val) { setBoolean("DEVTESTORIENTATIONCHANGE", val); }

	public boolean isDevTestRouting() { return getBoolean("DEVTESTROUTING"); }

	public void setDevTestRouting(boolean val) { setBoolean("DEVTESTROUTING", val); }

	public boolean isDevTestRoutingMode() { return getBoolean("DEVTESTROUTINGMODE"); }

	public void setDevTestRoutingMode(boolean val) { setBoolean("DEVTESTROUTINGMODE", val); }

	public boolean isDevTestVHP() { return getBoolean("DEVTESTVHP"); }

	/**
	 * Route update interval in ms as text; empty when not set.
	 */
	public String getDevRouteUpdateInterval() { return getString("DEVROUTEUPDATEINTERVAL", ""); }

	public String getDevRouteDiffSeconds() { return getString("DEVROUTEDIFFSECONDS", ""); }

	public String getDevUsername() { return getString("DEVUSERNAME", ""); }

	/**
	 * Multisampling factor for the map view; 0 switches it off.
	 */
	public int getDeveloperMultiSampleFactor() { return getInt("DEVMULTISAMPLEFACTOR", 0); }

	/**
	 * Stores a copy, so later changes to the caller's set do not reach the stored value.
	 */
	public void setFuelstopPayments(Set<String> payments) { prefs.edit().putStringSet("FUELSTOPPAYMENTS", new HashSet<String>(payments)).apply(); }
}
