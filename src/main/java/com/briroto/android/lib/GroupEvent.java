/*
 * Holds one group event as parsed from the server: its type string, the member's user id and an
 * invite code.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public class GroupEvent implements GCommon {
    public String memberId;
    public String inviteCode;
    public String type;
}
