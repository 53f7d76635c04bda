/*
 * Parses the favorites reply from streamed JSON events into public fields that FavoritesRequest
 * reads: result, version, and the "data" object. The "data" object is collected by a nested
 * JsonEventHandler, pushed when its pair starts and read when the object ends.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonEventHandler;

/**
 * This class will hold the response of the favorites request.
 *
 */
/* package */ class FavoritesResponse extends JsonHandler
{
    public String version;
    private JsonEventHandler dataHandler;
    public GPrimitive data;

    /**
     * @see com.briroto.android.lib.JsonHandler#primitive(int, GJsonPrimitive)
     */
    @Override
    public boolean primitive(int dataType,
            GJsonPrimitive value)
    {
        // Which keys are read depends on dataType: "result" only under 1, and version, time, error
        // and error_detail only under 2, so a known key arriving with the other type is ignored.
        switch (dataType) {
        case 1:
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            }
            break;
        case 2:
            if (currentKey.equals("version")) {
                version = value.ownString(false);
            }
            else if (currentKey.equals("time")) {
                _time = value.getLong();
            }
            else if (currentKey.equals("error")) {
                error = value.ownString(true);
            }
            else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * @see com.briroto.android.lib.JsonHandler#startPair(int, String)
     */
    @Override
    public boolean startPair(int type, String key)
    {
        currentKey = key;
        if (2 == type) {
            if (currentKey.equals("data")) {
                // Pushing the handler onto the stack routes the events inside "data" to it, so the
                // nested values are collected into its root.
                dataHandler = new JsonEventHandler(handlerStack, type);
                handlerStack.pushHandler(dataHandler);
            }
        }
        return true;
    }

    /**
     * @see com.briroto.android.lib.JsonHandler#endObject(int)
     */
    @Override
    public boolean endObject(int dataType)
    {
        switch (dataType) {
        case 1:
            handlerStack.popHandler();
            break;
        case 2:
            // data stays null unless a "data" object pair was started earlier in the reply.
            if (null != dataHandler) {
                data = dataHandler.getRoot();
            }
            break;
        default:
            break;
        }

        return true;
    }
}
