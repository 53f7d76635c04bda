/*
 * A base content provider that matches a URI by comparing its scheme, null-safely, with the one a
 * subclass sets; its stop does nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/*package*/ abstract class UriLoader implements GContentProvider
{
    protected void setScheme(String scheme)
    {
        _scheme = scheme;
    }

    public boolean isMatches(GUri uri)
    {
        return Helpers.safeEquals(_scheme, uri.getScheme());
    }

    public void stop()
    {
        // Do nothing
    }

    private String _scheme;
}
