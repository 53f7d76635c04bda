/*
 * Stores fields of a server response from JSON callbacks and pops the handler stack once the
 * object at depth 1 closes. A key is acted on only under its own type number, and unknown keys are
 * ignored.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Handler for parsing a standard response from the server.
 */
class ApiResponse extends JsonListener
{
    /**
     * Protocol version of the response
     */
    public String   version;

    /**
     * Default constructor.
     */
    public ApiResponse()
    {
    }

    @Override
    public boolean primitive(int type, GJsonPrimitive value)
    {
        switch (type)
        {
            // Under type 1 only the "result" key is kept, as an owned string.
            case 1:
            {
                if (key.equals("result"))
                {
                    result = value.ownString(true);
                }
                break;
            }

            // Under type 2, "time" is read as a long, while "version", "error" and "error_detail"
            // are stored as owned strings.
            case 2:
            {
                if (key.equals("version"))
                {
                    version = value.ownString(true);
                }
                else if (key.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (key.equals("error"))
                {
                    error = value.ownString(true);
                }
                else if (key.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                }
                break;
            }
        }
        // Returns true in every case, whatever the key or type.
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        switch (depth)
        {
            // Only the depth-1 object closing pops the handler stack. Nested objects leave it as
            // it is.
            case 1:
            {
                handlerStack.popHandler();
                break;
            }
        }
        return true;
    }
}
