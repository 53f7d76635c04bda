/*
 * Models an email contact, keeping the address as given plus a trimmed, lowercased copy for
 * comparison; every email gets sort rank zero.
 */
package com.briroto.android.lib;

public class ContactEmail extends BaseContact {
    public ContactEmail(String label, String address) {
        this.label = label;
        this.address = address;
        normalizedAddress = getNormalizedAddress(address);
    }

    @Override
    public int getType() {
        return GCP.CONTACT_EMAIL;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getSortRank() {
        return 0;
    }

    static public String getNormalizedAddress(String address) {
        return (null != address) ? address.trim().toLowerCase() : null;
    }
}
