/*
 * Collects user fields from JSON parser callbacks. primitive() matches currentKey within the case
 * chosen by the key argument (1, 2 or 3) and stores the value in a public field that UserFetchJob
 * reads. endObject pops the handler only for key 1.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class UserJsonListener extends JsonListener
{
    public String nickname;
    public String avatarUrl;
    /**
     * 0 stands for "not received", and UserFetchJob skips updating on 0.
     */
    public long accountCreationTime = 0;
    public String favoritesVersion;

    public UserJsonListener()
    {
        super();
    }

    @Override
    public boolean primitive(int key, GJsonPrimitive value)
    {
        switch (key) {
            case 1:
                if (currentKey.equals("result")) {
                    result = value.ownString(true);
                }
                break;
            case 2:
                if (currentKey.equals("name")) {
                    nickname = value.ownString(false);
                } else if (currentKey.equals("avatar")) {
                    avatarUrl = value.ownString(false);
                } else if (currentKey.equals("account_created")) {
                    accountCreationTime = value.getLong();
                } else if (currentKey.equals("time")) {
                    // This is stored in the inherited _time field; the class itself does not read
                    // it.
                    _time = value.getLong();
                } else if (currentKey.equals("error")) {
                    error = value.ownString(true);
                } else if (currentKey.equals("error_detail")) {
                    errorDetail = value.ownString(true);
                }
                break;
            case 3:
                // favorites data version
                if (currentKey.equals("favorites")) {
                    favoritesVersion = value.ownString(false);
                }
                break;
            default:
                break;
        }

        // It always returns true, so unknown keys and unknown key values are ignored rather than
        // rejected.
        return true;
    }

    @Override
    public boolean endObject(int key)
    {
        switch (key) {
            case 1:
                // Only an object ending under key 1 pops the handler stack, and every other key
                // leaves it unchanged.
                handlerStack.popHandler();
                break;
            default:
                break;
        }
        return true;
    }
}
