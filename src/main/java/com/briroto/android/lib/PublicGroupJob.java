/*
 * Pairs a group name with an invite and returns both unchanged through the GGroupInvite getters;
 * it does nothing else.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupInvite;
import com.briroto.android.api.GInvite;

class PublicGroupJob implements GGroupInvite {
    private String _name;
    private GInvite invite;

    public PublicGroupJob(String name, GInvite invite) {
        _name = name;
        this.invite = invite;
    }

    @Override
    public String getGroupName() {
        return _name;
    }

    @Override
    public GInvite getInvite() {
        return invite;
    }
}
