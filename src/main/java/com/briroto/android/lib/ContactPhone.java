/*
 * Models a phone contact, keeping the address as given plus a copy reduced to digits and plus
 * signs, and ranking each entry by its label through the static helper.
 */
package com.briroto.android.lib;

public class ContactPhone extends BaseContact {
    public ContactPhone(String label, String address) {
        this.label = label;
        this.address = address;
        normalizedAddress = getNormalizedAddress(address);
    }


    @Override
    public int getType() {
        return GCP.CONTACT_PHONE;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getSortRank() {
        return getSortRank(label);
    }

    static public String getNormalizedAddress(String address) {
        String normalizedAddress = null;
        if (null != address) {
            // keep only digits and + signs
            int i;
            int length = address.length();
            StringBuilder result = new StringBuilder(length);
            char c, digits[] = address.toCharArray();

            for (i = 0; i < length; ++i) {
                c = digits[i];
                // Every other character is dropped, so "+1 (555) 010-2" becomes "+15550102"; null
                // stays null, and an address with no digits or plus signs gives an empty string.
                if (((c >= '0') && (c <= '9')) || (c == '+')) {
                    result.append(c);
                }
            }
            normalizedAddress = result.toString();
        }
        return normalizedAddress;
    }

    /**
     * Label matching ignores case: mobile gives 0, iphone 1, work 2, and any other or null label
     * gives 10.
     */
    static public int getSortRank(String label) {
        int rank = 10;
        if (null != label) {
            if (label.equalsIgnoreCase("mobile")) {
                rank = 0;
            } else if (label.equalsIgnoreCase("iphone")) {
                rank = 1;
            } else if (label.equalsIgnoreCase("work")) {
                rank = 2;
            }
        }
        return rank;
    }
}
