/*
 * Loads a drawable from an http or https URI, making up to five attempts, each with a fresh
 * connection. A delayed ConnectionTimeoutTask closes a connection that hangs, and a mutex-guarded
 * list of in-flight connections lets stop() close them from another thread. parseResponse accepts
 * only a 200 reply with a body that decompresses.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.net.HttpURLConnection;

class HttpResourceLoader extends UriLoader
{
    public HttpResourceLoader(GHandler handler)
    {
        _handler = handler;

        _mutex = HalFactory.createMutex();
        _connections = new GVector<GHttpConnection>();

        setScheme(Helpers.staticString("http"));
    }

    @Override
    public boolean isMatches(GUri uri) {
        String scheme = uri.getScheme();
        // Any scheme that starts with "http" matches, so "https" does too, while an empty or
        // null-checked-empty scheme does not.
        return (!Helpers.isEmpty(scheme) && (scheme.indexOf("http", 0) == 0));
    }

    @Override
    public GCommon load(GUri uri) {
        String url = uri.getUriString();

        // The policy is capped at 5000 ms and supplies the OS connect and read timeouts, the
        // platform timeout for the close task, and the sleep between attempts.
        BackoffPolicy policy = new BackoffPolicy();
        policy.setMaximumTimeout(5000);

        GDrawablePrivate drawable = null;
        int count = 0;

        // After five failed attempts the loop ends and null is returned.
        while (count < 5) {
            // start http connection
            GHttpConnection httpConnection = null;

            try {
                httpConnection = HalFactory.createHttpConnection();

                // configure the request
                configureGet(httpConnection, url);

                // set connection and read timeout
                httpConnection.setConnectTimeout(policy.getOsConnectTimeout());
                httpConnection.setReadTimeout(policy.getOsReadTimeout());

                // start timeout task to abort connection if platform hangs
                ConnectionTimeoutTask cancelTask = new ConnectionTimeoutTask(this, httpConnection);
                _handler.postDelayed(cancelTask, policy.getPlatformTimeout());

                // register the connection so stop() can close it while blocking on establish
                registerConnection(httpConnection);

                // block on connection
                try {
                    httpConnection.establish();
                } catch (Exception ex) {
                    // The exception is only logged, so the connection is still unregistered, the
                    // timeout task is cancelled and any response the connection holds is parsed.
                    Debug.ex(ex, false);
                }

                // remove connection from list
                unregisterConnection(httpConnection);

                // cancel the timeout task
                cancelTask.abort();
                _handler.cancel(cancelTask);

                drawable = parseResponse(httpConnection);
                httpConnection.close();

                if (drawable != null) {
                    break;
                }
            } catch (Exception e) {
                // A failure anywhere in the attempt discards the drawable and falls through to the
                // backoff sleep.
                drawable = null;
                Debug.ex(e, false);
            }

            // The sleep runs after every failed attempt, including the fifth, but is skipped by
            // the break on success.
            Concurrent.sleep(policy.getNextBackOffMillis());
            count++;
        }

        return drawable;
    }

    @Override
    public void stop() {
        closeAllConnections();
    }

    public static void configureGet( GHttpConnection connection, String url )
    {
        configureRequest(connection, url, null, null);
    }


    public static void configureRequest( GHttpConnection connection, String url, String postData, String contentType )
    {
        connection.setUrl(url);

        // if there is post data, change the verb to POST (and add body)
        if (!Helpers.isEmpty(postData)) {
            // With non-empty post data, method code 2 is used with the body and an optional
            // Content-Type header. Otherwise method code 1 is used with no body.
            connection.setRequestMethod(2);
            connection.setRequestData(postData);
            if (!Helpers.isEmpty(contentType)) {
                connection.setRequestHeader(Helpers.staticString("Content-Type"), contentType);
            }
        } else {
            connection.setRequestMethod(1);
        }
    }

    public static GDrawablePrivate parseResponse(GHttpConnection connection)
    {
        GDrawablePrivate drawable = null;
        int responseCode = connection.getResponseCode();
        int dataLength = connection.getResponseDataLength();

        // A non-200 code or an empty body returns null, and so does a failed decompress. load()
        // treats null as a failed attempt and retries.
        if (HttpURLConnection.HTTP_OK == responseCode && dataLength > 0) {
            drawable = (GDrawablePrivate)CoreFactory.createDrawable();
            drawable.setBuffer(connection.getResponseData(), dataLength, false);

            if (!drawable.decompress(true)) {
                drawable = null;
            }
        }
        return drawable;
    }

    private void registerConnection(GHttpConnection connection)
    {
        try {
            // Every add, remove and close-all pass takes the same mutex, so closeAllConnections
            // never walks the list while load() changes it.
            _mutex.block();
            _connections.addElement(connection);
            _mutex.unblock();
        } catch (Exception ex) {
        }
    }

    private void unregisterConnection(GHttpConnection connection)
    {
        try {
            _mutex.block();
            _connections.removeElement(connection);
            _mutex.unblock();
        } catch (Exception ex) {
        }
    }

    private void closeAllConnections()
    {
        try {
            _mutex.block();
            int count = _connections.size();
            // Connections are closed here but left in the list; load() removes each one itself
            // after establish returns.
            for (int i = 0 ; i < count ; i++) {
                _connections.elementAt(i).close();
            }
            _mutex.unblock();

        } catch (Exception ex) {
        }
    }

    private GHandler _handler;

    private GVector<GHttpConnection> _connections;
    private GMutex _mutex;
}
