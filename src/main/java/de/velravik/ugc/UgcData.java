/*
 * Links a UgcLogin to the app's licensing, product and map features, and resolves user files under
 * userFolder plus the UGC base folder. The constructor turns on the full license for business
 * customers and computes, once, which play-store-independent products the login's datasets allow;
 * activateNewProduct only switches to one of those. Banner, splash, routes and car icon are looked
 * up on disk, and loadUGCPois registers a server-backed POI source through an XML description.
 * clearUgcData undoes the license change, deletes the UGC folder and refunds an active
 * play-store-independent product.
 */
package de.velravik.ugc;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.PoiSource;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.PlayStoreManager;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.LicenseManager;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.FileUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UgcData {

	/**
	 * Every path below is userFolder + "/" + FOLDER_NAME_UGC_BASE + "/" + one of these, which is
	 * also where injectXmlSource points the POI data set.
	 */
	private final String FILE_NAME_BANNER = "banner.png";
	private final String FILE_NAME_SPLASH = "splash.png";
	private final String FOLDER_NAME_UGC_BASE = "MaRUserPoi";
	private final String FOLDER_NAME_BANNER = "banner";
	private final String FOLDER_NAME_ROUTES = "routes";
	private final String FOLDER_NAME_CARICON = "car_icon";
	private String userFolder = "";
	
	/**
	 * Must not be null: the constructor and every public method dereference it.
	 */
	UgcLogin loginData = null;
	List<NaviProduct> allowedMapProducts;
	
	public UgcData(UgcLogin loginData, String userFolder) {
		this.loginData = loginData;
		this.userFolder = userFolder;
		
		// clearUgcData resets this flag, so the two calls come in pairs for one login.
		if (loginData.isBusinessCustomer())
			LicenseManager.Instance().setFullLicense(true);

		// Computed only here, so later changes to the login's datasets or to the product list are
		// not seen by this instance.
		calculateAllowedMapProducts();
	}

	/**
	 * A product is kept only if it is play-store-independent and its map content equals one of the
	 * login's dataset names; with datasets "de,at", an independent product whose map content is
	 * "at" is kept and a Play Store product never is.
	 */
	private void calculateAllowedMapProducts() {
		allowedMapProducts = new ArrayList<NaviProduct>();

		List<NaviProduct> products = ProductManager.Instance().getAllProducts();

		if (products != null) {
			if (products != null) {
				for (NaviProduct p : products) {
					if (p.isPlaystoreIndependent()) {
						List<String> datasetNames = loginData.getAllowedDataSetNames();

						if (datasetNames.contains(p.getMapContent()))
							allowedMapProducts.add(p);
					}
				}
			}
		}
	}

	public List<NaviProduct> getAllowedMapProducts() { return allowedMapProducts; }

	/**
	 * Returns false and changes nothing for a product not in allowedMapProducts (matched by
	 * NaviProduct equality); otherwise it returns true after the purchase and activation.
	 */
	public boolean activateNewProduct(NaviProduct newProduct) {
		boolean retVal = false;
		
		// only products granted to this login may be activated
		if (allowedMapProducts.contains(newProduct)) {
			retVal = true;
			// A currently active play-store-independent product is refunded before the new
			// purchase, while an active Play Store product is left untouched.
			if (ProductManager.Instance().getActiveProduct().isPlaystoreIndependent())
				ProductManager.Instance().refund(ProductManager.Instance().getActiveProduct());
			ProductManager.Instance().purchase(newProduct, "");
			
			PlayStoreManager.Instance().activateNewProduct();
		}

		return retVal;
	}

	/**
	 * Returns an empty string, never null, when the file is missing, so callers test for
	 * emptiness.
	 */
	public String getBannerPath() {
		File banner = new File(userFolder + "/" + FOLDER_NAME_UGC_BASE + "/" + FOLDER_NAME_BANNER + "/" + FILE_NAME_BANNER);
		String bannerPath = "";
		if (banner.exists())
			bannerPath = banner.getPath();
		
		return bannerPath;
	}

	/**
	 * The splash image is read from the banner folder as well.
	 */
	public String getSplashPath() {
		File banner = new File(userFolder + "/" + FOLDER_NAME_UGC_BASE + "/" + FOLDER_NAME_BANNER + "/" + FILE_NAME_SPLASH);
		String bannerPath = "";
		if (banner.exists())
			bannerPath = banner.getPath();
		
		return bannerPath;
	}
	
	/**
	 * Unlike the image getters, this returns the absolute path, or an empty string when the folder
	 * does not exist.
	 */
	public String getRoutesPath() {
		File routesFolder = new File(userFolder + "/" + FOLDER_NAME_UGC_BASE + "/" + FOLDER_NAME_ROUTES);
		if (routesFolder.exists())
			return routesFolder.getAbsolutePath();

		return "";
	}

	public boolean loadCarIcon() {
		File carIconFolder = new File (userFolder + "/" + FOLDER_NAME_UGC_BASE + "/" + FOLDER_NAME_CARICON);
		// The existence check short-circuits, so Mapviewer is only called for an existing folder;
		// the trailing "/" is appended to the folder path it is given.
		if (carIconFolder.exists() && Mapviewer.setVehicleIconPath(carIconFolder.getAbsolutePath() + "/") == ApiError.OK)
			return true;
		
		return false;
	}

	/**
	 * Steps run in this order: license reset, deletion of the UGC folder under
	 * ApiHelper.getUserDataPath(), then, only if an independent product is active, refund, store
	 * reactivation and reset of map download, resource and data update settings.
	 */
	public void clearUgcData() {	
		if (loginData.isBusinessCustomer())
			LicenseManager.Instance().setFullLicense(false);
		String ugcDirectory = ApiHelper.getUserDataPath() + "/" + FOLDER_NAME_UGC_BASE;
		if (FileUtil.dirExists(ugcDirectory))
			FileUtil.DeleteRecursive(new File(ugcDirectory));
		
		if (ProductManager.Instance().getActiveProduct() != null && ProductManager.Instance().getActiveProduct().isPlaystoreIndependent()) {
			ProductManager.Instance().refund(ProductManager.Instance().getActiveProduct());
			PlayStoreManager.Instance().activateNewProduct();
			
			AppSettingsManager.Instance().resetMapDownload();
			AppSettingsManager.Instance().resetResourceUpdate();
			AppSettingsManager.Instance().resetDataUpdate();
		}
	}

	public boolean loadUGCPois() {
		boolean retVal = false;
		int poiUpdateIntervalSeconds = 300;

		// All three must be non-empty, so a login from the no-argument UgcLogin constructor, whose
		// server is empty, always returns false here.
		if (!loginData.getUserName().isEmpty() && !loginData.getPassword().isEmpty() && !loginData.getServer().isEmpty()) {
			String command = "/ugcProxy.htm";
			// Gives server + "/ugcProxy.htm?userName=<encoded>&pwd=<encoded>&appId=" + APP_ID;
			// only the credentials are encoded.
			String query = "?userName=" + encodeQueryValue(loginData.getUserName())
					+ "&pwd=" + encodeQueryValue(loginData.getPassword())
					+ "&appId=" + UgcConstants.APP_ID;

			retVal = injectXmlSource (FOLDER_NAME_UGC_BASE, loginData.getServer() + command + query,
										"MaR UGC", "User defined MaR Pois", poiUpdateIntervalSeconds);
		}
		return retVal;
	}

	/**
	 * Form encoding, so a space becomes "+" and "@" becomes "%40"; UTF-8 is always supported, so
	 * the checked exception is rethrown unchecked.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds a document with one FILE element whose attributes carry the data set folder, server
	 * URL, check interval in seconds (300 means every five minutes) and display texts; returns
	 * true only when PoiSource answers ApiError.OK.
	 */
	private boolean injectXmlSource(String projectName, String server, String sourceName, String sourceDescription, int updateIntervalSeconds) {
		StringBuffer poiSourceString = new StringBuffer();

		poiSourceString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" );
		poiSourceString.append("<Pois>\n" );
		poiSourceString.append("\t<FILE type=\"dataServerDataSet\" path=\"" + userFolder + "/" + projectName + "\"\n" );
		poiSourceString.append("\t\tdataserver=\"" + server + "\"\n" );
		poiSourceString.append("\t\tprojectName=\"" + projectName + "\"\n" );
		poiSourceString.append("\t\tcheckInterval=\"" + updateIntervalSeconds + "\"\n" );
		poiSourceString.append("\t\tsourceName=\"" + sourceName + "\"\n" );
		poiSourceString.append("\t\tsourceDescription=\"" + sourceDescription + "\">\n" );
		poiSourceString.append("\t</FILE>\n" );
		poiSourceString.append("</Pois>" );

		return (PoiSource.injectSourceByXml(poiSourceString.toString()) == ApiError.OK);
	}

}
