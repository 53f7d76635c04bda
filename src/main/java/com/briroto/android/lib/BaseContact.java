/*
 * Holds a contact's label, raw address and normalized address for subclasses to fill in, and
 * exposes getters for both addresses only.
 */
package com.briroto.android.lib;

/*package*/ abstract class BaseContact extends AbstractContact
{
    public String getAddress()
    {
        return address;
    }

    public String getNormalizedAddress()
    {
        return normalizedAddress;
    }

    protected String    label;
    protected String    address;
    protected String    normalizedAddress;
}
