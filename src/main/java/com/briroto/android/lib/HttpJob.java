package com.briroto.android.lib;

import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.Helpers;

public class HttpJob extends CacheJob
{
    protected GHttpConnection _httpConnection = null;
    protected int _responseCode = 0;
    protected boolean _readResponseForFailedCall = false;
    protected boolean _abortHttp = false;
    protected boolean _success = false;
    protected int _failures = 0;
    /**
     * Each job owns its own back-off policy, so retry delays and resets never affect other jobs.
     */
    protected GBackOffPolicy _backOffPolicy = LibFactory.createExponentialBackOff();

    public void onPreProcess() {}
    public void onProcessResponse() {}

    static public int pickMethod(int method, String requestBody)
    {
        // An empty or null body counts as no body. For example, pickMethod(0, "x") gives 2 and
        // pickMethod(3, "x") gives 3, so PUT keeps its method.
        return pickMethod(method, !Helpers.isEmpty(requestBody));
    }

    static public int pickMethod(int method, boolean forceBody)
    {
        // 0 = default, 1 = GET, 2 = POST
        int httpMethod = (0 != method) ? method : 1;
        if ((1 == httpMethod) && forceBody)
        {
            httpMethod = 2;
        }

        return httpMethod;
    }

    static public String httpMethodEnumToString(int httpMethod)
    {
        switch (httpMethod)
        {
            case 1:   return Helpers.staticString("GET");
            case 2:   return Helpers.staticString("POST");
            case 3:   return Helpers.staticString("PUT");
            case 4:   return Helpers.staticString("DELETE");
            // Any value outside 1 to 4, including the default 0, is sent as GET.
            default:  return Helpers.staticString("GET");
        }
    }

    static public int httpMethodStringToEnum(String method)
    {
        // Matching is exact and case-sensitive, so "post" returns 0, which pickMethod treats as
        // GET. A null method throws NullPointerException.
        if (method.equals("POST"))
        {
            return 2;
        }
        else if (method.equals("GET"))
        {
            return 1;
        }
        else if (method.equals("PUT"))
        {
            return 3;
        }
        else if (method.equals("DELETE"))
        {
            return 4;
        }
        return 0;
    }

    static public void setAuthorization(GHttpConnection connection, String apiToken)
    {
        // A null token adds no header at all. An empty token still sends the bare "Bearer "
        // prefix.
        if (null != apiToken )
        {
            String authToken = new StringBuilder(64).append("Bearer ").append(apiToken).toString();
            connection.setRequestHeader(Helpers.staticString("Authorization"), authToken);
        }
    }

    public void setAuthorization(String apiToken)
    {
        // _httpConnection is null until onProcess creates it. Call this from onPreProcess or
        // later.
        setAuthorization(_httpConnection, apiToken);
    }

    /**
     * A policy result equal to STOP ends retrying for this job.
     */
    public static final int STOP = -1;

    @Override
    public void onProcess()
    {
        // Flags reset and a new connection is made on every run, so a retried job carries no state
        // from the previous attempt.
        _abortHttp = false;
        _success = false;
        _httpConnection = LibFactory.createHttpConnection();

        // Subclasses set headers and body here. Setting _abortHttp skips the request entirely and
        // leaves _success false.
        onPreProcess();

        // If it got aborted in pre processing, don't connect
        if (_abortHttp || _aborted)
        {
            return;
        }

        // Apply the back-off policy's timeouts.
        _httpConnection.setConnectTimeout(_backOffPolicy.getOsConnectTimeout());
        // Timeouts must be set before establish(); later changes would not affect the request
        // already made.
        _httpConnection.setReadTimeout(_backOffPolicy.getOsReadTimeout());

        // Create a timeout timer to insure we are not done without disrupting
        // our thread
        TimeoutTimer timeoutTimer = null;
        if (null != _handler)
        {
            // The timer runs only when a handler exists. It gives a platform-level limit in
            // addition to the OS connect and read timeouts.
            timeoutTimer = new TimeoutTimer(Helpers.wrapThis(this));
            _handler.postDelayed(timeoutTimer, _backOffPolicy.getPlatformTimeout());
        }

        try
        {
            // We don't throw exceptions here. GHttpConnection will set the result
            // code for us
            _httpConnection.establish();
        }
        catch (Exception e)
        {
            Helpers.ex(e,false);
        }

        // Cancel any timeout timer we have set up.
        if (null != timeoutTimer)
        {
            // Both abort and cancel are needed so a timer that is already queued cannot act on a
            // finished request.
            timeoutTimer.abort();
            _handler.cancel(timeoutTimer);
        }

        // If it got aborted DURING the HTTP call probably last status has changed so it might fail checkResponse.
        if (_abortHttp || _aborted)
        {
            // We should bail out if it got stopped in
            // the get above.
            return;
        }

        // The response code is kept in a field so onComplete can log it after a failure.
        _responseCode = _httpConnection.getResponseCode();
        int contentLength = _httpConnection.getResponseDataLength();

        // Bail out if it got aborted while reading the response status.
        if (_abortHttp || _aborted)
        {
            return;
        }

        // Now check the response for success or failure
        _success = checkResponse(_responseCode, contentLength);

        // Process the response on success, or on failure when failed responses are wanted
        if (_success || _readResponseForFailedCall)
        {
            // Response handling happens only here. An aborted or failed job never reaches
            // onProcessResponse unless _readResponseForFailedCall is set.
            onProcessResponse();
        }
        _httpConnection.close();
    }

    @Override
    public void onComplete()
    {
        // The base class completes first. Success is then read from _success as set by onProcess.
        super.onComplete();
        // Aborted or successful requests reset the failure count.
        if (_abortHttp || isSucceeded())
        {
            // The back-off resets so the next failure starts again from the policy's first delay.
            _failures = 0;
            _backOffPolicy.reset();
            return;
        }

        Helpers.log(4, Helpers.staticString("HttpJob.onComplete request failed with code:") + Helpers.toString(_responseCode));

        // Without a handler nothing is retried and the failure count stays unchanged.
        if (_handler != null)
        {
            // Ask the policy about retries if there's a
            // platform handler available.  Otherwise just call it quits.
            ++_failures;
            // The count goes up before the policy is asked, so the first retry sees ordinal 1. The
            // delay itself comes only from the policy.
            int millis = getRetryInterval(_failures);
            if (STOP != millis)
            {
                Helpers.log(4, Helpers.staticString("HttpJob.onComplete retry scheduled after failures: ") + Helpers.toString(_failures));
                _jobQueue.retryDelayed(Helpers.wrapThis(this), millis);
            }
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
    }

    @Override
    public void reset()
    {
        // A reused job starts with zero failures and a fresh back-off sequence.
        super.reset();
        _failures = 0;
        _backOffPolicy.reset();
    }

    public int getRetryInterval(int ordinal)
    {
        return _backOffPolicy.getNextBackOffMillis();
    }

    @Override
    public void abort()
    {
        // The base abort runs first, then the connection, if any, is closed.
        super.abort();
        cancel();
    }

    public void cancel()
    {
        _abortHttp = false;
        _success = false;
        if(_httpConnection != null)
        {
            _httpConnection.close();
        }
    }

    public boolean checkResponse(int code, int len)
    {
        // No responses are HTTP failures!
        return !(0 == code || 0 == len);
    }

    public boolean isSucceeded()
    {
        return _success;
    }

    @Override
    public boolean useHandler()
    {
        // Returning true lets the job get a handler. The timeout timer and retries in onProcess
        // and onComplete run only when _handler is set.
        return true;
    }
}
