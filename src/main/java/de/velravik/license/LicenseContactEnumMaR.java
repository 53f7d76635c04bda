package de.velravik.license;

/**
 * Contact Enumeration Mapandroid-Request types
 * Enumeration contact types with integer value
 */
public enum LicenseContactEnumMaR
{
    /**
     * Query
     */
    QUERY(0),

    /**
     * Logging
     */
    LOG(1),

    /**
     * Inapp-Purchase
     */
    IAP_PURCHASE(2),

    /**
     * Inapp-Information
     */
    IAP_INFO(3),

    /**
     * Inapp-Check/Test
     */
    IAP_TEST(4);

    /**
     * constructor
     * @param x param value to use
     */
    LicenseContactEnumMaR(int x)
    {
        // Each constant's value equals its ordinal, so getValue() and getByInt() agree until
        // setValue() changes a value.
        this.x = x;
    }

    /**
     * Retrieve attached value of this enum
     * @return attached value. CAUTION: even enums WITHOUT attached value will return a value here
     */
    public int getValue()
    {
        return this.x;
    }

    /**
     * Retrieve enumeration by integer value
     * @param ordinal enum ordinal value (index in enumeration)
     * @return enumer ation at given ordinal value. (referencing enum by its position in enum list!)
     */
    public static LicenseContactEnumMaR getByInt(int ordinal)
    {
        // Looks up by position, not by the attached value; a negative or too large ordinal throws
        // ArrayIndexOutOfBoundsException.
        return LicenseContactEnumMaR.values()[ordinal];
    }

    /**
     * Setter
     * @param x int to set
     */
    public void setValue(int x)
    {
        // Changes the value on the shared enum constant, so every user of that constant sees it.
        this.x = x;
    }

    /**
     * int field
     */
    private int x = 0;
}
