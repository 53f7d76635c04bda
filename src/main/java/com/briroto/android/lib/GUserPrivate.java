package com.briroto.android.lib;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side user with mutators, ticket membership and persistence added to the public user. It
 * is also a ticket parent, so tickets can point back to it.
 */
public interface GUserPrivate extends GUser, GPersistable, GTicketParent
{
    /**
     * Set whether this is the self user.
     *
     * @param    selfUser    True if self user, false otherwise.
     */
    void setSelf(boolean selfUser);

    void setId(String id);

    void setNicknameCore(String nickname);

    void setNicknameSynced(boolean isSynced);

    void setLocation(GLocation location);

    /**
     * Sets the Briroto API object associated with this.
     *
     * @param    briroto    Associated Briroto object.
     */
    void setBriroto(GBrirotoPrivate briroto);

    void addTicket(GTicketPrivate ticket);

    void removeTicket(GTicketPrivate ticket);

    GBrirotoPrivate getBriroto();

    void merge(GUserPrivate newData, GBrirotoPrivate briroto);

    /**
     * The reference hooks come as an add and remove pair.
     */
    void addReference();

    void removeReference();

    boolean isAvatarSynced();

    boolean isNicknameSynced();

    boolean postMessage(long expireTime, String propertyName, GPrimitive value);
}
