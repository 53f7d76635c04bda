package com.briroto.android.lib;

/**
 * Fetches the user's group ids and registers every id the group manager does not know yet.
 */
class GroupsRequest extends ServerRequest {

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;

    private GroupsResponse response;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    public GroupsRequest(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        response = new GroupsResponse();
        result = response;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ServerRequest Members
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean url(StringBuilder builder) {
        // Build the URL
        builder.append("users/self/groups");
        // Unlike the echo and invites requests, this URL builder returns false.
        return false;
    }

    @Override
    public boolean process() {
        // We are good
        boolean good = response.result.equals("ok");
        if (good) {
            // Grab things
            GGroupManagerPrivate groupManager = (GGroupManagerPrivate)_briroto.getGroupManager();
            int endIdx = response.groupIds.size();

            // Process each group id
            for (int idx = 0; idx < endIdx; ++idx) {
                // See if we already have this group
                String id = response.groupIds.elementAt(idx);
                // Ids the manager already holds are left untouched, so running this twice adds no
                // duplicates.
                GGroupPrivate group = (GGroupPrivate)groupManager.findGroupByGroupId(id);
                if (null == group) {
                    // Create new
                    group = new GroupImpl(false);
                    group.setId(id);
                    // A new group starts in state 2 and is both added and viewed, in that order,
                    // before the next id is handled.
                    group.setState(2);

                    // Add to group manager and view
                    groupManager.addGroup(group);
                    groupManager.viewGroup(group);
                }
            }

            // Flag whether any groups exist
            _briroto.getConfigPrivate().setPrivateGroups(endIdx > 0);

            // If no group ids, group sync is done
            if (0 == endIdx) {
                // Group sync done
                groupManager.checkServerSyncComplete();
            }
        }

        return good;
    }

    @Override
    public void cancel()
    {
        // Hook up response
        response = new GroupsResponse();
        result = response;
    }
}
