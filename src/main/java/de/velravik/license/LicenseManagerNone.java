/*
 * A LicenseManager whose download callbacks ignore every result and error, so downloads add
 * nothing to the base class's checks.
 */
package de.velravik.license;

import android.content.Context;

/**
 * License manager of the app versions without an app licence of their own: the base checks only.
 */
public class LicenseManagerNone extends LicenseManager
{

    public LicenseManagerNone(Context c)
    {
        super(c);
    }

    @Override
    public void downloadFinished(String result, Object user)
    {
    }

    @Override
    public void downloadError(int error, Object user)
    {
    }

}
