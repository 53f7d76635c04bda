/*
 * Groups several API endpoints into one request and turns the batch reply back into per-endpoint
 * outcomes. buildRequestBody writes the endpoints as a JSON array and records each URL.
 * parseResponse runs a BatchResponseHandler, which moves each answered endpoint from endpoints to
 * results and copies out the batch-level result, error, time and logging levels. handleBatchResult
 * acts on those values and reports success or failure to the ServerPostBase callback.
 * handleEndpointResult settles the head endpoint on its own, and abort reports failure without any
 * response.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

import java.util.Enumeration;

class ApiBatch implements GCommon
{
    public ApiBatch(GBrirotoPrivate briroto, ServerPostBase batchCallback, GVector<GApiEndpoint> endpoints)
    {
        _briroto = briroto;
        this.batchCallback = batchCallback;
        this.endpoints = endpoints;
        urls = new GVector<String>();
        results = new GVector<GApiEndpoint>();
        _time = 0L;
        // Captured at creation, so an oauth_token error passes the token this batch was sent with
        // to tokenInvalidated.
        accessToken = _briroto.getServerPost().getAccessToken();
    }
    
    public GVector<GApiEndpoint> getEndpoints()
    {
        return endpoints;
    }    
    
    public void setEndpoints(GVector<GApiEndpoint> endpoints)
    {
        this.endpoints = endpoints;
    }

    public GApiEndpoint peekEndpoint()
    {
        return endpoints.elementAt(0);
    }
    
    /**
     * Each endpoint becomes an object with method and url, plus a body when post() is non-empty.
     * That body is appended as-is, so post() must already be valid JSON. Commas go only between
     * items, so two endpoints give [{...},{...}]. info is both read and written: its boolean ends
     * true if it was already true or if any endpoint wants a user agent.
     */
    public String buildRequestBody(GPrimitive info)
    {
        boolean needsUserAgent = false;
        int numEndpoints = endpoints.size();
        // 1024 chars per endpoint is only the starting capacity, and the builder grows past it as
        // needed.
        StringBuilder body = new StringBuilder(numEndpoints * 1024);
        body.append('[');
        for (int ii=0; ii<numEndpoints; ++ii)
        {
            GApiEndpoint endpoint = endpoints.elementAt(ii);
            String url = BaseJob.buildUrl(true, null, endpoint);
            String postBody = endpoint.post();
            boolean isPost = Helpers.isEmpty(postBody) == false;
            final int method = HttpJob.pickMethod(endpoint.methodType(), isPost);
            body.append("{\"method\":\"");
            body.append(HttpJob.httpMethodEnumToString(method));
            body.append("\",\"url\":\"");
            body.append(url);
            body.append('"');
            if (isPost)
            {
                body.append(",\"body\":");
                body.append(postBody);
            }
            body.append('}');
            if (ii < numEndpoints - 1)
            {
                body.append(',');
            }
            // urls is filled in request order so handleBatchResult can pair the ii-th result with
            // the ii-th URL. It is appended to on every call and never reset.
            urls.addElement(url);
            needsUserAgent = needsUserAgent || endpoint.userAgent();
        }
        body.append(']');
        
        info.set(info.getBool() | needsUserAgent);
        
        return body.toString();
    }    

    /**
     * The handler shares the endpoints and results vectors, so parsing itself changes them: each
     * finished item moves the head of endpoints to the end of results. Any endpoint still in
     * endpoints afterwards got no item. The batch-level fields are copied even when parse returns
     * false.
     */
    public boolean parseResponse(String response)
    {
        GJsonParser parser = new JsonParser();
        BatchResponseHandler handler = new BatchResponseHandler(endpoints, results, parser);
        parser.pushHandler(handler);
        boolean result = parser.parse(response);
        parser.clearStack();
        
        this.result = handler.result;
        error = handler.error;
        errorDetail = handler.errorDetail;
        _time = handler._time;
        fileLevel = handler.fileLevel;
        debugLevel = handler.debugLevel;
        
        return result;
    }
    
    public void handleBatchResult()
    {
        // This runs before the result check, so a server time in a failed reply still adjusts the
        // corrected clock. A value of 0 means no time was sent, and setServerTime ignores it.
        setServerTime(_time);
        // A missing result or anything but "ok" fails the whole batch. Only rate_limited clears
        // the endpoints, and any non-empty error reports the batch failed.
        if (Helpers.isEmpty(result) || (result.equals("ok") == false))
        {
            Debug.log(Debug.WARNING, "http://batch: failed with error: " + Helpers.safeStr(error) + " details: " + Helpers.safeStr(errorDetail));
            if (Helpers.isEmpty(error) == false)
            {
                if (error.equals("rate_limited"))
                {
                    _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_RATE_LIMITED);
                    endpoints.removeAllElements();
                }
                
                // batchFailed is called before tokenInvalidated here, the same order
                // handleEndpointResult uses.
                batchCallback.batchFailed(Helpers.wrapThis(this));
                
                // check if it's because of an invalid token
                if (error.equals("oauth_token"))
                {
                    batchCallback.tokenInvalidated(accessToken);
                }
            }
        }
        else
        {
            // handle endpoint results
            endpoints.removeAllElements();
            // endpoints was emptied just above and now collects only the items answered with
            // retry, so when batchSucceeded fires it holds exactly what should be resent. Results
            // are walked in the order the handler stored them, which is request order, so
            // urls.elementAt(ii) is this item's URL.
            Enumeration<GApiEndpoint> resultEnumeration = results.elements();
            int ii = 0;
            while (resultEnumeration.hasMoreElements())
            {
                GApiEndpoint endpoint = resultEnumeration.nextElement();
                String url = urls.elementAt(ii);
                // An unrecognised result, for example "error", falls to the last two branches and
                // is still handed to process(). Only retry and rate_limited skip processing.
                if (endpoint.getResult().equals("ok"))
                {
                    if (endpoint.process())
                    {
                        Debug.log(Debug.NOTICE, url + " succeeded");
                    }
                    else
                    {
                        Debug.log(Debug.WARNING, url + " failed with error: " + endpoint.getError() + " details: " + endpoint.getErrorDetail());
                    }
                }
                else if (endpoint.getResult().equals("retry"))
                {
                    endpoints.addElement(endpoint);
                    Debug.log(Debug.NOTICE, url + " needs to be retried");
                }
                else if (endpoint.getResult().equals("rate_limited"))
                {
                    _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_RATE_LIMITED);
                    Debug.log(Debug.NOTICE, url + " was rate limited");
                }
                else if (endpoint.process())
                {
                    Debug.log(Debug.NOTICE, url + " succeeded");
                }
                else
                {
                    Debug.log(Debug.WARNING, url + " failed with error: " + endpoint.getError() + " details: " + endpoint.getErrorDetail());
                }
                ++ii;
            }

            GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();            
            // The handler leaves these null when no logging object was parsed, and in that case
            // the current config levels are kept.
            if (fileLevel != null)
            {
                config.setFileLevel(fileLevel);
            }            
            if (debugLevel != null)
            {
                config.setDebugLevel(debugLevel);
            }

            // report the batch succeeded
            batchCallback.batchSucceeded(Helpers.wrapThis(this));
        }
    }

    /**
     * With cancel true, every remaining endpoint is cancelled. The batch is reported failed in
     * both cases.
     */
    public void abort(boolean cancel)
    {
        if (cancel)
        {
            Enumeration<GApiEndpoint> enumBatch = endpoints.elements();
            while (enumBatch.hasMoreElements())
            {
                GApiEndpoint endpoint = enumBatch.nextElement();
                endpoint.cancel();
            }
        }        
        batchCallback.batchFailed(Helpers.wrapThis(this));
    }
    
    /**
     * Settles the head endpoint alone and returns true only when the caller should go on to the
     * next one. oauth_token reports failure and invalidates the captured token. rate_limited
     * returns false without reporting or removing the endpoint. Any other error still goes to
     * process(). The head is removed only while started, and removing the last one reports success
     * and also returns false.
     */
    public boolean handleEndpointResult(String url)
    {
        GApiEndpoint endpoint = endpoints.elementAt(0);
        setServerTime(endpoint.getTime());
        if (endpoint.getResult().equals("ok") == false)
        {
            // Handle the errors that stop this batch.
            String error = endpoint.getError();
            if (error.equals("oauth_token"))
            {
                batchCallback.batchFailed(Helpers.wrapThis(this));
                batchCallback.tokenInvalidated(accessToken);
                return false;
            }
            else if (error.equals("rate_limited"))
            {
                _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_RATE_LIMITED);
                return false;
            }
        }
        
        if (endpoint.process())
        {
            Debug.log(Debug.NOTICE, url + " succeeded");
        }
        else
        {
            Debug.log(Debug.WARNING, url + " failed with error: " + endpoint.getError() + " details: " + endpoint.getErrorDetail());
        }
        
        // check if it's been canceled in the meantime
        boolean okay = _briroto.isStarted();
        if (okay)
        {
            endpoints.removeElementAt(0);
            if (0 == endpoints.size())
            {
                batchCallback.batchSucceeded(Helpers.wrapThis(this));
                okay = false;
            }
        }
        
        return okay;
    }
    
    private void setServerTime(long date)
    {
        if (0 != date)
        {
            GCorrectedTime correctedTime = _briroto.getCorrectedTime();
            // This is read before setServerTime, because that call sets the bias, so
            // NETWORK_CLOCKS_SYNCED fires only on the first time that is non-zero.
            boolean biasInitialized = correctedTime.isBiasSet();
            correctedTime.setServerTime(date);

            if (biasInitialized == false)
            {
                // The bias has just been set, so let other components know.
                _briroto.getNetworkManager().eventsOccurred(_briroto, BrirotoEvents.LISTENER_NETWORK, BrirotoEvents.NETWORK_CLOCKS_SYNCED, null);
            }
        }
    }
    
    private GBrirotoPrivate _briroto;
    private ServerPostBase batchCallback;
    /**
     * Shrinks as parseResponse or handleEndpointResult consume endpoints. After handleBatchResult
     * succeeds it holds only the retry items.
     */
    private GVector<GApiEndpoint> endpoints;    
    private GVector<String> urls;
    private GVector<GApiEndpoint> results;
    private long _time;
    private String result;
    private String error;
    private String errorDetail;
    /**
     * Logging levels copied from the response's logging object. They stay null unless
     * parseResponse found a value.
     */
    public String fileLevel;
    public String debugLevel;    
    private String accessToken;

}
