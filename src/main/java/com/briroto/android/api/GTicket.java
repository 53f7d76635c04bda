/*
 * Declares a ticket and its lifecycle. A ticket can be extended, modified, expired and given
 * invites. It exposes its timing (start, duration, ETA, expiry), destination, owner, track,
 * invites and state flags.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A ticket: one location share with its duration, destination, message and invites.
 */
public interface GTicket extends GEventSink {
    public boolean addInvite(GInvite invite);
    /**
     * Lets a caller test an invite before calling addInvite with it; both take the same GInvite.
     */
    public boolean canAddInvite(GInvite invite);
    public GTicket clone();
    /**
     * BrirotoService calls this for a notification's expire action and ignores the boolean result.
     */
    public boolean expire();
    public boolean extend(int duration);
    public String getCode();
    public GPlace getDestination();
    public int getDuration();
    public long getEta();
    public long getExpireTime();
    public String getId();
    public GArray<GInvite> getInvites();
    public String getMessage();
    public String getName();
    public long getStartTime();
    public int getState();
    public GTrack getTrack();
    public GUser getUser();
    public boolean isActive();
    public boolean isCompleted();
    public boolean isEqual(GCommon obj);
    public boolean isMine();
    public boolean isSibling();
    public boolean isVisible();
    /**
     * Changes duration, message and destination in a single call and reports the outcome as a
     * boolean.
     */
    public boolean modify(int duration, String message, GPlace destination);
    public void setName(String name);
}
