/*
 * Describes one in-app product for the store screens and holds its state. Catalogue data (texts,
 * price, map data set, features, flags) lives in fields set by whoever builds the product.
 * Purchase state, token, validity end, trial and message flags are read and written through
 * AppSettingsManager under keys built from the product id, so two objects with the same id read
 * and write the same entries. The test period start is kept in its own preference file
 * "testperiod", which setTestPeriod opens; that call must come before getTestPeriodStart is used.
 */
package de.velravik.iabilling;

import android.content.Context;
import android.content.SharedPreferences;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.settings.AppSettingsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * In-app product: id, texts, price, map data, features, purchase state and test period. Purchase
 * state, token, validity and trial flags are kept in the app settings under the product id.
 */
public class NaviProduct {

	/**
	 * Values for lastAction; this class only stores and returns them.
	 */
	public static final int LAST_ACTION_NONE = 0;
	public static final int LAST_ACTION_PURCHASE = 1;
	public static final int LAST_ACTION_REFUND = 2;

	/**
	 * One day in milliseconds, used to turn the elapsed test period into whole days.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private String productId;
	private String title;
	private String description;
	private String extendedTitle;
	private String extendedDescription;
	/**
	 * Starts empty, and setAddtionalInfo turns null into the empty string, so getAdditionalInfo
	 * never returns null.
	 */
	private String additionalInfo = "";
	/**
	 * Null until setScreenshots is called; the getter returns the stored list itself.
	 */
	private List<String> screenshots;
	private String playStoreLink;
	private String price;
	private String priceUnit;
	private String mapContent;
	private String dataSetName;
	private String dataAssetFile;
	private String resourceAssetFile;
	/**
	 * Filled only through addDataSetCountryFilter; the getter hands out the live list, so changes
	 * made by callers show up here.
	 */
	private List<String> dataSetCountryFilter = new ArrayList<String>();
	private int downloadSizeInMB;
	private int storageSizeInMB;
	/**
	 * setFeatures stores the caller's list itself, so later changes to that list reach
	 * setFeaturesEnabled.
	 */
	private List<Feature> features = new ArrayList<Feature>();
	private boolean navigation;
	private int priority;
	private boolean hidden;
	private boolean disabled;
	private boolean defaultProduct;
	private boolean playstoreIndependent;
	private boolean mustUpdateLicenseServer;
	/**
	 * Held only in this object, unlike isTrialStarted, which goes to the settings.
	 */
	private boolean insideTrial;
	private int lastAction = LAST_ACTION_NONE;

	/** Length of the test period in days, 0 = none. */
	private int testPeriodDays;
	/**
	 * Null until setTestPeriod; getTestPeriodStart reads it without a check, while the other
	 * test-period methods first return early through hasTestPeriod.
	 */
	private SharedPreferences testPeriodPrefs;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Same product id.
	 */
	public boolean equals(NaviProduct other) {
		// Compares ids only and is false when either id is null, so two products without an id are
		// never equal. It takes a NaviProduct, so it is an overload; calls through an Object
		// parameter reach Object.equals instead.
		return other != null && productId != null && productId.equals(other.productId);
	}

