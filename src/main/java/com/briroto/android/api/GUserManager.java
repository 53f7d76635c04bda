/*
 * Declares the user registry: lookups by id or invite code, the self user and its track, all users
 * and standalone users, and calls that start or stop tracking one user or all of them, with an int
 * tracking mode.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import java.util.Enumeration;

/**
 * Public view of the users known to this account.
 */
public interface GUserManager extends GCommon {
    public boolean anyActiveTracked();
    public GTicket findTicketByInviteCode(String inviteCode);
    public GUser findUserByInviteCode(String inviteCode);
    public GUser findUserByUserId(String userId);
    public GUser getSelf();
    public GTrack getSelfTrack();
    public GArray<GUser> getStandaloneUsers();
    /**
     * Returns a java.util.Enumeration rather than a GArray, so the result has no length or index
     * and can be walked only once from the start.
     */
    public Enumeration<GUser> getTracking();
    public int getUserTrackingMode();
    public GArray<GUser> getUsers();
    public int startTracking(GUser user);
    public void startTrackingAll();
    public int stopTracking(GUser user);
    public void stopTrackingAll(boolean clear);
}
