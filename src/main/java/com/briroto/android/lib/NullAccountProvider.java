/*
 * An account provider that does nothing: cancel and setAccountListener ignore their input, and
 * create returns false for every version.
 */
package com.briroto.android.lib;

class NullAccountProvider implements GAccountProvider
{
    //GAccountProvider
    public void cancel()
    {
    }

    public boolean create(String accountVersion)
    {
        return false;
    }

    public void setAccountListener(GAccountImportListener importListener)
    {
    }
}
