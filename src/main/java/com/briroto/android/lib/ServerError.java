/*
 * Holds an error's type, message, details and an optional extra value for callers of GServerError;
 * each getter returns the stored field.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GServerError;

class ServerError implements GServerError
{
    /**
     * Leaves extraParam null, so getExtraParam returns null for errors built this way.
     */
    public ServerError(int type, String error, String errorDetails)
    {
        _type = type;
        this.error = error;
        this.errorDetails = errorDetails;
    }

    public ServerError(int type, final String error, final String errorDetails, final Object extraParam)
    {
        _type = type;
        this.error = error;
        this.errorDetails = errorDetails;
        this.extraParam = extraParam;
    }

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public String getError()
    {
        return error;
    }

    @Override
    public Object getExtraParam()
    {
        return extraParam;
    }

    @Override
    public String getErrorDetails()
    {
        return errorDetails;
    }

    private int _type;
    private String error;
    private String errorDetails;
    private Object extraParam;
}
