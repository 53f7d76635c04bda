package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Sorts people by name, with the key order chosen by the constructor value.
 */
public class PersonNameComparator implements PersonComparator
{
    @Override
    public int compare(GPerson object1, GPerson object2)
    {
        // Any non-GPerson argument throws ClassCastException.
        GPerson person1 = object1;
        GPerson person2 = object2;
        return comparePersons(person1, person2);
    }

    /**
     * 1 tries first name, then last name, then company. 2 compares the normalized full name, with
     * null as the safeStr value. Any other value tries last name, then first name, then company.
     */
    public PersonNameComparator(int sort)
    {
        sortOrder = sort;
    }

    public int comparePersons(GPerson left, GPerson right)
    {
        int result = 0;

        // Each side falls back down its chain on its own, so one person's last name can be
        // compared with another's company.
        if ((sortOrder != 1) && (sortOrder != 2))
        {
            // See if we have a last name
            String first = left.getNormalizedLastName();
            if (null == first)
            {
                // See if we have a first name
                first = left.getNormalizedFirstName();
                if (null == first)
                {
                    // Use company as the sort name
                    first = left.getNormalizedCompany();
                }
            }

            // See if we have a last name
            String second = right.getNormalizedLastName();
            if (null == second)
            {
                // See if we have a first name
                second = right.getNormalizedFirstName();
                if (null == second)
                {
                    // Use company as the sort name
                    second = right.getNormalizedCompany();
                }
            }

            // If both have names, perform the comparison
            if ((null != first) && (null != second))
            {
                // A person with any sort name comes before one with none. Two people without names
                // compare as 0 (equal).
                result = Platform.compareStrings(first, second);
            }
            else if  (null != first)
            {
                // Keep the person with names first
                result = -1;
            }
            else if  (null != second)
            {
                // Keep the person with names first
                result = 1;
            }
        }
        else if (sortOrder == 1)
        {
            // See if we have a first name
            String first = left.getNormalizedFirstName();
            if (null == first)
            {
                // See if we have a last name
                first = left.getNormalizedLastName();
                if (null == first)
                {
                    // Use company as the sort name
                    first = left.getNormalizedCompany();
                }
            }

            // See if we have a first name
            String second = right.getNormalizedFirstName();
            if (null == second)
            {
                // See if we have a last name
                second = right.getNormalizedLastName();
                if (null == second)
                {
                    // Use company as the sort name
                    second = right.getNormalizedCompany();
                }
            }

            // If both have names, perform the comparison
            if ((null != first) && (null != second))
            {
                // Same rule as the last-name branch: a named person sorts first, and two unnamed
                // people are equal.
                result = Platform.compareStrings(first, second);
            }
            else if  (null != first)
            {
                // Keep the person with names first
                result = -1;
            }
            else if  (null != second)
            {
                // Keep the person with names first
                result = 1;
            }
        }
        else
        {
            // Get left normalized name
            String first = left.getNormalizedName();

            // Get right normalized name
            String second = right.getNormalizedName();

            // Perform comparison
            result = Platform.compareStrings(Helpers.safeStr(first), Helpers.safeStr(second));
        }

        return result;
    }

    private int sortOrder;

}
