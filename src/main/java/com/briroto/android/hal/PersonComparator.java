package com.briroto.android.hal;

import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.PersonLocal;

import java.util.Comparator;

class PersonComparator implements Comparator {

    /**
     * Compares two people by normalized name, then by person type.
     *
     * @param object1 The first object.
     * @param object2 The second object.
     * @return A negative, zero or positive value as the first object sorts before, equal to or after the second.
     */
    @Override
    public int compare(Object object1, Object object2) {
        // Both arguments must be GPerson instances, otherwise a ClassCastException is thrown.
        return comparePeople((GPerson) object1, (GPerson) object2);
    }

    /**
     * Compares two people by normalized name; local people come first among equal names.
     *
     * @param a The first person.
     * @param b The second person.
     * @return A negative, zero or positive value as the first person sorts before, equal to or after the second.
     */
    public int comparePeople(GPerson a, GPerson b) {
        // Null names go through safeStr before comparing. The comparison is case-sensitive.
        String name_a = Helpers.safeStr(a.getNormalizedName());
        String name_b = Helpers.safeStr(b.getNormalizedName());
        int compare = name_a.compareTo(name_b);
        if (compare == 0) {
            int type_a = typeRank(a.getClass());
            int type_b = typeRank(b.getClass());
            // The ranks are only 0 or 2, so the subtraction cannot overflow.
            compare = type_a - type_b;
        }
        return compare;
    }

    int typeRank(Class<? extends GPerson> clazz) {
        // Only the exact PersonLocal class ranks 0. Subclasses rank with everything else.
        return PersonLocal.class == clazz ? 0 : 2;
    }
}
