/*
 * Models a postal contact, keeping the address as given plus a trimmed, lowercased copy; its sort
 * rank is zero whatever the label.
 */
package com.briroto.android.lib;

public class ContactPostal extends BaseContact {
    public ContactPostal(String label, String address) {
        this.label = label;
        this.address = address;
        normalizedAddress = getNormalizedAddress(address);
    }


    @Override
    public int getType() {
        return GCP.CONTACT_POSTAL;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getSortRank() {
        return 0;
    }

    /**
     * Null stays null; only outer whitespace is trimmed, and inner spacing is kept.
     */
    static public String getNormalizedAddress(String address) {
        return (null != address) ? address.trim().toLowerCase() : null;
    }
}
