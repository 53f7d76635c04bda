/*
 * Enforces a navigation quota: it counts free and purchased navigations, stores them through the
 * settings manager, and asks a license server over HTTP whether more are allowed. Every request
 * (log, query, purchase report, trial start, subscription info) goes through the inherited
 * downloadTask with a DownloadData tag. downloadFinished or downloadError then switches on that
 * tag to parse the XML reply and update counters, products and listener callbacks. Failed logs are
 * counted and resent after the next successful query, and failed subscription info requests are
 * retried after 60 seconds. The constructor must run first, because it loads the stored counters
 * and resubmits purchases the server has not yet confirmed.
 */
package de.velravik.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;

import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.iabilling.NaviProduct;
import de.velravik.iabilling.ProductManager;
import de.velravik.license.xml.MaRLicenseXMLHandler;
import de.velravik.license.xml.MaRLicensingIAPInfo;
import de.velravik.license.xml.MaRLicensingIAPPurchase;
import de.velravik.license.xml.MaRLicensingLog;
import de.velravik.license.xml.MaRLicensingQuery;
import de.velravik.maptrip.CallingAppActivity;
import de.velravik.maptrip.callingapp.CallingApp;
import de.velravik.maptrip.callingapp.CallingAppManager;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.settings.SystemManager;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class LicenseManagerMaR extends LicenseManager {

	/**
	 * Sent as the product by the log and query requests through setProduct; the purchase, trial
	 * and info requests below always send this class's constant directly instead.
	 */
	public final static String PRODUCT_MAPANDROUTE = "de.mapandroute.android.v-navi";
	/**
	 * Keys under which the counters are persisted, so the quota survives restarts.
	 */
	public final static String LICENSE_MAR_MISSING_LOG_COUNT 				= "license_mar_missing_log_count";
	public final static String LICENSE_MAR_FREE_NAVIGATION_COUNT 			= "license_mar_free_navigation_count";
	public final static String LICENSE_MAR_PURCHASED_NAVIGATION_COUNT 		= "license_mar_purchased_navigation_count";
	private final static String LICENSE_MAR_SERVER_FIRST_CONTACT 			= "license_mar_server_first_contact";
	private final static int HTTP_NORMAL_TIMEOUT = 15000;

	private AppSettingsManager settingsManager = null;
	/**
	 * Number of log requests that failed; each one is resent after the next successful query.
	 */
	private int missingLogCount = -1;
	/**
	 * Free navigations left; a successful query reply overwrites this with the server count.
	 */
	private int freeNavigationCount = -1;
	private int purchasedNavigationCount = 0;
	/**
	 * Stays -1 until a query reply supplies remainingDaysOffboard.
	 */
	private int offboardStartDays = -1;
	/**
	 * Set when a positive answer was already given before the server replied, so the later reply
	 * only calls the listener again if it carries a message or the quota was exhausted before.
	 */
	private boolean queryWithoutMessage = false;
	private String SERVER_HOST = "";

	private List<String> signatureList;

	public LicenseManagerMaR(Context c) {
		super(c);

		vnr = "";
		pnr = "";

		SERVER_HOST = c.getString(R.string.server_license);

		signatureList = SignatureMaR.getList();

		queryWithoutMessage = false;
		setProduct(PRODUCT_MAPANDROUTE);

		settingsManager = AppSettingsManager.Instance();
		if(settingsManager==null)
			settingsManager = AppSettingsManager.initAppSettingsManager(c.getApplicationContext());
		purchasedNavigationCount = settingsManager.getInt(LICENSE_MAR_PURCHASED_NAVIGATION_COUNT,0);
		// A stored -1 is taken as no value, which gives 3 free navigations on a first start.
		freeNavigationCount = settingsManager.getInt(LICENSE_MAR_FREE_NAVIGATION_COUNT);
		if(freeNavigationCount==-1)
			freeNavigationCount=3;
		missingLogCount = settingsManager.getInt(LICENSE_MAR_MISSING_LOG_COUNT);
		if(missingLogCount==-1)
			missingLogCount=0;

		// Applies to every request this class starts.
		downloadTask.setDownloadTimeout(HTTP_NORMAL_TIMEOUT);

		// Check for missing purchases
		if(ProductManager.Instance()==null)
			ProductManager.createProductManager(context.getApplicationContext());
		List<NaviProduct> l = ProductManager.Instance().getAllProducts();
		for(NaviProduct prod:l){
			String id = prod.getProductId();
			// Purchases that were bought but never confirmed by the server are reported again on
			// every construction until the IAP_PURCHASE reply clears the flag.
			if(prod.isMissingServerContact() && prod.isMustUpdateLicenseServer() && prod.isPurchased()){
				String token = prod.getPurchaseToken();
				Log.i("MaRLicense", "missing purchase license: " + id + " token: " + token );
				updateInAppPurchase(prod);
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		
		// The product identifier is set again after the base reset.
		setProduct(PRODUCT_MAPANDROUTE);
		settingsManager.resetCallingApp();
	}

	public int getOffboardStartDays() {
		return offboardStartDays;
	}

	@Override
	public void navigationStarted() {

		Log.i("LicenseManagerMaR", "navigationStarted freeNavigationCount:"+freeNavigationCount+" purchasedNavigationCount: "+purchasedNavigationCount);

		// A purchased navigation is used only when the free ones are already at zero, and this
		// check comes before the free decrement so one call never uses both. Example: free 1,
		// purchased 2 gives free 0, purchased 2; the next call gives purchased 1.
		if(freeNavigationCount==0 && purchasedNavigationCount>0) {
			purchasedNavigationCount--;
			settingsManager.setInt(LICENSE_MAR_PURCHASED_NAVIGATION_COUNT, purchasedNavigationCount);
			updatePurchasedNavigationProductInfo();
		}

		if(freeNavigationCount>0) {
			freeNavigationCount--;
			settingsManager.setInt(LICENSE_MAR_FREE_NAVIGATION_COUNT,freeNavigationCount);
		}
	}

	@Override
	public void setProperties(Bundle propertyBag) {
		if(propertyBag!=null) {
			// Bundle.getInt returns 0 for a missing key, so vnr and pnr become "0" when absent.
			int vnrCode = propertyBag.getInt("vnr");
			vnr = Integer.toString(vnrCode);
			pnr = Integer.toString(propertyBag.getInt("pnr"));
			String callingAppName = propertyBag.getString("callingApp");
			if(callingAppName!=null)
				callingApp = callingAppName;
			
			boolean callingAppIntended = propertyBag.getBoolean("callingAppIntended");
			// An intended calling app start drops the free navigations, leaving only purchased
			// ones or a later server reply to allow guidance.
			if(callingAppIntended)
				freeNavigationCount=0;
		}
	}

	@Override
	public void doLogGuidance() {
		Log.i("MaRLicense", "doLogGuidance");
		StringBuffer buf = new StringBuffer();

		buf.append("http://" + SERVER_HOST + "/IWLicensing/log.xml?cmd=log");
		buf.append("&product=" + product);
		buf.append("&id=" + deviceId);
		buf.append("&fulllicense=" + (isFullLicense?"true":"false"));
		buf.append("&map=" + (mapPurchased?"true":"false"));

		String _dataSource = dataSource;
		// Offboard mode is reported as the data source "OFFBOARD" whatever dataSource holds.
		if(!isOnboard)
			_dataSource="OFFBOARD";
		buf.append("&dataSource=" + _dataSource);
		buf.append("&appversion=" + version);
		buf.append("&standalone=" + (isStandAlone?"1":"0"));
		buf.append("&osversion=" + URLEncoder.encode(Build.VERSION.RELEASE));
		String deviceType="phone";
		if(SystemManager.Instance().isTablet())
			deviceType="tablet";
		buf.append("&devicetype=" + deviceType);
		buf.append("&device=" + URLEncoder.encode( Build.MODEL) );

		// The vnr, pnr and calling app fields are only sent when a calling app is set.
		if(callingApp.length()>0) {
			buf.append("&vnr="  + vnr);
			buf.append("&pnr="  + pnr);
			buf.append("&callingApp="  + callingApp);
		}

		Log.i("MaRLicense", "download " + buf.toString());
		downloadTask.startDownload(new DownloadData(LicenseContactEnumMaR.LOG),buf.toString());

		Log.i("LicenseManagerMaR", "LicenseManagerMaR::doLogGuidance start logging");
	}
		
	private void doCallingAppQuery() {
		Log.i("MaRLicense", "doCallingAppQuery");
		// A full license answers at once without contacting the server.
		if (isFullLicense()) {
			listener.queryResponse(true,false);
		} else {
			// With navigations left the listener is answered positively at once; the query is
			// still sent so the server can refresh the count.
			if((freeNavigationCount > 0 || purchasedNavigationCount>0)) {
				listener.queryResponse(true,false);
				queryWithoutMessage=true;
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append("http://" + SERVER_HOST + "/IWLicensing/licenseData.xml?cmd=query");
			buf.append("&product=" + product);
			buf.append("&id=" + deviceId);
			buf.append("&lng=" + lng);
			buf.append("&vnr=" + vnr);
			buf.append("&pnr=" + pnr);
			if(callingApp.length()>0)
				buf.append("&callingApp=" + callingApp);
			buf.append("&standalone=" + (isStandAlone?"1":"0"));
			Log.i("MaRLicense", "download " + buf.toString());
			downloadTask.startDownload(new DownloadData(LicenseContactEnumMaR.QUERY),buf.toString());
		}
	}
	@Override
	public void doQuery() {
		Log.i("MaRLicense", "doQuery");
		if (isFullLicense()) {
			listener.queryResponse(true,false);
		} else if(!isStandAlone()) {
			doCallingAppQuery();
		} else {
			
			// In standalone mode the early positive answer also requires onboard map mode.
			if((freeNavigationCount > 0 || purchasedNavigationCount>0) && settingsManager.isMapModeOnboard()) {
				listener.queryResponse(true,false);
				queryWithoutMessage=true;
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append("http://" + SERVER_HOST + "/IWLicensing/licenseData.xml?cmd=query");
			buf.append("&product=" + product);
			buf.append("&id=" + deviceId);
			buf.append("&lng=" + lng);
			if(callingApp.length()>0)
				buf.append("&callingApp=" + callingApp);
			buf.append("&standalone=" + (isStandAlone?"1":"0"));
			downloadTask.startDownload(new DownloadData(LicenseContactEnumMaR.QUERY),buf.toString());
		}
	}

	@Override
	public void downloadFinished(String httpResponse, Object data) {

		if(data==null)
			return;

		MaRLicensingLog log = null;
		MaRLicensingQuery query = null;
		List<MaRLicensingIAPInfo> iapProducts = null;
		MaRLicensingIAPPurchase iapPurchase = null;

		DownloadData dlData = (DownloadData)data;
		LicenseContactEnumMaR lsMode = dlData.getMode();
		Log.i("MaRLicense", "downloadFinished lsmode " + lsMode);

		try {

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// do not resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}

			MaRLicenseXMLHandler handler = new MaRLicenseXMLHandler(lsMode);
			xr.setContentHandler(handler);
			StringReader sReader = new StringReader(httpResponse);
			// Any parse failure is caught below and leaves the results null, which the mode
			// branches treat as a failed reply.
			xr.parse( new InputSource( sReader ) );

			log = handler.getLicensingLog();
			query = handler.getLicensingQuery();
			iapProducts = handler.getIAPProducts();
			iapPurchase = handler.getIAPPurchase();

		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean successful = false;

		if(lsMode==LicenseContactEnumMaR.LOG) {

			if(log!=null) {
				// Only a reply whose cmd is "log" counts as success; a missing log element is
				// counted for resending.
				if(log.cmd.equals("log"))
					successful=true;
			}
			else {
				missingLogCount++;
				settingsManager.setInt(LICENSE_MAR_MISSING_LOG_COUNT, missingLogCount);
			}

			if(listener!=null) {
				listener.loggingResponse(successful,false);
			}

			Log.i("LicenseManagerMaR", "LicenseManagerMaR::downloadFinished logging successful");

		} else if(lsMode==LicenseContactEnumMaR.QUERY) {

			boolean startCallback = false;

			if(query!=null) {
				successful=true;
				if(query.registeredTimestamp>0)
					settingsManager.setDateFirstStarted(query.registeredTimestamp);
				
				// Remember that the server was reached
				setFirstServerContact();
				
				// When the free quota was already used up, the listener must hear the new result
				// even if it was answered early.
				if(freeNavigationCount<=0)
					startCallback=true;
				
				// Example: a server count of 2 becomes 3 here, while 0 stays 0.
				freeNavigationCount = query.count;
				// allow one navigation more than the server reports
				if(query.count>0)
					++freeNavigationCount;

				offboardStartDays = query.remainingDaysOffboard;

				if(!isStandAlone()) {
					// Only persisted for calling apps; in standalone mode the stored value changes
					// through navigationStarted.
					settingsManager.setInt(LICENSE_MAR_FREE_NAVIGATION_COUNT,freeNavigationCount);
				}				

				if(callingApp.length()>0 || query.count>0)
					// Do not show server messages with a calling app or with remaining navigations
					queryMessage = "";
				else
					queryMessage = query.message;

				Log.i("LicenseManagerMaR", "log missing guidance: " + missingLogCount);
				// Each pass starts a separate log download; any that fail raise the counter again
				// in downloadError.
				while(missingLogCount>0)
				{
					doLogGuidance();
					--missingLogCount;
				}
				settingsManager.setInt(LICENSE_MAR_MISSING_LOG_COUNT, missingLogCount);

			} else {
				queryMessage="";
			}

			// An early answer suppresses this callback unless there is a message to show or the
			// quota was exhausted before the reply.
			if(listener!=null && (!queryWithoutMessage || queryMessage.length()>0 || startCallback)) {
				listener.queryResponse(successful,false);
			}

			queryWithoutMessage=false;


		} else if(lsMode==LicenseContactEnumMaR.IAP_PURCHASE) {

			NaviProduct product = (NaviProduct)dlData.getData();
			// Reply codes 0 and 1 are both accepted; the product is marked as confirmed and the
			// subscription state is then fetched.
			if(product!=null && iapPurchase!=null && (iapPurchase.code==0 || iapPurchase.code==1)){
				settingsManager.setProductMissingServerContact(product.getProductId(), false);
				startIapInfo();
			}
			return;
		} else if(lsMode==LicenseContactEnumMaR.IAP_TEST) {

			NaviProduct product = (NaviProduct)dlData.getData();

			if(product!=null && iapPurchase!=null && (iapPurchase.code==0 || iapPurchase.code==1)){
				if(iapListener!=null)
					iapListener.iapResponse(null);
				// Marked only after the server accepts, so a failed trial start is retried on the
				// next map start.
				settingsManager.setProductTrialStarted(product.getProductId(), true); 
			}
			return;
		} else if (lsMode==LicenseContactEnumMaR.IAP_INFO) {
			if (iapProducts!=null) { 
				// An empty list resets the trial flag of every subscription.
				if (iapProducts.size()==0) {
					List<NaviProduct> products = ProductManager.Instance().getAllProducts();
					for(NaviProduct prod:products) {
						if(prod.isSubscription())
							prod.setTrialStarted(false);
					}
					return;
				}
				for (MaRLicensingIAPInfo iapProduct:iapProducts) {
					List<NaviProduct> products = ProductManager.Instance().getAllProducts();
					for(NaviProduct prod:products) {
						if (prod.getProductId().equals(iapProduct.id)) {
							prod.setActiveUntil(iapProduct.activeUntil);
							prod.setInsideTrial(iapProduct.insideTrial);
							
							// Seconds until activeUntil, negative once passed. Example: ended 3
							// days ago gives -259200, below the -172800 limit, so a product
							// outside its trial becomes non-purchased.
							long remainingTime = (prod.getActiveUntil().getTime() - System.currentTimeMillis())/1000;
							// more than 48h past the end time? then we set the product non purchased
							if (!prod.isInsideTrial() && remainingTime < -48 * 3600) {
								prod.setPurchased(false);
							}
							
							// check active until to show the trial end message
							if (prod.isInsideTrial() && !prod.isTrialEndMessageShown() && iapListener != null) {
								// The message counts as shown only when iapResponse returns true,
								// so it is offered again on later replies otherwise.
								if (remainingTime < 0)
								{
									if (iapListener.iapResponse(context.getString(R.string.iap_traffic_test_end)))
										prod.setTrialEndMessageShown(true);
									break;
								}
								else if (remainingTime < 5 * 24 * 3600) {
									if (iapListener.iapResponse(context.getString(R.string.iap_traffic_test_before_end)))
										prod.setTrialEndMessageShown(true);
								}
							}
							break;
						} 
					}
				}
			}
			return;
		}

		// Only the LOG and QUERY branches reach this line; the others return.
		Log.i("MaRLicense", "downloadFinished successful " + successful + " listener " + listener);

	}

	@Override
	public void downloadError(int errorCode, Object data) {
		if(data==null)
			return;

		DownloadData dlData = (DownloadData)data;
		LicenseContactEnumMaR lsMode = dlData.getMode();

		if(lsMode==LicenseContactEnumMaR.LOG) {
			missingLogCount++;
			settingsManager.setInt(LICENSE_MAR_MISSING_LOG_COUNT, missingLogCount);
			if(listener!=null)
				listener.loggingResponse(false,true);

			Log.i("LicenseManagerMaR", "LicenseManagerMaR::downloadError logging failed");
		} else if (lsMode==LicenseContactEnumMaR.QUERY) {

			// The no-connection message is only set when no free or purchased navigations remain.
			if(freeNavigationCount<1 && purchasedNavigationCount < 1)
				queryMessage = context.getString(R.string.license_error_no_server_connection);

			if(listener!=null && (!queryWithoutMessage || queryMessage.length()>0))
				listener.queryResponse(false,true);
		} else if(lsMode==LicenseContactEnumMaR.IAP_INFO) {
			
			// try again in 60s
			TimeoutHandler timeout = new TimeoutHandler(new TimeoutHandlerListener() {
				
				@Override
				public void timeout() {
					startIapInfo();
					
				}
			});
			// Each failed retry schedules another, so this repeats every 60 seconds until a reply
			// arrives.
			timeout.start(60000);
		}
	}

	@Override
	public boolean isGuidanceAllowed() {
		return (isFullLicense() || (freeNavigationCount > 0 || purchasedNavigationCount>0));
	}

	public boolean isNewDestinationAllowed() {
		// Free navigations allow a new destination only in standalone mode; purchased ones always
		// do.
		return (isFullLicense() || (freeNavigationCount > 0 && isStandAlone()) || purchasedNavigationCount>0);
	}

	@Override
	public String getQueryMessage() {
		
		// The message is read once: it is cleared here, so a second call returns empty or the
		// quota text.
		String temp = new String(queryMessage);
		queryMessage = "";
			
		if(temp.length()==0 && freeNavigationCount==0 && purchasedNavigationCount==0 && !isFullLicense())
			temp = context.getString(R.string.license_error_navigations_quota_exhausted);
		
		return temp;
	}

	@Override
	public boolean killApp() {
		// Reads the isFullLicense field directly, while the other checks call isFullLicense().
		return (!isFullLicense && freeNavigationCount==0 && purchasedNavigationCount==0);
	}

	@Override
	public boolean isLicenseExpired() {
		// Ignores the full license, so callers check that separately.
		return (freeNavigationCount<=0 && purchasedNavigationCount <=0);
	}


	@Override
	public void handleLicenseExpiration(Activity activity) {

		Intent intent = new Intent(activity, CallingAppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

	@Override
	public boolean checkLicenseOnStart() {
		return true;
	}
	
	@Override
	public int getTestPeriodRemainingDays(Time altTime) {
		
		// Counts down from 30 and goes negative afterwards; example: 32 days since first start
		// gives -2.
		int daysLeft = 30 - settingsManager.getDaysSinceFirstStarted();
		
		return daysLeft;
	}

	@Override
	public boolean checkStartMapActivity(boolean purchasedMap, boolean networkProblem) {
		
		
		// Traffic features are switched on through day 30 of the test period.
		if (getTestPeriodRemainingDays(new Time())>=0) {
			FeatureManager.Instance().setFeature(Feature.TRAFFIC_FLOW, true);
			FeatureManager.Instance().setFeature(Feature.TRAFFIC_EVENTS, true);
		}

		if (isFullLicense()) {	
			return true;
		}
		// standalone: purchased map, or server contact / running test period with navigations left
		else if (isStandAlone() && (purchasedMap || (wasFirstServerContact() || getTestPeriodRemainingDays(new Time()) >= 0) && (freeNavigationCount>0 || purchasedNavigationCount >0 || !isLicenseExpired()))) {
			return true;
		}
		// calling app: the license is not expired and there is no connection problem
		else if (!isStandAlone() && (!isLicenseExpired() && !networkProblem)){
			return true;
		}
		
		return false;
	}
	
	private void setFirstServerContact() {
		// Persisted flag that survives restarts, so a single successful query is enough for
		// checkStartMapActivity.
		settingsManager.setBoolean(LICENSE_MAR_SERVER_FIRST_CONTACT, true);
	}
	
	private boolean wasFirstServerContact() {
		return settingsManager.getBoolean(LICENSE_MAR_SERVER_FIRST_CONTACT);
	}
	
	@Override
	public boolean checkValidCallingAppSignature(String signature) {

		// Checks run in order: null, an empty built-in list (which rejects every signature), the
		// built-in list, then the signatures of known calling apps.
		if (signature == null) {
			Log.e("License", "wrong signature " + signature);
			return false;
		}

		if (signatureList.size() == 0) {
			Log.e("License", "wrong signature " + signature);
			return false;
		}
		if (signatureList.contains(signature)) {
			return true;
		}
		CallingAppManager ca = CallingAppManager.Instance();
		if (ca == null) {
			Log.e("License", "wrong signature " + signature);
			return false;
		}
		List<CallingApp> listApps = ca.getCallingApps();

		if (listApps == null) {
			Log.e("License", "wrong signature " + signature);
			return false;
		}
		for (CallingApp app : listApps){
			if(signature.equals(app.getAppSignature()))
				return true;
		}
		Log.e("License", "wrong signature " + signature);
		return false;
	}
	
	private void addPurchasedNavigations(int count) {
		
		// Zero or negative counts are ignored.
		if(count > 0) {
			purchasedNavigationCount += count;
			settingsManager.setInt(LICENSE_MAR_PURCHASED_NAVIGATION_COUNT,purchasedNavigationCount);
		}
	}
	
	/**
	 * Buying this product adds 5 navigations locally instead of reporting to the server.
	 */
	private final String productIdPurchasedNavigations = "vnavi.navigation.5"; 
	
	private void updatePurchasedNavigationProductInfo() {
		NaviProduct product = ProductManager.Instance().getProduct(productIdPurchasedNavigations);
		if(product!=null)
			product.setAddtionalInfo(String.format("%d remaining", purchasedNavigationCount));
	}

	@Override
	public void updateInAppPurchase(NaviProduct product) {
		
		if(product==null)
			return;
		
		// Other products are reported only while both server flags are set, so a confirmed
		// purchase is not sent again.
		if(product.getProductId().equals(productIdPurchasedNavigations)) {
			addPurchasedNavigations(5);
			updatePurchasedNavigationProductInfo();
		}
		else if (product.isMustUpdateLicenseServer() && product.isMissingServerContact()) {
			// report the purchase to the license server
			StringBuffer buf = new StringBuffer();
			buf.append("http://" + SERVER_HOST + "/IWLicensing/iap_playstore_purchase.xml");
			buf.append("?product=" + PRODUCT_MAPANDROUTE);
			buf.append("&id=" + deviceId);
			buf.append("&iap=" + product.getProductId());
			buf.append("&token=" + product.getPurchaseToken());
			buf.append("&packagename=" + context.getPackageName());
			
			Log.i("MaRLicense", "download " + buf.toString());
			downloadTask.startDownload(new DownloadData(LicenseContactEnumMaR.IAP_PURCHASE, product), buf.toString());
		}
	}
	
	@Override
	public void onMapActivityStart() {
		Log.i("MaRLicense", "onMapActivityStart");
		// Trial start and subscription info are requested only in onboard map mode.
		if (settingsManager.isMapModeOnboard()) {
			startIapTest();
			startIapInfo();
		}
	}
	
	
	/**
	 * start iap test.
	 * For every subscription whose trial has not started yet, we call the server to
	 * start the iap test period.
	 */
	private void startIapTest() {
		Log.i("MaRLicense", "startIapTest");
		
		List<NaviProduct> list = ProductManager.Instance().getAllProducts();
		for (NaviProduct product:list){
			// One trial request per subscription whose trial has not started.
			if (product.isSubscription() && !product.isTrialStarted())
			{
				StringBuffer buf = new StringBuffer();
				buf.append("http://" + SERVER_HOST + "/IWLicensing/iap_test.xml");
				buf.append("?product=" + PRODUCT_MAPANDROUTE);
				buf.append("&id=" + deviceId);
				buf.append("&iap=" + product.getProductId());
				downloadTask.startDownload(new DownloadData(LicenseContactEnumMaR.IAP_TEST, product), buf.toString());
			}
		}
	}
	
	/**
	 * start iap info download.
	 */
	private void startIapInfo() {
		Log.i("MaRLicense", "startIapInfo");
		
		StringBuffer buf = new StringBuffer();
		buf.append("http://" + SERVER_HOST + "/IWLicensing/iap_info.xml");
		buf.append("?product=" + PRODUCT_MAPANDROUTE);
		buf.append("&id=" + deviceId);
		
		downloadTask.startDownload(new DownloadData(LicenseContactEnumMaR.IAP_INFO), buf.toString());
	}
	
	/**
	 * Tags each download with its request kind and, for purchase and trial requests, the product,
	 * so the callbacks can choose the branch and update that product.
	 */
	private class DownloadData {
		private LicenseContactEnumMaR lsMode;
		private Object data = null;

		public DownloadData(LicenseContactEnumMaR mode) {
			lsMode=mode;
		}

		public DownloadData(LicenseContactEnumMaR mode, Object obj) {
			lsMode=mode;
			data = obj;
		}

		public Object getData() {
			return data;
		}

		public LicenseContactEnumMaR getMode() {
			return lsMode;
		}
	}
}
