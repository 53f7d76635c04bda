/*
 * Listens to the tickets a group creates for its members. It asks the group to schedule an order
 * change when the event code has the 4 or the 2 flag set; other codes are ignored.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

class MembershipListener implements GEventListener {
    private GroupImpl group;

    public MembershipListener(GroupImpl group) {
        this.group = group;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object arg) {
        if ((code & 4) != 0) {
            group.scheduleOrderChange();
        } else if ((code & 2) != 0) {
            group.scheduleOrderChange();
        }
    }
}
