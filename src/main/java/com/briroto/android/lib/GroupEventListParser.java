/*
 * Collects group events from a parsed JSON reply into a list, along with the "next" value the
 * caller stores on the group. Each object of type 4 starts a new GroupEventRecord, whose fields
 * are filled from the "type", "member" and "invite" keys. On close, the record is kept only if it
 * has a type. The parser pops itself off the handler stack when an object of type 2 ends.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupEventListParser extends JsonHandler {
    public long next = 0;
    public GVector<GroupEvent> events = new GVector<GroupEvent>();
    public GroupEvent current;

    public GroupEventListParser() {
    }

    @Override
    public boolean primitive(int type, GJsonPrimitive value) {
        switch (type) {
        case 4:
            if (currentKey.equals("type")) {
                current.type = value.ownString(true);
            } else if (currentKey.equals("member")) {
                current.memberId = value.ownString(true);
            } else if (currentKey.equals("invite")) {
                current.inviteCode = value.ownString(true);
            }
            break;
        case 2:
            if (currentKey.equals("next")) {
                next = value.getLong();
            }
            break;
        }
        return true;
    }

    @Override
    public boolean startObject(int type) {
        switch (type) {
        case 4:
            current = new GroupEventRecord();
            // The invite code starts as the helper's empty string, so an event without an "invite"
            // key does not leave it null.
            current.inviteCode = Helpers.emptyString();
            break;
        }
        return true;
    }

    @Override
    public boolean endObject(int type) {
        boolean ret = true;
        switch (type) {
        case 4:
            if (!Helpers.isEmpty(current.type)) {
                events.addElement(current);
            }
            break;
        case 2:
            // This handler takes over full control of the stack from the parent, so the parent can't be
            // responsible for cleanup.

            handlerStack.popHandler();
            break;
        }
        return ret;
    }
}
