package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * GGroupManager provides facilities to manage groups.
 * <p/>The {@code GGroupManager} interface extends {@link com.briroto.android.api.GEventSink}.
 * See {@code GEventSink} for listener management.
 */
public interface GGroupManager extends GEventSink {
    /**
     * Views group for the given id.
     * Method returns the group instance that can be used to obtain the details of the group.
     * @param id this is the group id
     * @return new or existing instance of a group
     */
    public GGroup viewGroup(String id);

    /**
     * Checks the validity of a group id.
     * @param id the id of a group
     * @return whether the id of a group is valid
     */
    public boolean isValidGroup(String id);

    /**
     * Finds a group for given group id.
     * @param id the id of a group
     * @return the group instance if there is a match, null otherwise
     */
    public GGroup findGroupByGroupId(String id);

    /**
     * Validates the name of a group.
     * @param name the name of a group
     * @return the validation result code
     */
    public int validateGroupName(String name);

    /**
     * Creates a new group with a given name.
     * @param name the name of a group
     * @return a pending group instance
     */
    public GGroup createGroup(String name);

    /**
     * Checks whether user is tracking particular group.
     * @param group the group instance
     * @return true if user is tracking specific group, otherwise false
     */
    public boolean isTracking(GGroup group);

    /**
     * Returns currently tracked groups.
     * @return tracked groups
     */
    public Enumeration<GGroup> getTracking();

    /**
     * Checks whether some of the groups are tracked.
     * @return true if some group is tracked, otherwise false
     */
    public boolean anyActive();

    /**
     * Checks whether some of the groups are tracked and are specified as TRACK.
     * @return true if some group is tracked and is specified as TRACK, otherwise false
     */
    public boolean anyActiveTracked();

    /**
     * Accepts request for specific {@link com.briroto.android.api.GGroup}.
     * @param group the group instance
     * @return true if request was accepted, otherwise false
     */
    public boolean acceptRequest(GGroup group);

    /**
     * Discards request for specific {@link com.briroto.android.api.GGroup}.
     * @param group the group instance
     * @return true if request was discarded, otherwise false
     */
    public boolean discardRequest(GGroup group);

    /**
     * Instructs the {@link com.briroto.android.api.GGroupManager} to start tracking a group.
     * @param group the group instance
     * @return the result code
     */
    public int startTracking(GGroup group);

    /**
     * Instructs the {@link com.briroto.android.api.GGroupManager} to start tracking all groups.
     */
    public void startTrackingAll();

    /**
     * Instructs the {@link com.briroto.android.api.GGroupManager} to stop tracking a group.
     * @param group the group instance
     * @return the result code
     */
    public int stopTracking(GGroup group);

    /**
     * Instructs the {@link com.briroto.android.api.GGroupManager} to stop tracking all groups.
     * @param pause whether should stop tracking all and set state as a pause
     */
    public void stopTrackingAll(boolean pause);

    /**
     * Checks whether all the groups are synced.
     * @return boolean whether all the groups are synced or not
     */
    public boolean isSynced();

    /**
     * Returns groups which are currently in requested state.
     * @return the groups which are currently in requested state
     */
    public GArray<GGroup> getPendingGroups();

    /**
     * Returns the list of groups.
     * @return the list of groups
     */
    public GArray<GGroup> getGroups();
} /* end interface GGroupManager */
