/*
 * Holds a volley Response, so SDK parsers never name volley's generic type. The private
 * constructor leaves success and error as the only ways to build one. error wraps any exception in
 * volley's ParseError, so every failure is reported as a parse failure.
 */
package unnamed;

import com.android.volley.Cache;
import com.android.volley.ParseError;

/**
 * A parsed network response: the value with its cache entry, or the parse error.
 */
public class Response {

    final com.android.volley.Response<Object> volleyResponse;

    private Response(com.android.volley.Response<Object> volleyResponse) {
        this.volleyResponse = volleyResponse;
    }

    public static Response success(Object result, Cache.Entry cacheEntry) {
        return new Response(com.android.volley.Response.success(result, cacheEntry));
    }

    public static Response error(Exception cause) {
        return new Response(com.android.volley.Response.<Object>error(new ParseError(cause)));
    }
}