	/**
	 * The app's own title if set, else the store's.
	 */
	public String getTitle() {
		// Only null falls back to the store title; an empty extendedTitle still wins.
		return extendedTitle != null ? extendedTitle : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The app's own description if set, else the store's.
	 */
	public String getDescription() {
		return extendedDescription != null ? extendedDescription : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExtendedTitle(String extendedTitle) {
		this.extendedTitle = extendedTitle;
	}

	public void setExtendedDescription(String extendedDescription) {
		this.extendedDescription = extendedDescription;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAddtionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo != null ? additionalInfo : "";
	}

	public List<String> getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(ArrayList<String> screenshots) {
		this.screenshots = screenshots;
	}

	public void setPlayStoreLink(String playStoreLink) {
		this.playStoreLink = playStoreLink;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceUnit() {
		return priceUnit;
	}

	public void setPriceUnit(String priceUnit) {
		this.priceUnit = priceUnit;
	}

	public String getMapContent() {
		return mapContent;
	}

	public void setMapContent(String mapContent) {
		this.mapContent = mapContent;
	}

	public String getDataSetName() {
		return dataSetName;
	}

	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}

	public String getDataAssetFile() {
		return dataAssetFile;
	}

	public void setDataAssetFile(String dataAssetFile) {
		this.dataAssetFile = dataAssetFile;
	}

	public String getResourceAssetFile() {
		return resourceAssetFile;
	}

	public void setResourceAssetFile(String resourceAssetFile) {
		this.resourceAssetFile = resourceAssetFile;
	}

	public List<String> getDataSetCountryFilter() {
		return dataSetCountryFilter;
	}

	public void addDataSetCountryFilter(String country) {
		dataSetCountryFilter.add(country);
	}

	public int getDownloadSizeInMB() {
		return downloadSizeInMB;
	}

	public void setDownloadSizeInMB(int downloadSizeInMB) {
		this.downloadSizeInMB = downloadSizeInMB;
	}

	public int getStorageSizeInMB() {
		return storageSizeInMB;
	}

	public void setStorageSizeInMB(int storageSizeInMB) {
		this.storageSizeInMB = storageSizeInMB;
	}

	public void addFeature(Feature feature) {
		features.add(feature);
	}

	public void setFeatures(ArrayList<Feature> features) {
		this.features = features;
	}

	/**
	 * Switches the product's features on or off in the FeatureManager.
	 */
	public void setFeaturesEnabled(boolean enabled) {
		// Hands the product's current feature list to the shared FeatureManager, so all of the
		// product's features switch together.
		FeatureManager.Instance().setFeatures(features, enabled);
	}

	public boolean isNavigation() {
		return navigation;
	}

	public void setNavigation(boolean navigation) {
		this.navigation = navigation;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDefaultProduct() {
		return defaultProduct;
	}

	public void setDefaultProduct(boolean defaultProduct) {
		this.defaultProduct = defaultProduct;
	}

	public boolean isPlaystoreIndependent() {
		return playstoreIndependent;
	}

	public void setPlaystoreIndependent(boolean playstoreIndependent) {
		this.playstoreIndependent = playstoreIndependent;
	}

	/**
	 * The base product is neither a subscription nor consumable; the two subclasses each override
	 * one of these to return true.
	 */
	public boolean isSubscription() {
		return false;
	}

	public boolean isConsumable() {
		return false;
	}

	public int getLastAction() {
		return lastAction;
	}

	public void setLastAction(int lastAction) {
		this.lastAction = lastAction;
	}

	public boolean isPurchased() {
		return AppSettingsManager.Instance().isProductPurchased(productId);
	}

	/**
	 * Stores the purchase state and switches the product's features with it.
	 */
	public void setPurchased(boolean purchased) {
		// The setting is written first and the features are switched after it, so both agree once
		// the call returns.
		AppSettingsManager.Instance().setProductPurchased(productId, purchased);
		setFeaturesEnabled(purchased);
	}

	public String getPurchaseToken() {
		// The key is the prefix plus the id, e.g. "purchasetoken.abc" for the id "abc".
		return AppSettingsManager.Instance().getString("purchasetoken." + productId);
	}

	/**
	 * Stores the token; a new purchase of a product the licence server must know about is marked
	 * as not yet reported.
	 */
	public void setPurchaseToken(String token) {
		AppSettingsManager.Instance().setString("purchasetoken." + productId, token);
		// Clearing the token (null) never sets the flag, and this class never resets it; it is set
		// only for products marked mustUpdateLicenseServer.
		if (token != null && mustUpdateLicenseServer) {
			AppSettingsManager.Instance().setProductMissingServerContact(productId, true);
		}
	}

	public boolean isMustUpdateLicenseServer() {
		return mustUpdateLicenseServer;
	}

	public void setMustUpdateLicenseServer(boolean mustUpdateLicenseServer) {
		this.mustUpdateLicenseServer = mustUpdateLicenseServer;
	}

	/**
	 * True while a purchase has not been reported to the licence server.
	 */
	public boolean isMissingServerContact() {
		return AppSettingsManager.Instance().isProductMissingServerContact(productId);
	}

	/**
	 * End of validity, or null when the product is not limited in time.
	 */
	public Date getActiveUntil() {
		long until = getActiveUntilTimestamp();
		// A stored 0 and a missing entry both give null.
		return until > 0 ? new Date(until) : null;
	}

	public long getActiveUntilTimestamp() {
		String until = AppSettingsManager.Instance().getString("activeuntil." + productId);
		// Stored as a decimal string, with a missing entry meaning 0 (no limit); Long.parseLong
		// throws on a stored value that is not a number.
		return until != null ? Long.parseLong(until) : 0;
	}

	public void setActiveUntil(long timestamp) {
		// Written as text so that getActiveUntilTimestamp can parse it back.
		AppSettingsManager.Instance().setString("activeuntil." + productId, Long.toString(timestamp));
	}

	public void setActiveUntil(Date date) {
		setActiveUntil(date.getTime());
	}

	public boolean isStillActive() {
		// Compared with wall-clock time; an unlimited product (timestamp 0) is never counted as
		// still active.
		return getActiveUntilTimestamp() > System.currentTimeMillis();
	}

	public boolean isInsideTrial() {
		return insideTrial;
	}

	public void setInsideTrial(boolean insideTrial) {
		this.insideTrial = insideTrial;
	}

	public boolean isTrialStarted() {
		return AppSettingsManager.Instance().isProductTrialStarted(productId);
	}

	public void setTrialStarted(boolean started) {
		AppSettingsManager.Instance().setProductTrialStarted(productId, started);
	}

	public boolean isTrialEndMessageShown() {
		return AppSettingsManager.Instance().getBoolean("trialendmessage." + productId, false);
	}

	public void setTrialEndMessageShown(boolean shown) {
		AppSettingsManager.Instance().setBoolean("trialendmessage." + productId, shown);
	}

	/**
	 * Gives the product a test period of the given days, counted from its first start (see
	 * startTestPeriodHandling).
	 */
	public void setTestPeriod(int days, Context context) {
		testPeriodDays = days;
		// Every product keeps its start in this one file under its own id, so products never share
		// a start.
		testPeriodPrefs = context.getSharedPreferences("testperiod", Context.MODE_PRIVATE);
	}

	public boolean hasTestPeriod() {
		return testPeriodDays > 0;
	}

	/**
	 * Starts the test period: the first call stores the start time, later calls keep it.
	 */
	public void startTestPeriodHandling() {
		// The start is written only when a period is set and no start is stored yet. apply writes
		// to disk in the background, but getLong sees the new value at once.
		if (hasTestPeriod() && getTestPeriodStart() == 0) {
			testPeriodPrefs.edit().putLong(productId, System.currentTimeMillis()).apply();
		}
	}

	public long getTestPeriodStart() {
		// 0 means the period has not started.
		return testPeriodPrefs.getLong(productId, 0);
	}

	/**
	 * Days left of the test period (0 on its last day), negative once it is over, while its start
	 * lies ahead or when the product has none; the full length while it has not started.
	 */
	public int getTestPeriodRemainingDays() {
		if (!hasTestPeriod()) {
			return -1;
		}
		long start = getTestPeriodStart();
		if (start == 0) {
			return testPeriodDays;
		}
		long sinceStart = System.currentTimeMillis() - start;
		// Example with 7 days: a start 7.5 days ago gives 7 whole days and 0 left, the last day; 8
		// days ago gives -1. A start in the future, for example after the clock was moved back,
		// also gives -1.
		return sinceStart < 0 ? -1 : testPeriodDays - (int) (sinceStart / DAY_MS);
	}

	public boolean isTestPeriodExpired() {
		// A stored start is required, so a period that has not started is never expired, although
		// its remaining days are the full length. A start in the future counts as expired, because
		// its remaining days are -1.
		return hasTestPeriod() && getTestPeriodStart() != 0 && getTestPeriodRemainingDays() < 0;
	}

	@Override
	public String toString() {
		return "NaviProduct " + productId;
	}
}
