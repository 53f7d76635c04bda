package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonEventHandler;

/**
 * This class will provide an object to hold the server response from a call to
 * retrieve an access token from the server.
 *
 */
/* package */ class LoggingConfigResponse extends JsonHandler
{
    /**
     * The access token from the server
     */
    public String accessToken;

    /**
     * The time the access token expires in, in milliseconds
     */
    public long expiresInMillis;

    /**
     * The "file" value of the logging object
     */
    public String fileName;

    /**
     * The "debug" value of the logging object
     */
    public String debugConfig;

    /**
     * The "config" value from the server
     */
    public String config;

    /**
     * Container holding the data
     */
    private JsonEventHandler dataHandler;

    /**
     * Constructor
     */
    public LoggingConfigResponse()
    {
        // accessToken and config start empty rather than null; fileName and debugConfig stay null
        // unless a "logging" object supplies them.
        accessToken = Helpers.emptyString();
        expiresInMillis = 0;
        config = Helpers.emptyString();

    }

    /**
     * @see com.briroto.android.lib.JsonHandler#primitive(int, GJsonPrimitive)
     */
    @Override
    public boolean primitive(int dataType, GJsonPrimitive value)
    {
        if (currentKey.equals("result")) {
            result = value.ownString(true);
        }
        else if (currentKey.equals("access_token")) {
            accessToken = value.ownString(true);
        }
        else if (currentKey.equals("expires_in")) {
            // Given in seconds and stored in milliseconds, so 3600 becomes 3600000.
            expiresInMillis = value.getLong() * 1000;
        }
        else if (currentKey.equals("error")) {
            error = value.ownString(true);
        }
        else if (currentKey.equals("error_detail")) {
            errorDetail = value.ownString(true);
        }
        else if (currentKey.equals("time")) {
            _time = value.getLong();
        }
        else if (currentKey.equals("config")) {
            config = value.ownString(true);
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
            // Only a "logging" object gets a nested handler to collect it.
            if (currentKey.equals("logging")) {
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
        if (1 == dataType) {
            // Ending a type 1 object pops the handler.
            handlerStack.popHandler();
        }
        else if (2 == dataType) {
            if (null != dataHandler) {
                GPrimitive root = dataHandler.getRoot();
                // "file" and "debug" are read only when the collected root is an object.
                if (root.isObject()) {
                    fileName = root.getString(Helpers.staticString("file"));
                    debugConfig = root.getString(Helpers.staticString("debug"));
                }
                // Reset so a later type 2 object end does not read this root again.
                dataHandler = null;
            }
        }
        return true;
    }
}
