package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * GGroupInvite represents a group invite.
 */
public interface GGroupInvite extends GCommon {
    /**
     * Returns the group name.
     * @return the group name
     */
    public String getGroupName();

    /**
     * Returns the invite.
     * @return the invite
     */
    public GInvite getInvite();
} /* end GGroupInvite */
