/*
 * Internal user manager contract behind the public one. start takes the stored users as a
 * GPrimitive, and save writes them back, while setActive toggles the running state. It keeps
 * regular and standalone users, a cache that users can be pulled from, and an index that links
 * invitees to tickets. LibFactory.wipeUsers clears the stored users through UserManagerImpl
 * without going through this interface.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

public interface GUserManagerPrivate extends GUserManager
{
    /**
     * Starts this Object.
     *
     * @param    briroto    Associated Briroto instance.
     */
    void start(GBrirotoPrivate briroto, GPrimitive storedUsers);

    /**
     * Stops this Object.
     */
    void stop();

    /**
     * Sets the current active state.
     *
     * @param    active    True to set active, false otherwise.
     */
    void setActive(boolean active);

    /**
     * Saves users data to store.
     */
    void save();

    void setSelfUserId(String userId, boolean doComparison);

    void setSelfLocation(GLocation location, boolean forceMergeEvenIfRefresh, boolean notify);

    GTicket viewTicket(GUserTicket userTicket);

    GUserPrivate resolveUser(GUserPrivate user);

    void addUser(GUserPrivate user);

    void removeUser(GUserPrivate user);

    void modifyUser(GUserPrivate user, String nickname, String avatarUrl);

    void refreshUser(GUserPrivate user);

    void addStandaloneUser(GUserPrivate user);

    void removeStandaloneUser(GUserPrivate user);

    GUserPrivate extractFromCache(String id, boolean keepOriginal);

    void orderChanged();

    void postMessage(String userId, long duration, String message, GPrimitive eta);

    /**
     * The invite index is added to with both the invitee and the ticket, but removal takes only
     * the ticket.
     */
    void addTicketToInviteIndex(GUser invitee, GTicket ticket);

    void removeTicketFromInviteIndex(GTicket ticket);
}
