package com.briroto.android.lite;

import com.briroto.android.core.GCommon;

/**
 * The GInviteLite object represents an invite sent to a user.
 */
public interface GInviteLite extends GCommon
{
    /**
     * Gets the address we are sending the invite to.
     *
     * @return the address sending to.
     */
    String getAddress();

    /**
     * Gets the type of invite this object represents.
     *
     * @return the invite type.
     */
    int getType();

    /**
     *
     * Returns the name of the user, if available.
     *
     * @return The name of the invitee
     */
    String getName();

    /**
     * Returns a URL for this share.
     *
     * @return  URL for this invite event.
     */
    String getUrl();

    /**
     * Gets the number of unique viewers who have viewed this share.
     *
     * @return  total number of unique viewers
     */
    int getViewers();

    /**
     * Returns the last time of when the invite link was viewed.
     *
     * @return The time in milliseconds since epoch.
     */
    long getLastViewTime();

    /**
     * Returns the time of when the invite was created.
     *
     * @return  The time in milliseconds since epoch.
     */
    long getCreatedTime();

}
