package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/*******************************************************************************
 *
 * Sends a batch of API requests to the server and processes the reply
 *
 ******************************************************************************/
class BatchPostJob extends HttpJob
{
	/*
	 **
	 ** Protected 
	 **
	 */

    protected ApiBatch batch; 

	/*
	 **
	 ** Constructor
	 **
	 */
	
	/**
	 * Initializes BatchPostJob
	 */
	public BatchPostJob(GBrirotoPrivate briroto, ApiBatch batch)
	{
		// The response body is read even when the call fails, so error replies from the server can
		// still be examined.
		_readResponseForFailedCall = true;
		
		// Save briroto
		_briroto = briroto;
    	this.batch = batch;
    	
    	// Grab some common vars
		this.networkManager = (GNetworkManagerPrivate)_briroto.getNetworkManager();    	

    	// Gather parameters
    	GServerPost parameters = _briroto.getServerPost();
    	this.sslEnabled = parameters.isSslEnabled();
    	this.userAgent = parameters.getUserAgent();
    	this.baseUrl = parameters.getBaseUrl();
    	this.accessToken = parameters.getAccessToken();
	}
	
	/**
	 * Called after prepared, to actually send the request 
	 */
	@Override
	public void onPreProcess()
	{
		// Batch must have endpoints and we must have an access token
		if ((0 == batch.getEndpoints().size()) || 
			Helpers.isEmpty(this.accessToken))
		{
	       	// A batch with no endpoints or a missing access token is aborted before any request is
	       	// built.
	       	abort();
	        return;
		}
		
		// Make the api call as a user
    	StringBuilder sb = new StringBuilder(256);
    	sb.append(this.sslEnabled ? StaticConfig.HTTPS() : StaticConfig.HTTP());
    	sb.append(this.baseUrl);
    	sb.append("batch");

    	// Start request initialization
		String url = sb.toString();
		_httpConnection.setUrl(url);

		// Add json request header
		_httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
		
		// Fetch data
		GPrimitive params = CoreFactory.createPrimitive(false);
		// serialize fills params as a side effect, and its boolean is read below to decide whether
		// to send the agent header.
		String data = batch.buildRequestBody(params);

		// Set other request fields (2 = POST)
		_httpConnection.setRequestMethod(2);
		_httpConnection.setRequestData(data);
		
		// Include user agent if desired
		if (params.getBool())
		{
			_httpConnection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), this.userAgent);
		}

		// Add authorization header
		setAuthorization(this.accessToken);
		
		// Dump (for debugging)
		Debug.dumpPackets(data);
    }
	
	/**
	 * Parses the response
	 */
	@Override
	public void onProcessResponse()
	{
		// Make sure it was successful
		if (!this.isSucceeded())
		{
			// Failed calls are not parsed here; onComplete handles retries for them.
			return;
		}

		// Get response string
		String response = _httpConnection.getResponseDataString();
		if (response != null)
		{
			// Log
			Debug.dumpPackets(response);

			// Parse it
			_success = batch.parseResponse(response);
			// A response that arrives but cannot be parsed is marked as unsuccessful, which sends
			// onComplete down the retry path.
			if (!_success)
			{
				Debug.log(Debug.ERROR, "[http:batch]: failed with parsing error");
			}
		}
	}

	/**
	 * Signals completion
	 */
	@Override
	public void onComplete()
	{
		super.onComplete();
		
		// Update state if we're still in the game
		if (_briroto.isStarted())
		{
			// Update suspension states (unless we've shutdown)
			boolean succeeded = this.isSucceeded();
			this.networkManager.requestCompleted(succeeded);
			
			// Take action on endpoints
			if (!succeeded)
			{
				retryEndpoints(false);
			}
			else
			{
				batch.handleBatchResult();
			}
		}
	}
	
	/**
	 * Calls mark for retry as we're about to retry
	 */
	@Override
	public void onRetry()
	{
		// Mark retry
		super.onRetry();
		
		// Reprocess endpoints
		retryEndpoints(true);
	}
	
	/**
	 * Cleans up if we abort
	 */
	@Override
	public void onAbort()
	{
		super.onAbort();
		
		// Check handler
		if (_briroto.isStarted())
		{
			batch.abort(true);
		}
	}
    
	/*
	 **
	 ** Private 
	 **
	 */

    private GBrirotoPrivate _briroto;
    private GNetworkManagerPrivate networkManager;
    private boolean sslEnabled;
    private String userAgent;
    private String baseUrl;
    private String accessToken;
    
    /**
     * Checks each endpoint in the batch to see if the should be retried or not
     * @param retrying if true we're retrying, else processing first response
     */
    private void retryEndpoints(boolean retrying)
    {
    	// Check each endpoint, removing and canceling as needed
    	GVector<GApiEndpoint> endpoints = batch.getEndpoints();
    	int i, ilen = endpoints.size();
    	GApiEndpoint endpoint;
    	for (i = 0; i < ilen; i++)
    	{
    		// Check if endpoint should be auto-retried
    		endpoint = endpoints.elementAt(i);
    		if (!endpoint.shouldRetry(retrying, this._failures))
    		{
    			// Cancel and remove from the batch
    			endpoint.cancel();
    			endpoints.removeElementAt(i);
    			// The index and length are stepped back after each removal so the element that
    			// shifts into slot i is still checked.
    			i--;
    			ilen--;
    		}
    	}
    	
    	// If we still have endpoints, keep trying, otherwise abort
    	if (endpoints.size() == 0)
    	{
    		// When every endpoint has been dropped, the whole job is aborted rather than retried.
    		abort();
    	}
    }

}
