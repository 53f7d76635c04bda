package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

/**
* ServerRequest is base class for all end points that talk to Briroto server.
*/
abstract class ServerRequest implements GApiEndpoint
{
    // Various request types
    public static final int TYPE_NONE       = 0; // Not a request to server
    public static final int TYPE_GET        = 1;
    public static final int TYPE_POST       = 2;
    public static final int TYPE_PUT        = 3;
    public static final int TYPE_DELETE     = 4;

    // Response parsing limits
    public static final int MAX_DATA_SIZE       = 1000000;
    public static final int MAX_ITEMS           = 100;
    public static final int MAX_DEPTH           = 8;
    public static final int MAX_RESPONSE_LENGTH = 268435455;

    /**
     * Build fully-qualified URL (with default Briroto api server).
     * @param   secure      true for https
     * @param   server      server name
     * @param   request     request object
     * @return  resulting url
     */
    public static String buildUrl(boolean secure, String server, GApiEndpoint request)
    {
        // Build url string
        StringBuilder str = new StringBuilder(256);
        // With a null server only the request's own path and query are produced, with no scheme or
        // host.
        appendUrl(str, secure, server, request);
        return str.toString();
    }

    /**
     * Build fully-qualified URL (with default Briroto api server).
     * @param   str         string to be appended to
     * @param   secure      true for https
     * @param   server      server name
     * @param   request     request object
     * @return  true if added at least one crafted argument
     */
    public static boolean appendUrl(StringBuilder str, boolean secure, String server, GApiEndpoint request)
    {
        // Open
        if (server != null) {
            // The scheme comes from StaticConfig, so server must be a bare host name.
            str.append(secure ? StaticConfig.HTTPS() : StaticConfig.HTTP());
            str.append(server);
        }

        // Append dynamic part
        boolean started = request.url(str);

        // Request warnings at debug log levels
        if (Debug.getLevel() <= 2) {
            // At debug level 2 or below, warnings=true is added. '&' is used if the request
            // already began a query, '?' otherwise. The returned flag then tells callers which
            // separator to use next.
            str.append(started ? '&' : '?');
            str.append("warnings=true");
            started = true;
        }

        return started;
    }

    /**
     * Default implementation
     * @return  type of request (to determine method const)
     */
    @Override
    public int methodType()
    {
        // Default implementation
        return TYPE_NONE;
    }

    /**
     * Default implementation
     @return
     */
    @Override
    public String post()
    {
        // Default implementation
        return null;
    }

    /**
     * Default implementation
     * @return
     */
    @Override
    public boolean userAgent()
    {
        // Default implementation
        return false;
    }

    /**
     * Gets next handler to use for parsing response
     * @param   stack   handler stack
     * @return  handler, or null if done
     */
    @Override
    public GJsonHandler getHandler(GJsonHandlerStack stack)
    {
        // A subclass must assign result before a response is parsed, because this method and every
        // getter below read it.
        result.handlerStack = stack;
        return result;
    }

    /**
     * Controls if new calls can be merged with previous
     * @param   failed      true if last call failed
     * @param   failTime    time of last failure
     * @return  true if next call should NOT be merged with previous
     */
    @Override
    public boolean shouldRetry(boolean failed, int failTime)
    {
        // By default the next call is never merged with this one.
        return true;
    }

    @Override
    public int shouldAdd(GApiEndpoint next)
    {
        return 0;
    }

    /**
     * Returns last seen time
     * @return  time
     */
    @Override
    public long getTime()
    {
        // Reads from the response handler, so it is only meaningful after a response was parsed
        // into result.
        return result._time;
    }

    /**
     * Returns result string
     * @return  result string
     */
    @Override
    public String getResult()
    {
        return result.result;
    }

    @Override
    public String getError()
    {
        return result.error;
    }

    @Override
    public String getErrorDetail()
    {
        return result.errorDetail;
    }

    // Response handler
    public JsonHandler result;
}
