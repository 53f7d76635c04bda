/*
 * Wraps a user as a person: the avatar is copied from the user once, at construction, and
 * getName() returns the user's nickname.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GUser;

class UserPerson extends PersonImpl
{
    /**
     * Usual constructor
     * 
     * @param user      User to use
     */
    public UserPerson(GUser user)
    {
        super();

        this.user = user;
        avatar = user.getAvatar();
    }

    /**
     * @docnotrequired
     */
    @Override
    public String getName()
    {
        return user.getNickname();
    }

    /**
     * @docnotrequired
     */
    public GUser getUser()
    {
        return user;
    }

    private GUser user;
}
