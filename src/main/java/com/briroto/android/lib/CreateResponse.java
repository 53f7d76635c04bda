/*
 * Parses a response into the result, user id, password, time and error fields by key name. User id
 * and password default to empty strings. Closing the depth-1 object pops the handler off the
 * shared stack.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

public class CreateResponse extends JsonHandler
{
    public CreateResponse()
    {
        // Set response defaults
        userId = Helpers.emptyString();
        password = Helpers.emptyString();
    }

    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // Matching ignores depth, so a nested key named result, id or password at any level
        // overwrites the value stored so far.
        if (currentKey.equals("result"))
        {
            result = value.ownString(true);
        }
        else if (currentKey.equals("id"))
        {
            userId = value.ownString(true);
        }
        else if (currentKey.equals("password"))
        {
            password = value.ownString(true);
        }
        else if (currentKey.equals("time"))
        {
            _time = value.getLong();
        }
        else if (currentKey.equals("error"))
        {
            error = value.ownString(true);
        }
        else if (currentKey.equals("error_detail"))
        {
            errorDetail = value.ownString(true);
        }
        return true;
    }

    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            handlerStack.popHandler();
        }
        return true;
    }

    // User id and password from the server
    public String userId;
    public String password;
}
