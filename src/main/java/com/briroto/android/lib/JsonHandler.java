package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Base response handler. result, error and errorDetail start empty so process can call equals on
 * them even when the response never set them.
 */
class JsonHandler extends JsonHandlerBasic
{
    public GJsonHandlerStack handlerStack;
    public String currentKey;
    public String result;
    public String error;
    public String errorDetail;
    public long _time;

    //  Constructor.
    public JsonHandler()
    {
        //  Initialize ivars.
        currentKey = Helpers.emptyString();
        result = Helpers.emptyString();
        error = Helpers.emptyString();
        errorDetail = Helpers.emptyString();
        _time = 0;
    }

    //  Interface functions.
    public boolean startPair(int level, String key)
    {
        //  Store the key for use by primitive().
        currentKey = key;

        //  All done.
        return true;
    }

    /**
     * Between pairs currentKey is null until the next startPair sets it.
     */
    public boolean endPair(int level)
    {
        //  Clear the key.
        currentKey = null;

        //  All done.
        return true;
    }
}
