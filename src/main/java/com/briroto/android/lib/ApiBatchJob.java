/*
 * Sends one API endpoint of a batch per run and re-queues itself while the batch has more work.
 * The constructor copies the server settings once. onPreProcess builds the request from the
 * batch's head endpoint. onProcessResponse parses the reply with that endpoint's handler.
 * onComplete either reports failure or asks the batch whether to run again. Failures, whether
 * reported on completion or on retry, go through handleFailure. It cancels and drops the head
 * endpoint when that endpoint declines to retry, and aborts once the batch is empty.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

class ApiBatchJob extends HttpJob
{
    public ApiBatchJob(GBrirotoPrivate briroto, ApiBatch batch)
    {
        _readResponseForFailedCall = true;
        _briroto = briroto;
        this.batch = batch;

        // Cast to the private interface because onComplete calls requestCompleted on it.
        _networkManager = (GNetworkManagerPrivate)_briroto.getNetworkManager();

        // These server values are read once here, and every run of this job reuses them.
        final GServerPost serverPost = _briroto.getServerPost();
        _sslEnabled = serverPost.isSslEnabled();
        _userAgent = serverPost.getUserAgent();
        baseUrl = serverPost.getBaseUrl();
        _accessToken = serverPost.getAccessToken();
    }

    @Override
    public void onPreProcess()
    {
        // An empty batch aborts before the connection is touched, so nothing is sent.
        if (0 == batch.getEndpoints().size())
        {
            abort();
            return;
        }

        // Only the head endpoint is sent per run; the rest wait for the job to be re-queued in
        // onComplete.
        final GApiEndpoint endpoint = batch.peekEndpoint();

        requestUrl = ServerRequest.buildUrl(_sslEnabled, baseUrl, endpoint);
        _httpConnection.setUrl(requestUrl);
        if (endpoint.userAgent())
        {
            _httpConnection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), _userAgent);
        }

        String postData = endpoint.post();
        // pickMethod decides the method from both the endpoint's declared type and whether there
        // is post data.
        int methodType = pickMethod(endpoint.methodType(), postData);

        // set data if necessary
        if (!Helpers.isEmpty(postData))
        {
            // The JSON content type is sent only with a non-empty body.
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        }

        // set method
        _httpConnection.setRequestMethod(methodType);

        // set access token
        setAuthorization(_accessToken);

        _httpConnection.setRequestData(postData);
        Debug.dumpPackets(postData);
    }

    @Override
    public void onProcessResponse()
    {
        if (isSucceeded())
        {
            // parse response
            String response = _httpConnection.getResponseDataString();
            Debug.dumpPackets(response);

            // try to parse it
            final GApiEndpoint endpoint = batch.getEndpoints().elementAt(0);
            GJsonParser parser = new JsonParser();
            parser.pushHandler(endpoint.getHandler(parser));
            boolean parsed = parser.parse(response);
            // The handler stack is cleared whether or not parsing succeeded.
            parser.clearStack();
            _success = parsed;
            if (!parsed)
            {
                Debug.log(Debug.ERROR, "http:batch: failed with parsing error");
            }
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // Once briroto has stopped, results are not reported and nothing is retried or requeued.
        if (_briroto.isStarted())
        {
            boolean success = isSucceeded();
            _networkManager.requestCompleted(success);
            if (!success)
            {
                handleFailure(false);
            }
            else
            {
                // requestUrl is the URL built in onPreProcess for this run; a true result means
                // the batch still has work, so the job is added back to the queue.
                if (batch.handleEndpointResult(requestUrl))
                {
                    // we should run it again
                    _briroto.getJobQueue().addJob(Helpers.wrapThis(this), true);
                }
            }
        }
    }

    @Override
    public void onRetry()
    {
        // Retries share the failure path, with isRetry true so the endpoint can decide
        // differently.
        super.onRetry();

        // retry failure
        handleFailure(true);
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        // Endpoints are only aborted while briroto is running.
        if (_briroto.isStarted()) {
            batch.abort(true);
        }
    }

    /**
     * For example, a batch with one endpoint whose shouldRetry returns false has it cancelled and
     * removed. The size is then 0, so the job aborts.
     */
    private void handleFailure(boolean isRetry)
    {
        final GApiEndpoint endpoint = batch.getEndpoints().elementAt(0);

        // should we retry command itself
        if (!endpoint.shouldRetry(isRetry, _failures))
        {
            // we should cancel this endpoint due to repeated failures
            endpoint.cancel();

            // remove command from list
            batch.getEndpoints().removeElementAt(0);
        }

        // if we have no endpoints then we should abort
        if (0 == batch.getEndpoints().size())
        {
            abort();
        }
    }

    protected ApiBatch batch;
    protected String baseUrl;
    private GBrirotoPrivate _briroto;
    private GNetworkManagerPrivate _networkManager;
    private boolean _sslEnabled;
    private String _userAgent;
    private String _accessToken;
    /**
     * Set in onPreProcess and read in onComplete, so each run reports the URL it actually
     * requested.
     */
    private String requestUrl;
}
