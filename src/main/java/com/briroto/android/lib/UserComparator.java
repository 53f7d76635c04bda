/*
 * Comparator over GUser, adding no members of its own.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GUser;

import java.util.Comparator;

interface UserComparator extends Comparator<GUser>
{
}
