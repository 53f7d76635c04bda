package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;

/**
 * Pairs a GUser with a GDataRow message. Both references are set once in the constructor and only
 * read back, without copying or null checks.
 */
class UserMessageImpl implements GUserMessage
{
    /**
     * Constructor.
     */
    public UserMessageImpl(GUser user, GDataRow message)
    {
        _user = user;
        _message = message;
    }

    public GUser getUser()
    {
        return(_user);
    }

    public GDataRow getMessage()
    {
        return(_message);
    }

    private GUser _user;

    private GDataRow _message;
}
