/*
 * Keeps the library's group lists: joined groups in groups with the self group at index 0,
 * invitations waiting in pendingGroups, and a reference count per tracked group. start() adds the
 * self group, restores public groups from the groups_v2 store, then either asks the server for the
 * group list or checks sync at once. Adding and removing groups saves the public ones, re-checks
 * whether every non-self group has reached state 4, and fires GROUPS events through a CommonSink.
 * Server work is sent as endpoints through the ServerPost taken at start(), and isSynced() needs
 * both groupsReady and syncDone, which may be set later on the handler thread.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroup;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class GroupManagerImpl implements GGroupManagerPrivate {
    /**
     * Groups awaiting accept or discard; they are never saved and never counted toward sync.
     */
    private GVector<GGroup>                   pendingGroups;
    /**
     * After start(), index 0 holds the self group; save() and markSyncedIfReady skip that index.
     */
    private GVector<GGroup>                   groups;
    /**
     * Per-group tracking counts; the count after each increment or decrement is passed on to the
     * group.
     */
    private RefCounter<GGroup>               trackedGroups;
    private CacheIndexFile                    groupStore;
    private CommonSink                        eventSink;
    private GServerPost                       serverPost;
    private GBrirotoPrivate                   _briroto;
    private GGroupPrivate                     selfGroup;
    /**
     * Set once every non-self group is in state 4; syncDone is set separately, possibly later,
     * when the synced event is delivered.
     */
    private boolean                           groupsReady;
    private boolean                           syncDone;

    public GroupManagerImpl() {
        pendingGroups = new GVector<GGroup>();
        groups        = new GVector<GGroup>();
        trackedGroups = new RefCounter<GGroup>();
        groupStore    = new CacheIndexFile();
        eventSink     = new CommonSink(Helpers.staticString("GroupManager"));
        groupsReady   = false;
        syncDone      = false;
    }

    @Override
    public boolean isSynced() {
        return groupsReady && syncDone;
    }

    ////////////////////////////////  Member interfaces /////////////////////////////

    @Override
    public boolean isValidGroup(String name) {
        // A name is valid only when validation returns code 0.
        return (0 == validateGroupName(name));
    }

    @Override
    public int validateGroupName(String name) {
        return InviteImpl.validateGroupName(name);
    }

    @Override
    public GGroup viewGroup(String groupId) {
        return getOrCreateGroup(groupId, true);
    }

    /**
     * Returns null when not started or when normalization rejects the id. Lookup ignores case, so
     * "Abc" and "abc" reach the same group. A new group starts in state 2 and a GroupInfoRequest
     * is sent for its details, so serverPost must already be set.
     */
    public GGroup getOrCreateGroup(String groupId, boolean persist) {
        GGroup group = null;
        if (_briroto != null) {
            // first, normalize the group name
            groupId = InviteImpl.normalizeGroupName(groupId, true);
            if (groupId != null) {
                // check if we already have it
                group = findGroupByGroupId(groupId);

                // if we don't, then create a new one
                if (group == null) {
                    GGroupPrivate groupPrivate = new GroupImpl(true);
                    groupPrivate.setId(groupId);
                    groupPrivate.setName(groupId);
                    groupPrivate.setState(2);

                    // When persist is false (restoring from disk), save() is skipped, so
                    // loading does not rewrite the store partway through.
                    addGroupInternal(groupPrivate, persist);

                    // request group details from server
                    viewGroup(groupPrivate);
                    group = groupPrivate;
                }
            }
        }
        return group;
    }

    @Override
    public GGroup createGroup(String groupName) {
        GGroupPrivate group = null;
        // Returns null unless started with private groups enabled. addGroup has already saved and
        // fired GROUPS_GROUP_ADDED before the current user is added as a member and
        // CreateGroupRequest is sent.
        if ((_briroto != null) && _briroto.arePrivateGroupsEnabled()) {
            group = new GroupImpl(false);
            group.setName(groupName);
            group.setState(2);
            addGroup(group);

            // add yourself
            GGroupMemberPrivate member = new GroupMemberBase();
            member.setUserId(_briroto.getUserManager().getSelf().getId());
            group.addMember(member);

            fetchGroupDetails(group);
        }
        return group;
    }

    @Override
    public GArray<GGroup> getPendingGroups() {
        // Returns the internal list itself, so callers see later changes.
        return pendingGroups;
    }

    @Override
    public GArray<GGroup> getGroups() {
        return groups;
    }

    @Override
    public GGroup findGroupByGroupId(String groupId) {
        // Matches ignoring case; groups whose id is empty never match.
        if (!Helpers.isEmpty(groupId)) {
            int N = groups.size();
            for (int idx = 0; idx < N; ++idx) {
                GGroup group = groups.elementAt(idx);
                String id = group.getId();
                if (!Helpers.isEmpty(id) && groupId.equalsIgnoreCase(id)) {
                    return group;
                }
            }
        }
        return null;
    }

    @Override
    public boolean anyActive() {
        return hasActiveGroup(groups.elements());
    }

    @Override
    public boolean acceptRequest(GGroup group) {
        boolean posted = false;
        // Only a pending group with an id and state 3 can be accepted, and only with private
        // groups enabled.
        if ((_briroto != null) && _briroto.arePrivateGroupsEnabled() && (group != null) && !Helpers.isEmpty(group.getId()) && (3 == group.getState()) && pendingGroups.contains(group)) {
            GGroupPrivate groupPrivate = (GGroupPrivate) group;

            // we might already have it
            GGroup existingGroup = findGroupByGroupId(groupPrivate.getId());
            // When a joined group already has this id, removeGroup takes the pending copy out of
            // pendingGroups; as that object is not in groups, no save or removal event follows,
            // and the copy gets state 1 and a GROUP_FAILED event instead.
            if (existingGroup != null) {
                removeGroup(groupPrivate);
                groupPrivate.setState(1);
                groupPrivate.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_FAILED, groupPrivate);

            } else {
                pendingGroups.removeElement(groupPrivate);
                // addGroup attaches the briroto before the join is sent. JoinGroupRequest only
                // updates groups that still have one.
                addGroup(groupPrivate);
                sendJoinRequest(groupPrivate);
                posted = true;
            }
        }
        return posted;
    }

    @Override
    public boolean discardRequest(GGroup group) {
        boolean posted = false;
        if ((_briroto != null) && _briroto.arePrivateGroupsEnabled()) {
            if ((group != null) && !Helpers.isEmpty(group.getId()) && (3 == group.getState()) && pendingGroups.contains(group)) {
                // just remove it locally, the server is not told
                GGroupPrivate groupPrivate = (GGroupPrivate) group;

                // update and remove local
                groupPrivate.setState(1);
                // Because the pending object is not in groups, this only clears it from
                // pendingGroups; no save or GROUPS_GROUP_REMOVED event follows.
                removeGroup(groupPrivate);
                posted = true;
            }
        }
        return posted;
    }

    @Override
    public Enumeration<GGroup> getTracking() {
        return trackedGroups.keys();
    }

    @Override
    public int startTracking(GGroup group)
    {
        // Returns 0 without counting when not started. Example: the first call for a group returns
        // 1 and, for any group but self, asks serverPost to post with 5000; a second call returns
        // 2 and posts nothing.
        int count = 0;
        if (_briroto != null) {
            count = trackedGroups.increment(group);
            GGroupPrivate groupPrivate = (GGroupPrivate) group;
            groupPrivate.startTracking(count);

            // attempt a post if we just went from 0 -> 1
            if (1 == count) {
                if ((group != selfGroup) && (serverPost != null)) {
                    serverPost.doPost(5000);
                }
            }
        }
        return count;
    }

    @Override
    public int stopTracking(GGroup group)
    {
        int count = 0;
        if (_briroto != null) {
            // Returns 0 without counting when the manager has no briroto.
            count = trackedGroups.decrement(group);
            GGroupPrivate groupPrivate = (GGroupPrivate) group;
            groupPrivate.stopTracking(count);
        }
        return count;
    }

    @Override
    public void startTrackingAll() {
        int N = groups.size();
        for (int idx = 0; idx < N; ++idx) {
            startTracking(groups.elementAt(idx));
        }
    }

    @Override
    public void stopTrackingAll(boolean all) {
        int N = groups.size();
        for (int idx = 0; idx < N; ++idx) {
            GGroup group = groups.elementAt(idx);
            if (all) {
                // Loops until stopTracking reports a count of 0; it returns 0 at once when the
                // manager has no briroto, which also ends the loop.
                while (0 < stopTracking(group)) {}
            } else {
                stopTracking(group);
            }
        }
    }

    @Override
    public boolean anyActiveTracked() {
        return hasActiveGroup(trackedGroups.keys());
    }

    private boolean hasActiveGroup(Enumeration<GGroup> groupList) {
        while (groupList.hasMoreElements()) {
            GGroup group = groupList.nextElement();
            // Active means state 4 with a non-null id.
            if ((4 == group.getState()) && (group.getId() != null)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTracking(GGroup group) {
        return (0 != trackedGroups.count(group));
    }

    ////////////////////////////////  Lifecycle /////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto) {
        _briroto = briroto;
        // serverPost must be set before loadStoredGroups, because each restored group sends a
        // GroupInfoRequest.
        serverPost = _briroto.getServerPost();
        groupStore.start(briroto, null, Helpers.staticString("groups_v2"));

        // add self group first so guaranteed to be index 0
        selfGroup = new SelfGroupImpl();
        // persist false keeps the self group out of the store, and addGroupInternal skips the sync
        // check for it.
        addGroupInternal(selfGroup, false);

        // restore groups (public saved to disk)
        loadStoredGroups();

        // fetch the group list only if accounts are linked or private groups exist
        if (shouldSyncGroups()) {
            sendGroupListRequest();

        } else {
            // Example: with only the self group present the loop has nothing to check, so
            // groupsReady is set and the synced event is posted to the handler, where syncDone is
            // set just before delivery.
            markSyncedIfReady(true);
        }
    }

    @Override
    public void stop() {
        // clear() removes groups with persist false, so save() is not called and the stored
        // list survives stop().
        clear();
        groupStore.stop();
        // Listeners are removed after clear(), so they still receive the GROUPS_GROUP_REMOVED
        // events it fires.
        eventSink.removeAllListeners();

        serverPost = null;
        _briroto  = null;
    }

    private boolean shouldSyncGroups() {
        boolean shouldSync = false;
        // Sync needs private groups enabled and either linked accounts or a stored private-groups
        // flag.
        if (_briroto.arePrivateGroupsEnabled()) {
            GConfigPrivate configPrivate = _briroto.getConfigPrivate();
            if (configPrivate.areAccountsLinked() || configPrivate.hasPrivateGroups()) {
                shouldSync = true;
            }
        }
        return shouldSync;
    }

    /**
     * Uses the same groups_v2 name that start() gives groupStore, keyed by the caller's key, so
     * the store can be deleted without a running manager.
     */
    public static void deleteGroupStore(GDirectory directory, String brirotoKey) {
        String filePath = CacheIndexFile.buildFileName(brirotoKey, Helpers.staticString("groups_v2"));
        directory.deleteFile(filePath);
    }

    ////////////////////////////////  GroupManagerPrivate interfaces  ////////////////////////////

    @Override
    public void addPendingGroup(GGroupPrivate group) {
        pendingGroups.addElement(group);
        // Pending groups get the briroto but are not in groups, so sync checks and save() ignore
        // them.
        group.setBriroto(_briroto);
    }

    @Override
    public GGroup findPendingGroupByGroupId(String groupId) {
        // Unlike findGroupByGroupId, this match is case-sensitive.
        if (!Helpers.isEmpty(groupId)) {
            int N = pendingGroups.size();
            for (int idx = 0; idx < N; ++idx) {
                GGroup group = pendingGroups.elementAt(idx);
                String id = group.getId();
                if (!Helpers.isEmpty(id) && groupId.equals(id)) {
                    return group;
                }
            }
        }
        return null;
    }

    @Override
    public void addGroup(GGroupPrivate group) {
        addGroupInternal(group, true);
    }

    /**
     * Needs a started manager, since it reads _briroto's config. The group is saved first, then
     * sync is re-checked, then a non-public group sets the private-groups flag so a later start()
     * will sync, and finally GROUPS_GROUP_ADDED fires.
     */
    public void addGroupInternal(GGroupPrivate group, boolean persist) {
        groups.addElement(group);
        group.setBriroto(_briroto);
        if (persist) {
            // persist the group list
            save();
        }
        if (group != selfGroup) {
            checkServerSyncComplete();
        }
        if (!group.isPublic() && !_briroto.getConfigPrivate().hasPrivateGroups()) {
            _briroto.getConfigPrivate().setPrivateGroups(true);
        }
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUPS, BrirotoEvents.GROUPS_GROUP_ADDED, group);
    }

    @Override
    public void removeGroup(GGroupPrivate group) {
        removeGroupInternal(group, true);
    }

    public void removeGroupInternal(GGroupPrivate group, boolean persist) {
        // in case it's pending
        pendingGroups.removeElement(group);

        // remove it from our list
        boolean removed = groups.removeElement(group);
        // The tracking count is decremented even if the group was not in groups; saving,
        // detaching, the sync check and the removal event happen only when it was.
        trackedGroups.decrement(group);

        if (removed) {
            if (persist) {
                // persist the group list
                save();
            }

            // With no briroto, a join response for this group is treated as success without
            // applying data.
            group.setBriroto(null);

            // check to see if we are now synced after removal
            checkServerSyncComplete();

            eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUPS, BrirotoEvents.GROUPS_GROUP_REMOVED, group);
        }
    }

    /**
     * Tracking counts go first; then index 0 is removed until the list is empty, so the self group
     * leaves first. Each removal re-checks sync and fires GROUPS_GROUP_REMOVED, but nothing is
     * saved.
     */
    private void clear() {
        trackedGroups.clear();
        pendingGroups.removeAllElements();

        while (0 < groups.size()) {
            removeGroupInternal((GGroupPrivate) groups.elementAt(0), false);
        }
    }

    private void sendGroupListRequest() {
        GroupsRequest groupsRequest = new GroupsRequest(_briroto);
        serverPost.invokeEndpoint(groupsRequest, true);
    }

    private void fetchGroupDetails(GGroupPrivate group) {
        CreateGroupRequest createGroupRequest = new CreateGroupRequest(_briroto, group);
        serverPost.invokeEndpoint(createGroupRequest, true);
    }

    private void sendJoinRequest(GGroupPrivate group) {
        JoinGroupRequest joinGroupRequest = new JoinGroupRequest(_briroto, group);
        serverPost.invokeEndpoint(joinGroupRequest, true);
    }

    @Override
    public void viewGroup(GGroupPrivate group) {
        GroupInfoRequest infoRequest = new GroupInfoRequest(_briroto, group);
        serverPost.invokeEndpoint(infoRequest, true);
    }

    @Override
    public void createInvite(GGroupPrivate group, GInvitePrivate invite) {
        invite.applyBrand(_briroto.getBrand());

        CreateGroupInviteRequest inviteRequest = new CreateGroupInviteRequest(_briroto, group, invite);
        serverPost.invokeEndpoint(inviteRequest, true);
    }

    @Override
    public void groupEvents(GGroupPrivate group) {
        GroupPostEndpoint postEndpoint = new GroupPostEndpoint(_briroto, group);
        serverPost.invokeEndpoint(postEndpoint, true);
    }

    @Override
    public void leaveGroup(GGroupPrivate group) {
        LeaveGroupRequest leaveGroupRequest = new LeaveGroupRequest(_briroto, group);
        serverPost.invokeEndpoint(leaveGroupRequest, true);
    }

    ////////////////////////////////  Group sync handling ////////////////////////////

    @Override
    public void checkServerSyncComplete() {
        // Fires the synced event inline rather than posting it to the handler.
        markSyncedIfReady(false);
    }

    /**
     * Does nothing once groupsReady is set. Index 0 is skipped: with groups [self, A in state 4, B
     * in state 2] it returns at B, and once B reaches state 4 a later call sets groupsReady. With
     * deferEvent the event goes through the handler and GroupEventDispatcher sets syncDone just
     * before sending; otherwise syncDone is set here and the event fires at once.
     */
    public void markSyncedIfReady(boolean deferEvent) {
        if (!groupsReady) {
            int N = groups.size();
            for (int idx = 1; idx < N; ++idx) {
                if (groups.elementAt(idx).getState() != 4) {
                    return;
                }
            }

            // if we get here, server sync is complete
            groupsReady = true;
            if (deferEvent) {
                postEvent(BrirotoEvents.LISTENER_GROUPS, BrirotoEvents.GROUPS_SYNCED_WITH_SERVER, null);

            } else {
                markSyncDone();
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUPS, BrirotoEvents.GROUPS_SYNCED_WITH_SERVER, null);
            }
        }
    }

    public void markSyncDone() {
        syncDone = true;
    }

    ////////////////////////////////  Event posting ////////////////////////////

    private void postEvent(int type, int code, GCommon data) {
        // Needs _briroto set; the dispatcher drops the event if the briroto has stopped by the
        // time the handler runs it.
        ListenerEvent ev = new ListenerEvent(Helpers.wrapThis(this), type, code, data);
        _briroto.getHandler().post(new GroupEventDispatcher(_briroto, Helpers.wrapThis(this), ev));
    }

    ////////////////////////////////  HAL storage /////////////////////////////

    private void loadStoredGroups() {
        // Only public entries are restored, and the decoded object supplies only isPublic() and
        // the id: getOrCreateGroup builds a fresh group in state 2 without saving and asks the
        // server for its details.
        GPrimitive primitive = groupStore.load();
        if (primitive != null) {
            GPrimitive groupData = primitive.get(Helpers.staticString("groups"));
            if (groupData != null) {
                int M = groupData.size();
                for (int jdx = 0; jdx < M; ++jdx) {
                    // get the primitive
                    GPrimitive groupPrimitive = groupData.get(jdx);

                    // inflate the data
                    GGroupPrivate groupPrivate = new GroupImpl(true);
                    groupPrivate.decode(groupPrimitive);

                    // re-create public groups by id
                    if (groupPrivate.isPublic()) {
                        getOrCreateGroup(groupPrivate.getId(), false);
                    }
                }
            }
        }
    }

    /**
     * Writes a primitive whose groups array holds each public joined group encoded. The loop
     * starts at 1 to skip the self group, so with the self group present the array is written even
     * when empty, replacing the stored list. Example: groups [self, public A, private B] stores
     * only A.
     */
    private void save() {
        // add public groups
        GPrimitive primitive = new Primitive(2);
        int sizeJoined = groups.length();
        if (0 < sizeJoined) {
            // need to add joined groups array
            GPrimitive array = new Primitive(1);

            for (int idx = 1; idx < sizeJoined; ++idx) {
                GGroupPrivate group = (GGroupPrivate) groups.elementAt(idx);
                if (group.isPublic()) {
                    GPrimitive obj = new Primitive(2);
                    group.encode(obj, 0);
                    array.put(obj);
                }
            }
            primitive.put(Helpers.staticString("groups"), array);
        }

        // process
        groupStore.save(primitive);
    }

    ////////////////////////////////  Listeners /////////////////////////////

    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return eventSink.getListeners();
    }

    ////////////////////////////////  GEventSink interfaces /////////////////////////////

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object arg) {
        // Events carry this manager as their source.
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, type, code, arg);
    }

    @Override
    public boolean hasContext(long key) {
        return eventSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object value) {
        eventSink.associateContext(key, value);
    }

    @Override
    public Object getContext(long key) {
        return eventSink.getContext(key);
    }

    @Override
    public void clearContext(long key) {
        eventSink.clearContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink derivedFrom) {
        eventSink.deriveContext(derivedFrom);
    }
}
