/*
 * Gives endpoints default request settings and bridges two unrelated handler classes. Every
 * accessor tests whether _responseHandler is a JsonResponseHandler and otherwise treats it as a
 * JsonHandler. getHandler gives the handler its stack and returns it, and the getters later read
 * the fields the handler filled in.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

/**
 * Base of the endpoints whose reply is parsed by _responseHandler, either a JsonHandler or a
 * JsonResponseHandler. The request defaults are those of ServerRequest; the result, error and
 * time getters read the reply envelope from the handler.
 */
abstract class ApiEndpointBase implements GApiEndpoint
{
    /**
     * Must be non-null and one of the two handler types before getHandler or any getter runs,
     * because every other value reaches the JsonHandler cast.
     */
    protected GJsonHandler _responseHandler;

    public int shouldAdd(GApiEndpoint api)
    {
        return 0;
    }

    public boolean shouldRetry(boolean recovered, int errorCode)
    {
        // By default a retry is allowed whatever the recovery state or error code.
        return true;
    }

    public boolean userAgent()
    {
        return false;
    }

    public int methodType()
    {
        return ServerRequest.TYPE_NONE;
    }

    public String post()
    {
        return null;
    }

    public GJsonHandler getHandler(GJsonHandlerStack stack)
    {
        // The two handler classes keep the stack in differently named fields, so each branch
        // writes its own.
        if (_responseHandler instanceof JsonResponseHandler)
        {
            ((JsonResponseHandler) _responseHandler)._handlerStack = stack;
        }
        else
        {
            ((JsonHandler) _responseHandler).handlerStack = stack;
        }
        // The same handler object is returned on every call, with the stack of the latest call.
        return _responseHandler;
    }

    public long getTime()
    {
        if (_responseHandler instanceof JsonResponseHandler)
        {
            return ((JsonResponseHandler) _responseHandler)._time;
        }
        return ((JsonHandler) _responseHandler)._time;
    }

    public String getResult()
    {
        if (_responseHandler instanceof JsonResponseHandler)
        {
            // For this handler type the result text is its _status field.
            return ((JsonResponseHandler) _responseHandler)._status;
        }
        return ((JsonHandler) _responseHandler).result;
    }

    public String getError()
    {
        if (_responseHandler instanceof JsonResponseHandler)
        {
            return ((JsonResponseHandler) _responseHandler)._error;
        }
        return ((JsonHandler) _responseHandler).error;
    }

    public String getErrorDetail()
    {
        if (_responseHandler instanceof JsonResponseHandler)
        {
            return ((JsonResponseHandler) _responseHandler)._errorDetail;
        }
        return ((JsonHandler) _responseHandler).errorDetail;
    }
}
