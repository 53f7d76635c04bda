/*
 * Parses a link reply with JsonListener state that this class does not declare itself (currentKey,
 * handlerStack, result, error, errorDetail, _time). It takes "result" at level 1 and "time",
 * "error" and "error_detail" at level 2. At level 3 an "account" object gets a new LinkedAccount
 * with state 2, and a LinkedAccountJsonHandler is pushed to fill it.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

public class LinkAccountResponse extends JsonListener
{
    @Override
    public boolean startObject(int level)
    {
        switch (level)
        {
            case 3:
                if (currentKey.equals("account"))
                {
                    // The type starts null; the pushed handler sets it from the object's "type"
                    // key.
                    account = new LinkedAccount(null);
                    account.setState(2);
                    // The pushed handler pops itself when the level-3 object closes, returning
                    // control to this listener.
                    handlerStack.pushHandler(new LinkedAccountJsonHandler(handlerStack, level, account));
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        switch (level)
        {
            case 1:
                // Pops the top handler off the stack when the level-1 object closes.
                handlerStack.popHandler();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive jsonPrimitive)
    {
        switch (level)
        {
            case 1:
                {
                    if (currentKey.equals("result"))
                    {
                        // Only a "result" key at level 1 is stored; other level-1 primitives are
                        // ignored.
                        result = jsonPrimitive.ownString(true);
                    }
                    break;
                }
            case 2:
                {
                    if (currentKey.equals("time"))
                    {
                        // Each recognised key breaks out at once, so the later key tests are
                        // skipped.
                        _time = jsonPrimitive.getLong();
                        break;
                    }
                    if (currentKey.equals("error"))
                    {
                        error = jsonPrimitive.ownString(true);
                        break;
                    }
                    if (currentKey.equals("error_detail"))
                    {
                        errorDetail = jsonPrimitive.ownString(true);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    //members
    public GLinkedAccountPrivate account = null;
}
