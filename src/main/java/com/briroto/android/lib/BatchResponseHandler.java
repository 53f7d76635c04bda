/*
 * Streaming JSON handler for a batch reply that picks out the top-level result, the time, error
 * and error_detail values, a logging object and a list of per-endpoint items. Items are matched to
 * endpoints purely by position. Each item opened at depth 4 claims the head of pendingEndpoints,
 * and its data object at depth 5 is handed to that endpoint's own handler. When the item closes,
 * the endpoint moves to doneEndpoints. Callers read the outcome from the public fields after
 * parsing.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonEventHandler;
import com.briroto.android.lib.json.JsonHandlerBasic;

class BatchResponseHandler extends JsonHandlerBasic
{
    public String result;
    public String error;
    public String errorDetail;
    public String fileLevel;
    public String debugLevel;
    public long _time;

    public BatchResponseHandler(GVector<GApiEndpoint> pendingEndpoints,
                                GVector<GApiEndpoint> doneEndpoints,
                                GJsonHandlerStack handlerStack)
    {
        super();
        
        this.pendingEndpoints = pendingEndpoints;
        this.doneEndpoints = doneEndpoints;
        this.handlerStack = handlerStack;
        
        // These start as empty strings rather than null, so callers can test them with isEmpty or
        // equals. fileLevel and debugLevel stay null unless a logging object is seen.
        result = Helpers.emptyString();
        error = Helpers.emptyString();
        errorDetail = Helpers.emptyString();
        _time = 0L;
    }

    @Override
    public boolean startObject(int depth)
    {
        // The head is taken without removing it, so the depth-5 branch and the closing endObject
        // both refer to the same endpoint.
        if (4 == depth)
        {
            // Get the current pending endpoint.
            endpoint = pendingEndpoints.elementAt(0);
        }
        else if (5 == depth)
        {
            // Get the JSON handler associated to the data.
            GJsonHandler handler = endpoint.getHandler(handlerStack);
            // The depth is shifted by 4, so the endpoint's handler sees its data object as depth 1
            // wherever it sits in the batch.
            handler.startObject(depth - 4);

            // Tell the JSON parser to use this handler to parse the rest of this data.
            handlerStack.pushHandler(handler, depth - 4);
        }

        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // A logging object pushed in startPair ends when depth 2 closes. Its parsed root is read
        // once here, then the handler is dropped.
        if (2 == depth)
        {
            // Check if the logging handler is available.
            if (loggingHandler != null)
            {
                // Grab the logging settings that were in this batch response.
                GPrimitive logging = loggingHandler.getRoot();
                if (logging.isObject())
                {
                    fileLevel = logging.getString(Helpers.staticString("file"));
                    debugLevel = logging.getString(Helpers.staticString("debug"));
                }
                loggingHandler = null;
            }
        }
        else if (4 == depth)
        {
            // We are finished with the current item, so remove it.
            if (endpoint != null)
            {
                // This runs only if an item was opened. Endpoints leave pendingEndpoints in the
                // order they were claimed, which keeps doneEndpoints in request order.
                doneEndpoints.addElement(endpoint);
                pendingEndpoints.removeElementAt(0);
            }
            endpoint = null;
        }
        return true;
    }

    @Override
    public boolean startPair(int depth, String name)
    {
        pairName = name;
        // A logging pair at depth 2 pushes a JsonEventHandler, so the whole logging value is built
        // as a tree instead of arriving through primitive().
        if ((2 == depth) && pairName.equals("logging"))
        {
            loggingHandler = new JsonEventHandler(handlerStack, depth);
            handlerStack.pushHandler(loggingHandler);
        }
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // pairName holds the name from the latest startPair, so each value is routed by its key
        // and depth: result at depth 1, and time, error and error_detail at depth 2.
        if (1 == depth)
        {
            if (pairName.equals("result"))
            {
                result = value.ownString(true);
            }
        }
        else if (2 == depth)
        {
            if (pairName.equals("time"))
            {
                _time = value.getLong();
            }
            else if (pairName.equals("error"))
            {
                error = value.ownString(true);
            }
            else if (pairName.equals("error_detail"))
            {
                errorDetail = value.ownString(true);
            }
        }
        return true;
    }

    private String pairName;
    private GApiEndpoint endpoint;
    private GVector<GApiEndpoint> pendingEndpoints;
    private GVector<GApiEndpoint> doneEndpoints;
    private JsonEventHandler loggingHandler;
    private GJsonHandlerStack handlerStack;

}
