/*
 * Parses the JSON reply to a pairing confirmation, keeping the result, error and error-detail
 * strings and the server time found under their keys.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class PairingConfirmResponse extends JsonHandler
{
    public PairingConfirmResponse()
    {
    }

    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // Keys other than the four checked are ignored, and true is returned for every value.
        if (currentKey.equals("result")) {
            result = value.ownString(true);
        } else if (currentKey.equals("time")) {
            _time = value.getLong();
        } else if (currentKey.equals("error")) {
            error = value.ownString(true);
        } else if (currentKey.equals("error_detail")) {
            errorDetail = value.ownString(true);
        }

        return true;
    }

    public boolean endObject(int depth)
    {
        if (1 == depth) {
            // Remove handler so we don't get any secondary markers
            handlerStack.popHandler();
        }
        return true;
    }

    public String status;
    public String message;
    public long serverTime = 0;
}
