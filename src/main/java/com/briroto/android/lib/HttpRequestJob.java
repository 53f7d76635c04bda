package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Job that sends an HTTP request described by a dictionary and reports the result as a network
 * manager event.
 */
class HttpRequestJob extends HttpJob
{
    public HttpRequestJob(GBrirotoPrivate briroto, GPrimitive request)
    {
        // Initialize
        _briroto = briroto;

        // Save
        _request = request;
    }

    /**
     * Callback used to setup state before the http request is made.
     */
    public void onPreProcess()
    {
        // Load the URL
        _httpConnection.setUrl(_request.getString(Helpers.staticString("url")));

        // Load the HTTP method
        GPrimitive verb = _request.get(Helpers.staticString("method"));
        if (verb != null) {
            // The method is given as an integer code, not a verb name.
            _httpConnection.setRequestMethod((int) verb.getLong());
        }

        // Load HTTP headers
        GPrimitive headers = _request.get(Helpers.staticString("headers"));
        // Headers are applied only when given as a dictionary; any other type is ignored.
        if ((headers != null) && (2 == headers.type())) {
            Enumeration<String> keys = headers.getKeys();
            while (keys.hasMoreElements())
            {
                String key = keys.nextElement();
                String value = headers.getString(key);
                _httpConnection.setRequestHeader(key, value);
            }
        }

        // Load request data
        GPrimitive body = _request.get(Helpers.staticString("body"));
        if (body != null) {
            String data = null;
            // Types 1 and 2 are sent as JSON and type 32 as the raw string; other types send no
            // body.
            switch (body.type())
            {
                case 1:
                case 2:
                    data = JsonSerializer.toString(body);
                    break;
                case 32:
                    data = body.getString();
                    break;
                default:
                    break;
            }
            // An empty body is never set on the connection.
            if (!Helpers.isEmpty(data)) {
                _httpConnection.setRequestData(data);
            }
        }

        // Dump debug packets if level is appropriate
        if (Debug.getLevel() <= 2) {
            Debug.dumpPackets(JsonSerializer.toString(_request));
        }
    }

    /**
     * Callback used to generate a reponse. Response should include an entry for the original
     * request, the HTTP response code, and optionally a response dictionary or array.
     */
    public void onProcessResponse()
    {
        // Request is always a success, as long as this method is called
        _success = true;

        // Generate response
        _response = new Primitive(2);
        _response.put(Helpers.staticString("request"), _request);
        _response.put(Helpers.staticString("code"), _responseCode);

        // Determine if we have to parse JSON data out
        int criterion = (int) _request.getLong(Helpers.staticString("criterion"));
        // Bit 1 accepts any positive code, bit 2 only 200 to 299; with neither bit set, any code
        // passes.
        if ((criterion & 1) != 0) {
            _success = _responseCode > 0;
        } else if ((criterion & 2) != 0) {
            _success = ((_responseCode >= 200) && (_responseCode < 300));
        }

        // Quit if response was not valid
        if (!_success) {
            _response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_code"));
        } else {
            // Bit 0x20 requires the response to parse as JSON; the parsed value is
            // stored under body.
            if ((criterion & 0x20) != 0) {
                _success = false;
                String data = _httpConnection.getResponseDataString();
                if (data != null) {
                    GPrimitive result = JsonSerializer.toPrimitive(data);
                    if (result != null) {
                        _success = true;
                        _response.put(Helpers.staticString("body"), result);
                    }
                }
            } else if ((criterion & 0x10) != 0) {
                _success = false;
                String data = _httpConnection.getResponseDataString();
                if (data != null) {
                    _success = true;
                    _response.put(Helpers.staticString("body"), data);
                }
            }

            // Quit if response was not valid
            if (!_success) {
                _response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_body"));
            } else {
                // Dump debug packets if level is appropriate
                if (Debug.getLevel() <= 2) {
                    Debug.dumpPackets(JsonSerializer.toString(_response));
                }
            }
        }
    }

    /**
     * Callback used to determine if the response is as expected. If not, the job will be reenqueued
     * as if the actual request had failed.
     */
    public boolean checkResponse(int responseCode, int dataSize)
    {
        // No extra checks for this request
        return true;
    }

    /**
     * Callback sent once the request is complete or aborted.
     */
    @Override
    public void onComplete()
    {
        super.onComplete();

        // Do nothing if Briroto is not active
        if (!_briroto.isStarted()) {
            return;
        }

        // A successful job never reads the retry count.
        int retries = -1;
        if (!_success) {
            // Do nothing while retries remain (-1 means unlimited retries)
            retries = (int)_request.getLong(Helpers.staticString("retries"));
            // With retries 2, failures 1 and 2 return quietly and the job aborts on the 3rd; -1
            // retries forever.
            if ((-1 == retries) || (retries >= _failures)) {
                return;
            }

            // Retries exhausted, abort the job
            abort();

            // No response was processed, so build one carrying the request
            if (null == _response) {
                _response = new Primitive(2);
                _response.put(Helpers.staticString("request"), _request);
            }
        }

        // Inject status of http response
        _response.put(Helpers.staticString("success"), _success);

        // Alert others about the response, pass along request as context
        _briroto.getNetworkManager().eventsOccurred(_briroto, BrirotoEvents.LISTENER_NETWORK, BrirotoEvents.NETWORK_RESPONSE_RECEIVED, _response);
    }

    private GBrirotoPrivate _briroto;   // Briroto instance
    private GPrimitive _request;        // Request object
    private GPrimitive _response;       // Response object
}
