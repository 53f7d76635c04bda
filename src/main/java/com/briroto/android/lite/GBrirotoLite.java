package com.briroto.android.lite;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;

/**
 * The GBrirotoLite object is the main Briroto object for applications.
 */
public interface GBrirotoLite extends GListenerLite
{
    /**
     * Starts the Briroto session.
     */
    void start();

    /**
     * Stops the Briroto session.
     */
    void stop();

    /**
     * Returns the current time according to the local Briroto session.
     * 
     * @return The current session local time.
     */
    long getTime();

    /**
     * Registers a listener for eventsOccurred notifications. It is the counterpart of
     * removeListener.
     */
    boolean addListener(GListenerLite listener);

    /**
     * Removes a listener from the Briroto object.
     *
     * @param listener The listener to remove.
     * @return               'true' on success.
     */
    boolean removeListener(GListenerLite listener);

    /**
     * Activates/deactivates the session.
     *
     * @param state True to activate the session, false to deactivate.
     */
    void setActive(boolean state);

    /**
     * Returns a collection of the active tickets.
     *
     * @return               An array containing the active tickets.
     */
    GArray<GTicketLite> getTickets();

    /**
     * Sends a ticket.
     *
     * @param ticket       The ticket object to use.
     * @return             'true' if the ticket was successfully sent.
     */
    boolean sendTicket(GTicketLite ticket, int flags);

    /**
     * Allows application to flag that speed should/should not be shared.
     *
     * @param state    'true' to allow speed sharing.
     */
    void allowSpeedSharing(boolean state);

    /**
     * Returns 'true' if speed should be shared.
     *
     * @return                'true' if we need to provide speed.
     */
    boolean isSharingSpeed();

    /**
     * Sets the nickname of the user.
     *
     * @param nickname       The new nickname.
     */
    void setNickname(String nickname);

    /**
     * Retrieves the nickname of the user.
     */
	String getNickname();

	/**
	 * Returns an int rather than a boolean, so more than two states fit. LC names three avatar
	 * states: PROFILE_AVATAR_NOT_DETERMINED (-1), PROFILE_AVATAR_NOT_SET (1) and
	 * PROFILE_AVATAR_SET (2).
	 */
	int isAvatarSet();
	
	/**
	 * LiteFactory.createDrawable builds a GDrawable from a Bitmap, a BitmapDrawable or a path
	 * reference.
	 */
	GDrawable getAvatar();
	
	/**
	 * Sets the avatar from an already built GDrawable.
	 */
	void setAvatar(GDrawable avatar);

    /**
     * Overload taking a path and flags instead of a GDrawable.
     */
    void setAvatar(String avatarPath, int flags);

    /**
     * Gets the version number of the Briroto for Android API used by this
     * application.
     *
     * @return               The version of the Briroto for Android API.
     */
    String getApiVersion();

    /**
     * Returns true if our first poll is complete.
     *
     * @return true if our first poll is complete.
     */
    boolean isSynced();

    /**
     * @param state Set if sending sessions should be restored on the client.
     */
    void setRestoreHistory(boolean state);

    /**
     * @return whether or not we're restoring history.
     */
    boolean isHistoryRestored();

    /**
     * Display the About
     */
    void showAbout();

    /**
     * Configure whether or not send wizard should have intro screen.
     *
     * @param flag Flag indicating the existence of intro screen.
     */
    void enableIntroScreen(boolean flag);

    /**
     * Whether or not send wizard uses intro screen.
     *
     * @return  returns true if intro screen is applied,
     *              returns false otherwise.
     */
    boolean isIntroScreenEnabled();

}
