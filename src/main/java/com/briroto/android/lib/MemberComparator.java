package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;

/**
 * Orders group members: self first, then members with a ticket before those without, then active
 * tickets before inactive ones, then the newest start time first.
 */
public class MemberComparator implements GroupMemberComparator {
	@Override
	public int compare(GGroupMember lhs, GGroupMember rhs) {
		return compareMembers(lhs, rhs);
	}
	
	public int compareMembers(GGroupMember lhs, GGroupMember rhs) {
		int result = 0;
		// If user is self then should be ordered before any ticket
		if (true == lhs.getUser().isSelf()) {
			result = -1;
		} else if (true == rhs.getUser().isSelf()) {
			result = +1;
		} else {
			GTicket lhsTicket = lhs.getTicket();
			GTicket rhsTicket = rhs.getTicket();

			// Two members without tickets compare as equal (0).
			if (null == lhsTicket) { 
				if (null != rhsTicket) {
					result = +1;
				}
			} else if (null != rhsTicket) {
				// A ticket counts as active when any bit of mask 0x12 is set in its state.
				boolean lhsActive = ((lhsTicket.getState() & 0x12) != 0);
				boolean rhsActive = ((rhsTicket.getState() & 0x12) != 0);

				// If states differ then one is active and one is not and active state takes precedence
				if (lhsActive != rhsActive) {
					result = (lhsActive) ? -1 : +1;
				} else {
					// Otherwise sort on start time descending
					long lhsCreateTime = lhsTicket.getStartTime();
					long rhsCreateTime = rhsTicket.getStartTime();
					
					if (lhsCreateTime > rhsCreateTime) {
						result = -1;
					} else if (lhsCreateTime < rhsCreateTime) {
						result = +1;
					}
				}
			} else {
				// A member with a ticket comes before one without
				result = -1;
			}
		}

		return result;
	}

}
