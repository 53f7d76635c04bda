/*
 * Parses the reply to a group events request. When it sees the "type" key at type 2, it hands the
 * rest of the parse to a sub-parser pushed onto the shared handler stack: a GroupInfoParser for
 * "group" or a GroupEventListParser for "events". Other keys fill the inherited result, time and
 * error fields. GroupPostEndpoint tells which payload arrived by which of the two result fields is
 * non-null.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupResponseParser extends JsonHandler {
    public GroupInfoParser groupResult;
    public GroupEventListParser eventsResult;

    @Override
    public boolean primitive(int type, GJsonPrimitive value) {
        switch (type) {
        case 1:
            if (currentKey.equals("result")) {
                result = value.ownString(true);
            }
            break;
        case 2:
            if (currentKey.equals("type")) {
                String dataType = value.getString(true);
                if (dataType.equals("group")) {
                    groupResult = new GroupInfoParser(2);
                    // Sharing the stack lets the sub-parser pop itself when its own object ends,
                    // returning control to this handler.
                    groupResult.handlerStack = handlerStack;
                    handlerStack.pushHandler(groupResult);
                } else if (dataType.equals("events")) {
                    eventsResult = new GroupEventListParser();
                    eventsResult.handlerStack = handlerStack;
                    handlerStack.pushHandler(eventsResult);
                } else {
                    // An unknown payload type is recorded as a failure, so process does not see
                    // "ok" from this step.
                    result = Helpers.staticString("failure");
                    error = Helpers.staticString("group");
                }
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
            // This handler takes over full control of the stack from the parent, so the parent can't be
            // responsible for cleanup.

            handlerStack.popHandler();
        }
        return true;
    }

}
