package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;

import java.util.Comparator;

/**
 * This is just a naming differentiator.
 */
interface GroupMemberComparator extends Comparator<GGroupMember> {}
