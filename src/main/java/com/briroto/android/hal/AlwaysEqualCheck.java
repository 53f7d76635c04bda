/*
 * A checker whose equals returns true for any argument; ConnectivityCheck installs it when the
 * network-state permission is missing.
 */
package com.briroto.android.hal;

class AlwaysEqualCheck
{
    AlwaysEqualCheck()
    {
    }

    @Override
    public boolean equals(Object o)
    {
        return true;
    }

}
