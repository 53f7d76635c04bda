/*
 * Streams the pairing-code reply into fields that PairingCodeRequest reads. On an "ok" result it
 * copies code and expires into its config; otherwise it builds a ServerError from error and
 * error_detail.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

/* package */ class PairingCodeResponse extends JsonHandler
{
    /**
     * @see com.briroto.android.lib.JsonHandler#primitive(int, GJsonPrimitive)
     */
    @Override
    public boolean primitive(int dataType, GJsonPrimitive value)
    {
        // Keys are matched by name alone, whatever the dataType; unknown keys are ignored and
        // every call returns true.
        if (currentKey.equals("result")) {
            result = value.ownString(true);
        }
        else if (currentKey.equals("type")) {
            type = value.ownString(true);
        }
        else if (currentKey.equals("code")) {
            code = value.ownString(true);
        }
        else if (currentKey.equals("expires")) {
            // expires keeps the raw long from the reply, with no unit conversion.
            expires = value.getLong();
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

        return true;
    }

    /**
     * @see com.briroto.android.lib.JsonHandler#endObject(int)
     */
    @Override
    public boolean endObject(int dataType)
    {
        // Only dataType 1 pops the handler stack; other object endings leave it unchanged.
        if (1 == dataType) {
            handlerStack.popHandler();
        }

        return true;
    }

    /**
     * Pairing code
     */
    public String code;

    /**
     * Pairing type
     */
    public String type;

    /**
     * Expiration value from the response.
     */
    public long expires;
}
