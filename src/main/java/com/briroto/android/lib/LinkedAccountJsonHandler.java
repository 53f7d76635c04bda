/*
 * Fills one GLinkedAccountPrivate from the JSON object at the level it was pushed for. startPair
 * remembers the last key, and primitive copies values at that same level into the account.
 * "status" maps ok to 1 and refresh_required to 2, and "auth_enabled" maps true to 1 and false to
 * 2. When its own object closes, the handler pops itself from the stack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class LinkedAccountJsonHandler extends JsonHandlerBasic
{
    public LinkedAccountJsonHandler(GJsonHandlerStack handlerStack, int level, GLinkedAccountPrivate account)
    {
        this.handlerStack = handlerStack;
        this.level = level;
        this.account = account;
    }

    public boolean startObject(int level)
    {
        return true;
    }

    public boolean endObject(int level)
    {
        // Only the end of the object at its own level pops the handler; nested objects closing
        // inside it leave it in place.
        if (this.level == level)
        {
            handlerStack.popHandler();
        }
        return true;
    }

    public boolean startPair(int level, String key)
    {
        currentKey = key;
        return true;
    }

    public boolean primitive(int level, GJsonPrimitive value)
    {
        // Values at other nesting levels, or with no account to fill, are ignored and parsing
        // continues.
        if ((this.level != level) || (null == account))
            return true;
        if (currentKey.equals("type"))
        {
            account.setType(value.ownString(true));
        }
        else if (currentKey.equals("id"))
        {
            account.setId(value.ownString(true));
        }
        else if (currentKey.equals("username"))
        {
            account.setUserName(value.ownString(true));
        }
        else if (currentKey.equals("displayname"))
        {
            account.setDisplayName(value.ownString(true));
        }
        else if (currentKey.equals("status"))
        {
            String accountStatus = value.getString(true);
            // Any other status string leaves the status unchanged, 0 for a new account.
            if (accountStatus.equals("ok"))
            {
                account.setStatus(1);
            }
            else if (accountStatus.equals("refresh_required"))
            {
                account.setStatus(2);
            }
        }
        else if (currentKey.equals("auth_enabled"))
        {
            // Login is never left at 0 when the key is present: 1 for true, 2 for false.
            if (value.getBool())
            {
                account.setLogin(1);
            }
            else
            {
                account.setLogin(2);
            }
        }
        return true;
    }

    //members
    private GJsonHandlerStack handlerStack;
    private int level;
    private GLinkedAccountPrivate account;
    private String currentKey;
}
