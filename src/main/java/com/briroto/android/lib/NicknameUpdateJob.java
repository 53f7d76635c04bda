/*
 * Posts the user's nickname, cut to the configured maximum length, along with an optional old name
 * and app id. When the reply's result is "ok", process() stores the sent nickname locally, marks
 * it synced and saves the user manager. cancel() swaps in a fresh response object.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class NicknameUpdateJob extends BaseJob
{
    ////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////

    public NicknameUpdateJob(GBrirotoPrivate briroto, GUserPrivate user, String oldNick, String appId)
    {
        _briroto = briroto;
        _user = user;
        _appId = appId;

        int maxLength = _briroto.getConfig().getMaximumNicknameLength();

        _nick = Helpers.substrlen(_user.getNickname(), 0, maxLength);
        // This is true when the value sent differs from the user's current nickname, which happens
        // when substrlen shortened it.
        _nickChanged = Helpers.safeEquals(_nick, _user.getNickname()) ? false : true;

        // The old name is sent only when it is non-empty, and it is cut to the same maximum
        // length.
        if (!Helpers.isEmpty(oldNick)) {
            _oldNick = Helpers.substrlen(oldNick, 0, maxLength);
        }

        // _response and the inherited result refer to the same object, so process() reads whatever
        // was filled into result.
        _response = new EchoResponse();
        result = _response;
    }


    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean url(StringBuilder buffer)
    {
        // The name parameter is always present, even when empty. The app id, unlike the names, is
        // appended without URL encoding.
        buffer.append("users/self/update?name=");

        if (!Helpers.isEmpty(_nick)) {
            buffer.append(Helpers.urlEncode(_nick));
        }

        if (!Helpers.isEmpty(_oldNick)) {
            buffer.append("&old_name=");
            buffer.append(Helpers.urlEncode(_oldNick));
        }

        if (!Helpers.isEmpty(_appId)) {
            buffer.append("&reason=");
            buffer.append(_appId);
        }

        return true;
    }

    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    @Override
    public boolean process()
    {
        boolean updated = false;
        if (_response.result.equals("ok")) {
            // do not write over a nickname that was changed again while this update was running,
            // unless the nickname was truncated before sending
            if (_nickChanged || Helpers.safeEquals(_nick, _user.getNickname())) {
                // nick name update is now synced
                _user.setNicknameCore(_nick);
                _user.setNicknameSynced(true);
                // nick name has been modified, save it
                GUserManagerPrivate mgr = (GUserManagerPrivate)_briroto.getUserManager();
                mgr.save();
            }
            // The job counts as updated on "ok" even when the local nickname was left untouched.
            updated = true;
        }
        return updated;
    }

    @Override
    public void cancel()
    {
        // A new response replaces the one filled in so far, so a later process() does not read
        // results from the cancelled request.
        _response = new EchoResponse();
        result = _response;
    }


    ////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;
    private GUserPrivate _user;
    private String _nick;
    private boolean _nickChanged;
    private String _oldNick;
    private String _appId;
    private EchoResponse _response;
}
