package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * GGroup represents a group of contacts.
 * <p/>
 * The {@code GGroup} interface extends {@link GEventSink}. See {@code GEventSink} for listener management.
 */
public interface GGroup extends GEventSink {
    /**
     * Returns the group identifier.
     * @return the group identifier
     */
    public String getId();

    /**
     * Returns the group name.
     * @return the group name
     */
    public String getName();

    /**
     * Returns the group avatar image.
     * @return the group avatar image
     */
    public GImage getAvatar();

    /**
     * Returns the current state of the group.
     * @return the current state of the group
     */
    public int getState();

    /**
     * Returns the array of group members.
     * @return the array of group members
     */
    public GArray<GGroupMember> getMembers();

    /**
     * Returns the array of members.
     * @param includeOrganizer whether organizer should be included into returned array
     * @return the array of members
     */
    public GArray<GGroupMember> getMembers(boolean includeOrganizer);

    /**
     * Returns the array of pending invites.
     * @return the array of pending invites
     */
    public GArray<GInvite> getInvites();

    /**
     * Searches group member by user id.
     * @param userId the user id
     * @return the GGroupMember instance, null if not found
     */
    public GGroupMember findMemberByUserId(String userId);

    /**
     * Sends an invite that will result in the recipient being added to the group.
     * @param invite the invite
     * @param message the custom text message for invite
     */
    public boolean send(GInvite invite, String message);

    /**
     * Leaves the group.
     */
    public void leave();

    /**
     * Clears all pending invites
     */
    public void clearInvites();

    /**
     * Renames the group and optionally updates the avatar picture.
     * @param name the new name of the group
     * @param avatar the new avatar picture image
     */
    public void modify(String name, GImage avatar);
} /* end GGroup */
