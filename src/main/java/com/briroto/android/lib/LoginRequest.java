/*
 * Sends a POST login carrying the API key, account id, password, device id and, when present, the
 * viewer token, all URL-encoded in the query string, then interprets the parsed reply. On success
 * it reports the access token and its expiry to the listener, requests a new config when the
 * returned label differs from the current one, and applies any file or debug level settings. On
 * failure the error string selects the ServerError given to the listener.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class LoginRequest extends ServerRequest
{
	public LoginRequest(GBrirotoPrivate briroto, String id, String password, GAccountListener listener)
	{
		_briroto = briroto;
		config = (GConfigPrivate)briroto.getConfig();
		this.listener = listener;
		apiKey = briroto.getApiKey();
		accountId = id;
		this.password = password;
		viewerToken = config.getViewerToken();
		deviceId = config.getDeviceId();
		
		// response and the inherited result point at the same object, so whatever is parsed into
		// result is what process reads.
		response = new LoggingConfigResponse();
		result = response;
	}
	
	@Override
	public boolean url(StringBuilder url)
	{
		url.append("account/login?api_key=");
		url.append(Helpers.urlEncode(apiKey));
		url.append("&id=");
		url.append(Helpers.urlEncode(accountId));
		url.append("&password=");
		url.append(Helpers.urlEncode(password));
		url.append("&device=");
		url.append(Helpers.urlEncode(deviceId));
		// The viewer parameter is only added when a token is stored.
		if (false == Helpers.isEmpty(viewerToken))
		{
			url.append("&viewer=");
			url.append(Helpers.urlEncode(viewerToken));
		}
		return true;
	}
	
	@Override
	public int methodType()
	{
		return TYPE_POST;
	}

	@Override
	public boolean userAgent()
	{
		return true;
	}	
		
	@Override
	public boolean process()
	{
		boolean success = true;
		if (response.result.equals("ok") && !Helpers.isEmpty(response.accessToken)){
			// The expiry is moved one minute earlier than the server says, e.g. time 1,000,000
			// plus 3,600,000 gives 4,540,000.
			long expiresAt = _briroto.getTime() + response.expiresInMillis - 60000L;
			
			listener.loggedIn(response.accessToken, expiresAt);
			
			// did config change?
			if (!Helpers.safeEquals(config.getLabel(), response.config))
			{
				// config changed - load it up
				_briroto.getServerPost().invokeEndpoint(new ConfigEndpoint(_briroto, response.config), true);
			}
			
			if (response.fileName != null) {
				config.setFileLevel(response.fileName);
			}
			if (response.debugConfig != null) {
				config.setDebugLevel(response.debugConfig);
			}
		}
		else{
			success = false;
			// Only access_denied and disabled get their own codes; any other error string falls
			// through to the general one.
			if (response.error.equals("access_denied")){
				listener.failedToLogin(32,
						new ServerError(3, response.error, response.errorDetail));
			}
			else if (response.error.equals("disabled")){
				listener.failedToLogin(32, 
						new ServerError(9, response.error, response.errorDetail));
			}
			else{
				listener.failedToLogin(32,
						new ServerError(1, response.error, response.errorDetail));
			}
		}
		
		return success;
	}
	
	@Override
	public void cancel()
	{
		// Cancelling drops any parsed data by giving both fields a fresh response object.
		response = new LoggingConfigResponse();
		result = response;
	}

	private GBrirotoPrivate _briroto;
	private GConfigPrivate config;
	private GAccountListener listener;
	private String apiKey;
	private String accountId;
	private String password;
	private String viewerToken;
	private String deviceId;
	private LoggingConfigResponse response;
}
