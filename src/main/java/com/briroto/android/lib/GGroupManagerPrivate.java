/*
 * Internal group bookkeeping: groups are added, removed or held as pending, and pending ones are
 * found by group ID. Per-group calls create invites, view a group, list its events or leave it.
 * start and stop tie the manager to the private briroto instance.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroup;
import com.briroto.android.api.GGroupManager;

public interface GGroupManagerPrivate extends GGroupManager
{
    public void start(GBrirotoPrivate briroto);
    public void stop();

    public GGroup findPendingGroupByGroupId(String groupId);
    public void addPendingGroup(GGroupPrivate group);
    public void removeGroup(GGroupPrivate group);
    public void addGroup(GGroupPrivate group);

    public void createInvite(GGroupPrivate group, GInvitePrivate invite);
    public void viewGroup(GGroupPrivate group);
    public void groupEvents(GGroupPrivate group);
    public void leaveGroup(GGroupPrivate group);

    public void checkServerSyncComplete();
}
