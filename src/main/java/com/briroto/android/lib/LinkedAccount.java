/*
 * A mutable record for one linked account: type, numeric state, status and login, id, names and
 * server error. merge overwrites fields from another account of the same type, but only where that
 * account holds a non-zero or non-null value.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;
import com.briroto.android.hal.Helpers;

class LinkedAccount implements GLinkedAccountPrivate
{
    //ctor
    public LinkedAccount(String type)
    {
        this.type = type;
        // Zero counts as "not set", which is what merge relies on to skip fields.
        state = 0;
        status = 0;
        login = 0;
    }

    //interface implementation
    public String getType()
    {
        return type;
    }

    public int getState()
    {
        return state;
    }

    public int getStatus()
    {
        return status;
    }

    public String getId()
    {
        return id;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getDisplayName()
    {
        // The display name is kept in _name.
        return _name;
    }

    public GServerError getError()
    {
        return error;
    }

    public int getLogin()
    {
        return login;
    }

    public void setType(String value)
    {
        type = value;
    }

    public void setState(int value)
    {
        state = value;
    }

    public void setStatus(int value)
    {
        status = value;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setDisplayName(String value)
    {
        _name = value;
    }

    public void setLogin(int login)
    {
        this.login = login;
    }

    public void setError(GServerError error)
    {
        this.error = error;
    }

    /**
     * Does nothing unless both types match by Helpers.safeEquals. For example, if this state is 2,
     * the other's state is 0 and the other's id is "abc", state stays 2 and id becomes "abc".
     */
    public void merge(GLinkedAccountPrivate other)
    {
        //sanity check
        if (!Helpers.safeEquals(type, other.getType()))
            return;

        //merge together values
        int temp;
        if (0 != (temp = other.getState()))
            state = temp;
        if (0 != (temp = other.getStatus()))
            status = temp;
        String stringSwap;
        if (null != (stringSwap = other.getId()))
            id = stringSwap;
        if (null != (stringSwap = other.getUserName()))
            userName = stringSwap;
        if (null != (stringSwap = other.getDisplayName()))
            _name = stringSwap;
        if (0 != (temp = other.getLogin()))
            login = temp;
        GServerError otherError = null;
        // A null error is skipped, so merge never clears an existing error.
        if (null != (otherError = other.getError()))
            error = otherError;
    }

    //members
    private String type;
    private int state;
    private int status;
    private String id;
    private String userName;
    private String _name;
    private int login;
    private GServerError error;
}
