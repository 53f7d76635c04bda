/*
 * Parses a linked-accounts reply by nesting level. An "items" array at level 3 creates
 * linkedAccounts, and each object at level 4 becomes a LinkedAccount in state 2, filled by a
 * pushed LinkedAccountJsonHandler. Primitives at levels 1 and 2 set result, time, error and
 * errorDetail.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonPrimitive;

public class LinkedAccountsParser extends JsonHandler
{
    public GVector<GLinkedAccount> linkedAccounts = null;

    @Override
    public boolean startArray(int level)
    {
        if (3 == level) {
            // Without an items array, linkedAccounts stays null and level-4 objects are ignored.
            if (currentKey.equals("items")) {
                linkedAccounts = new GVector<GLinkedAccount>();
            }
        }
        return true;
    }

    @Override
    public boolean endArray(int level)
    {
        return true;
    }

    @Override
    public boolean startObject(int level)
    {
        if (4 == level && linkedAccounts != null) {

            GLinkedAccountPrivate linkedAccount = new LinkedAccount(null);
            linkedAccount.setState(2);

            handlerStack.pushHandler(new LinkedAccountJsonHandler(handlerStack, level, linkedAccount));
            // The account is stored before its fields are parsed; the pushed handler fills it in
            // place.
            linkedAccounts.addElement(linkedAccount);
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if (1 == level) {
            // Closing the outermost object pops the top handler off the shared stack.
            handlerStack.popHandler();
        }
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive primitive)
    {
        switch (level)
        {
            case 1:
                if (currentKey.equals("result")) {
                    result = primitive.ownString(true);
                }
                break;

            case 2:
                if (currentKey.equals("time")) {
                    _time = primitive.getLong();
                } else if (currentKey.equals("error")) {
                    error = primitive.ownString(true);
                } else if (currentKey.equals("error_detail")) {
                    errorDetail = primitive.ownString(true);
                }
                break;

            default:
                break;
        }
        return true;
    }
}
