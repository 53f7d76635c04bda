/*
 * License manager that always reports a full license and does nothing when a license download
 * finishes or fails.
 */
package de.velravik.license;

import android.content.Context;

public class LicenseManagerIW extends LicenseManager
{

    public LicenseManagerIW(Context c)
    {
        super(c);
    }

    @Override
    public boolean isFullLicense()
    {
        return true;
    }

    /**
     * Empty, so download results change no state.
     */
    @Override
    public void downloadFinished(String result, Object user)
    {
    }

    @Override
    public void downloadError(int error, Object user)
    {
    }

}
