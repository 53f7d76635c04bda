/*
 * Fetches one user's profile and copies a changed nickname or avatar URL into the local user only
 * when that field is marked synced. It then raises the matching events and saves the user manager
 * once. For the own user it also requests data versions and updates the stored account creation
 * time and the favorites version. A failed fetch of any other user removes that user from the
 * local manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.hal.Helpers;

class UserFetchJob extends BaseJob
{
    ////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////

    public UserFetchJob(GBrirotoPrivate briroto, GUserPrivate user)
    {
        _briroto = briroto;
        _user = user;
        // The self flag and the id are captured here for url(), but the failure branch in
        // process() asks _user.isSelf() again.
        _isSelf = user.isSelf();
        _userId = user.getId();
        _response = new UserJsonListener();
        result = _response;
    }


    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean url(StringBuilder buffer)
    {
        buffer.append("users/");

        boolean include_versions = false;
        if (_isSelf) {
            // this is our own user, so use the special "self" user id and request the data versions
            buffer.append("self?fields=versions");
            include_versions = true;
        } else {
            // add the user id
            buffer.append(_userId);
        }

        // This returns true only for the own user, whose request adds the versions field.
        return include_versions;
    }

    @Override
    public boolean process()
    {
        boolean done = false;
        if (_response.result.equals("ok")) {
            // check name fetched and matches what was the old one
            GImagePrivate brirotoAvatar;
            boolean userChanged = false;
            boolean nickChanged = false;

            // A nickname edited locally and not yet synced is kept. For example, if the local name
            // is "a" with synced false and the server sends "b", nothing changes.
            if (!Helpers.safeEquals(_response.nickname, _user.getNickname()) && _user.isNicknameSynced()) {
                _user.setNicknameCore(_response.nickname);
                nickChanged = true;
                userChanged = true;
            }

            brirotoAvatar = (GImagePrivate)_user.getAvatar();
            if (!Helpers.safeEquals(_response.avatarUrl, brirotoAvatar.getUrl()) && _user.isAvatarSynced()) {
                // The avatar is reset to state 0 with the new URL and a cleared hash, and its
                // IMAGE_CHANGED event fires at once, before the nickname event below.
                brirotoAvatar.setState(0);
                brirotoAvatar.setUrl(_response.avatarUrl);
                brirotoAvatar.setHashCode(null);
                brirotoAvatar.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, brirotoAvatar);
                userChanged = true;
            }

            // if the nickname changed, notify listeners
            if (nickChanged) {
                _user.eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, BrirotoEvents.USER_NICKNAME_CHANGED, _user);
            }

            // A single save covers a nickname change, an avatar change or both.
            if (userChanged) {
                GUserManagerPrivate mgr = (GUserManagerPrivate)_briroto.getUserManager();
                mgr.save();
            }

            if (_isSelf) {
                GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();

                long curAccountCreationTime = config.getAccountCreationTime();
                // A value of 0 means the response had no account_created field, since the listener
                // defaults to 0, so the stored time is left alone.
                if ((0 != _response.accountCreationTime) && (curAccountCreationTime != _response.accountCreationTime))
                {
                    // account creation time is different then what we have stored
                    // update it
                    config.setAccountCreationTime(_response.accountCreationTime);
                    config.save();
                }

                // A null value means the response carried no favorites version, so the favorites
                // manager is not consulted.
                if (null != _response.favoritesVersion)
                {
                    // check the version and update the favorites if necessary
                    GFavoritesManagerPrivate manager = (GFavoritesManagerPrivate)_briroto.getFavoritesManager();
                    manager.checkFavoritesVersion(_response.favoritesVersion);
                }
            }

            done = true;
        } else if (!_user.isSelf()) {
            // the request failed for another user, remove it from the local manager
            GUserManagerPrivate mgr = (GUserManagerPrivate)_briroto.getUserManager();
            // The job still returns false here, just as it does for a failed self fetch.
            mgr.removeUser(_user);
        }
        return done;
    }

    @Override
    public void cancel()
    {
        // A fresh listener drops any fields parsed from the cancelled request.
        _response = new UserJsonListener();
        result = _response;
    }


    ////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    private GUserPrivate _user;
    private UserJsonListener _response;

    private String _userId;
    private boolean _isSelf;
}
