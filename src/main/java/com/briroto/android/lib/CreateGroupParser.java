/*
 * Fills the fields of a group-creation reply from parsed JSON primitives: "result" when type is 1,
 * and the new group id, "time", "error" and "error_detail" when type is 2, for
 * CreateGroupRequest.process to read. It pops itself off the shared handler stack when an object
 * of type 1 ends.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class CreateGroupParser extends JsonHandler {
    public String groupId;

    @Override
    public boolean primitive(int type, GJsonPrimitive value) {
        switch (type) {
        case 1:
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            }
            break;
        case 2:
            if (currentKey.equals("id")) {
                groupId = value.ownString(true);
            } else if (currentKey.equals("time")) {
                _time = value.getLong();
            } else if (currentKey.equals("error")) {
                error = value.ownString(true);
            } else if (currentKey.equals("error_detail")) {
                errorDetail = value.ownString(true);
            }
            break;
        }
        return true;
    }

    @Override
    public boolean endObject(int type) {
        if (1 == type) {
            handlerStack.popHandler();
        }
        return true;
    }

}
