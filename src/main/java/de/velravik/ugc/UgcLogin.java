/*
 * Holds UGC login credentials and the account data the server returns, and persists them through
 * AppSettingsManager. doValidateAndStoreLoginData sends an encoded login request with the device
 * ID via DownloadTask; the listener classifies the response by substring matching, then on success
 * parses company data and allowed datasets into this instance's fields before storing them and
 * calling the callback. UgcData later reads the dataset list and business flag from an instance
 * built from stored settings. License validity combines the full license, business status and a
 * trial counted from first start.
 */
package de.velravik.ugc;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.http.DownloadListener;
import de.velravik.http.DownloadTask;
import de.velravik.license.LicenseManager;
import de.velravik.settings.AppSettingsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UgcLogin {

	/**
	 * Appended to server, so server must hold the scheme and host without a trailing slash.
	 */
	private final String LOG_IN_COMMAND = "/ugcLogin.htm";
	
	// response codes
	private final String RESPONSE_CODE_LOGIN_SUCCESS = "\"message\":\"mc-1002\"";
	/**
	 * Each pattern includes the closing quote, so the "mc-10" pattern does not match inside
	 * "mc-1002".
	 */
	private final String RESPONSE_CODE_LOGIN_WRONG_DEVICE_ID = "\"message\":\"mc-18\"";
	private final String RESPONSE_CODE_LOGIN_WRONG_CREDENTIALS = "\"message\":\"mc-10\"";
	private final String RESPONSE_CODE_LOGIN_INVALID_USER = "\"message\":\"mc-11\"";
	
	/**
	 * Only userName, password, isBusinessCustomer and allowedDataSets are persisted on success;
	 * companyName, expiryDate and moreLicencesAvailable exist only in the instance that ran
	 * parseCompanyData.
	 */
	private String userName = "";
	private String password = "";
	private String server = "";
	private boolean isBusinessCustomer = false;
	private String companyName = "";
	private String expiryDate = "";
	private boolean moreLicencesAvailable = false;
	/**
	 * Comma-separated dataset names as cut from the server response; split by
	 * getAllowedDataSetNames.
	 */
	private String allowedDataSets = "";

	public static final String CALLING_APP_ID_BUSINESS_USER = "de.mapandroute.android.v-navi.company";

	/**
	 * Restores the stored login without a server, which is enough for license checks but not for
	 * logging in or loading POIs.
	 */
	public UgcLogin() {
		userName = AppSettingsManager.Instance().getUgcLoginUserName();
		password = AppSettingsManager.Instance().getUgcLoginPassword();
		allowedDataSets = AppSettingsManager.Instance().getUgcLoginDatasets();
		server = "";
		isBusinessCustomer = AppSettingsManager.Instance().getUgcLoginIsBusinessCustomer();
  	}
	
	public UgcLogin(String server) {
		userName = AppSettingsManager.Instance().getUgcLoginUserName();
		password = AppSettingsManager.Instance().getUgcLoginPassword();
		allowedDataSets = AppSettingsManager.Instance().getUgcLoginDatasets();
		this.server = server;
		isBusinessCustomer = AppSettingsManager.Instance().getUgcLoginIsBusinessCustomer();
  	}

	/**
	 * For a new login attempt: the business flag stays false and the datasets stay empty until a
	 * successful response fills them.
	 */
	public UgcLogin(String userName, String password, String server) {
		this.userName = userName;
		this.password = password;
		this.server = server;
  	}

	public boolean isBusinessCustomer() { return isBusinessCustomer; }

	public String getCompanyName() {
		return companyName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
	
	public String getServer() {
		return server;
	}
	
	public String getExpiryDate() { return expiryDate; }

	public boolean areMoreLicencesAvailable() { return moreLicencesAvailable; }

	/**
	 * "de,at" yields ["de", "at"]; an empty string yields one empty entry, not an empty list. The
	 * returned list is a new modifiable copy.
	 */
	public List<String> getAllowedDataSetNames() {
		String[] tokens = allowedDataSets.split(",");
		List<String> retVal = new ArrayList<String>(Arrays.asList(tokens));

		return retVal;
	}

	/**
	 * Performs the login
	 * 
	 * @param onLogInFinished Callback object
	 */
	public void doValidateAndStoreLoginData(final ILogInResult onLogInFinished) {
		// An empty user name fails at once with a credentials error and sends no request.
		if (userName.isEmpty()) {
			onLogInFinished.logInError(LoginResult.LOGIN_ERROR_CREDENTIALS, "");
			return;
		}

		String deviceId = ApiHelper.Instance().getDeviceId();

		final StringBuffer query = new StringBuffer();
		query.append("?email=" + encodeQueryValue(userName));
		query.append("&passwd=" + encodeQueryValue(password));
		query.append("&appId=" + UgcConstants.APP_ID);
		query.append("&deviceId=" + deviceId );
		
		DownloadTask dl = new DownloadTask(new DownloadListener() {
			@Override
			public void downloadStarted() {
			}

			@Override
			public void downloadProgress(long currentBytes, long maxBytes) {
			}

			@Override
			public void downloadFinished(String httpResponse, Object data) {
				// Parsing must precede setUgcLoginData, because it sets isBusinessCustomer and
				// allowedDataSets, which are stored.
				LoginResult loginResult = getLoginResult(httpResponse);
				if (loginResult == LoginResult.SUCCESS) {
					parseCompanyData(httpResponse);
					extractAllowedDataSets(httpResponse);
					
					AppSettingsManager.Instance().setUgcLoginData(userName, password, isBusinessCustomer, allowedDataSets);

					onLogInFinished.logInSuccessfull();
				} else
					onLogInFinished.logInError(loginResult, httpResponse);
			}

			@Override
			public void downloadError(int errorCode, Object data) {
				// The error code is dropped, and the callback gets an empty response text.
				onLogInFinished.logInError(LoginResult.CONECTION_ERROR, "");
			}
		});
		
		dl.startDownload(null, server + LOG_IN_COMMAND + query.toString());	
	}
	
	/**
	 * Clears only the stored settings; this instance keeps its fields.
	 */
	public void doLogOut() {
		AppSettingsManager.Instance().setUgcLoginData("", "", false, "");
	}

	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Maps the server response of a login request to a result
	 * @return LoginResult enum depending on the response code contained in the response
	 */
	protected LoginResult getLoginResult(String httpResponse){
		// Checks run in this order, so success wins if several patterns occur; the two credential
		// codes share one result, and any other text, including an empty one, is a general error.
		LoginResult loginResult;

		if (httpResponse.contains(RESPONSE_CODE_LOGIN_SUCCESS)) {
			loginResult = LoginResult.SUCCESS;
		} else if (httpResponse.contains(RESPONSE_CODE_LOGIN_WRONG_DEVICE_ID)) {
			loginResult = LoginResult.DEVICE_ID_ERROR;
		} else if (httpResponse.contains(RESPONSE_CODE_LOGIN_WRONG_CREDENTIALS)) {
			loginResult = LoginResult.LOGIN_ERROR_CREDENTIALS;
		} else if (httpResponse.contains(RESPONSE_CODE_LOGIN_INVALID_USER)) {
			loginResult = LoginResult.LOGIN_ERROR_CREDENTIALS;
		} else {
			loginResult = LoginResult.LOGIN_ERROR_GENERAL;
		}
	
		return loginResult;
	}
	
	/**
	 * Presence of the companyId key alone makes the user a business customer. Each value is cut
	 * from one character past the key, skipping its opening quote, to the next quote:
	 * "companyName":"X1" yields X1.
	 */
	protected void parseCompanyData(String httpResponse) {

		if (httpResponse.contains("\"companyId\":")) {
			isBusinessCustomer = true;
		}

		if (httpResponse.contains("\"companyName\":")) {
			companyName = httpResponse.substring(httpResponse.indexOf("\"companyName\":") + "\"companyName\":".length() + 1,
					httpResponse.indexOf("\"", httpResponse.indexOf("\"companyName\":") + "\"companyName\":".length() + 1));
		}
		
		if (httpResponse.contains("\"expiryDate\":")) {
			expiryDate = httpResponse.substring (httpResponse.indexOf("\"expiryDate\":") + "\"expiryDate\":".length() + 1,
					httpResponse.indexOf("\"", httpResponse.indexOf("\"expiryDate\":") + "\"expiryDate\":".length() + 1));
		}

		if (httpResponse.contains("\"additionalFreeLicenseAvailable\":")) {
			// The flag is true only when the quoted value is exactly "true".
			moreLicencesAvailable = httpResponse.substring (httpResponse.indexOf("\"additionalFreeLicenseAvailable\":") + "\"additionalFreeLicenseAvailable\":".length() + 1,
					httpResponse.indexOf("\"", httpResponse.indexOf("\"additionalFreeLicenseAvailable\":") + "\"additionalFreeLicenseAvailable\":".length() + 1)).equals("true");
		}
	}
	
	private void extractAllowedDataSets(String httpResponse) {
		if (httpResponse.contains("\"allowedData\":")) {
			// The value ends at the first quote followed by a comma, so embedded commas survive:
			// "allowedData":"de,at", yields de,at.
			allowedDataSets = httpResponse.substring(httpResponse.indexOf("\"allowedData\":") + "\"allowedData\":".length() + 1,
					httpResponse.indexOf("\",", httpResponse.indexOf("\"allowedData\":") + "\"allowedData\":".length() + 1));
		}
	}

	private static final int TRIAL_DAYS = 30;

	// Amount of days until purchase needed.
	public static int getRemainingTrialDays() {
		// After 12 days this gives 18; it reaches 0 on day 30 and turns negative on day 31.
		return TRIAL_DAYS - AppSettingsManager.Instance().getDaysSinceFirstStartCurrentInstallation();
	}

	public boolean isLicenceValid() {
		// Any one of the three suffices; a remaining count of 0 still counts as valid.
		return (LicenseManager.Instance().isFullLicense() || isBusinessCustomer() || getRemainingTrialDays() >= 0); 
	}

	/**
	 * CONECTION_ERROR comes only from a DownloadTask error; the other values come from
	 * getLoginResult.
	 */
	public static enum LoginResult {
		SUCCESS, CONECTION_ERROR, DEVICE_ID_ERROR, LOGIN_ERROR_CREDENTIALS, LOGIN_ERROR_GENERAL
	};
	
	/**
	 * The second argument is the raw server response, or an empty string when no response was
	 * received.
	 */
	public interface ILogInResult {
		void logInSuccessfull();
		void logInError(LoginResult loginResult, String something);
	}

	public boolean isLoginDataStored() {
		// Either a stored user name or a stored password is enough to count as stored.
		return (!AppSettingsManager.Instance().getUgcLoginUserName().isEmpty() || !AppSettingsManager.Instance().getUgcLoginPassword().isEmpty());
	}
}
