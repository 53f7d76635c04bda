/*
 * Keeps authorization data for three external services as string fields in a root primitive, with
 * one sub-primitive per service, persisted as JSON through CacheIndexFile. start opens the
 * storage, loads the root and links the sub-primitive fields. Before that, and for the fields that
 * stop clears, register and clear calls return without effect and the has and get calls report
 * nothing. Every register or clear writes the whole root back at once, and stop and
 * setActive(false) write it again.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Handles storage of social media authorization
 */
class SocialManagerImpl implements GSocialManagerPrivate
{
////////////////////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public SocialManagerImpl()
    {
        // The storage unit is created here but opened only in start, and its save does nothing
        // while no directory is open.
        _storage = new CacheIndexFile();
    }


////////////////////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////////////////////

    /**
     * Primitive for facebook
     */
    private GPrimitive _facebook;

    /**
     * Primitive for twitter
     */
    private GPrimitive _twitter;

    /**
     * Primitive for evernote
     */
    private GPrimitive _evernote;

    /**
     * Root primitive
     */
    private GPrimitive _root;

    /**
     * Storage unit
     */
    private CacheIndexFile _storage;

    /**
     * Current briroto instance
     */
    private GBrirotoPrivate _briroto;


////////////////////////////////////////////////////////////////////////////////
// Initializing
////////////////////////////////////////////////////////////////////////////////

    /**
     * Retrieves all primitives (creates any missing)
     */
    private void initStores()
    {
        // load returns null when the file is missing or empty, and a fresh root is made in that
        // case.
        if (_root == null) {
            _root = new Primitive(2);
        }

        // Sub-primitives from the loaded root are reused so their stored values survive. Each
        // missing one is created and attached to the root under its key, so later saves of the
        // root include it.
        _facebook = _root.get(Helpers.staticString("facebook"));
        _twitter = _root.get(Helpers.staticString("twitter"));
        _evernote = _root.get(Helpers.staticString("evernote"));

        if (_facebook == null) {
            _facebook = new Primitive(2);
            _root.put(Helpers.staticString("facebook"), _facebook);
        }
        if (_twitter == null) {
            _twitter = new Primitive(2);
            _root.put(Helpers.staticString("twitter"), _twitter);
        }

        if (_evernote == null) {
            _evernote = new Primitive(2);
            _root.put(Helpers.staticString("evernote"), _evernote);
        }
    }


////////////////////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////////////////////

    @Override
    public void registerFacebookToken(String token)
    {
        // Null or empty tokens are ignored, so registering never blanks out a stored token;
        // removal happens only through the clear method.
        if (_facebook == null || Helpers.isEmpty(token))
            return;

        _facebook.put(Helpers.staticString("token"), token);
        _storage.save(_root);
    }


    @Override
    public void clearFacebookToken()
    {
        if (_facebook == null)
            return;

        _facebook.remove(Helpers.staticString("token"));
        _storage.save(_root);
    }

    @Override
    public boolean hasFacebookToken()
    {
        return (_facebook == null) ? false : _facebook.getString(Helpers.staticString("token")) != null;
    }

    @Override
    public void registerTwitterCredentials(String consumerKey, String consumerSecret,
            String oauthToken, String oauthTokenSecret)
    {
        // All four values must be non-empty or nothing is stored, so a call never changes only
        // some of the four keys.
        if (_twitter == null || Helpers.isEmpty(consumerKey) ||
                Helpers.isEmpty(consumerSecret) ||
                Helpers.isEmpty(oauthToken) ||
                Helpers.isEmpty(oauthTokenSecret))
            return;

        _twitter.put(Helpers.staticString("ck"), consumerKey);
        _twitter.put(Helpers.staticString("cs"), consumerSecret);
        _twitter.put(Helpers.staticString("ot"), oauthToken);
        _twitter.put(Helpers.staticString("ots"), oauthTokenSecret);
        _storage.save(_root);
    }

    @Override
    public void clearTwitterCredentials()
    {
        if (_twitter == null)
            return;

        // All four keys are removed together before a single save.
        _twitter.remove(Helpers.staticString("ck"));
        _twitter.remove(Helpers.staticString("cs"));
        _twitter.remove(Helpers.staticString("ot"));
        _twitter.remove(Helpers.staticString("ots"));

        _storage.save(_root);
    }

    @Override
    public boolean hasTwitterCredentials()
    {
        // True only when all four keys hold strings; if any one is missing, getAuthenticated
        // reports the service as not authenticated.
        return (_twitter != null && _twitter.getString(Helpers.staticString("ck")) != null && _twitter.getString(Helpers.staticString("cs")) != null &&
                _twitter.getString(Helpers.staticString("ot")) != null && _twitter.getString(Helpers.staticString("ots")) != null);
    }

    @Override
    public void registerEvernoteToken(String token)
    {
        if (_evernote == null || Helpers.isEmpty(token))
            return;

        _evernote.put(Helpers.staticString("token"), token);
        _storage.save(_root);
    }

    @Override
    public void clearEvernoteToken()
    {
        if (_evernote == null)
            return;

        _evernote.remove(Helpers.staticString("token"));
        _storage.save(_root);
    }

    @Override
    public boolean hasEvernoteToken()
    {
        return (_evernote != null && _evernote.getString(Helpers.staticString("token")) != null);
    }


////////////////////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getFacebookToken()
    {
        return (_facebook == null) ? null : _facebook.getString(Helpers.staticString("token"));
    }

    @Override
    public String getTwitterConsumerKey()
    {
        return (_twitter == null) ? null : _twitter.getString(Helpers.staticString("ck"));
    }

    @Override
    public String getTwitterConsumerSecret()
    {
        return (_twitter == null) ? null : _twitter.getString(Helpers.staticString("cs"));
    }

    @Override
    public String getTwitterOauthToken()
    {
        return (_twitter == null) ? null : _twitter.getString(Helpers.staticString("ot"));
    }

    @Override
    public String getTwitterOauthTokenSecret()
    {
        return (_twitter == null) ? null : _twitter.getString(Helpers.staticString("ots"));
    }

    @Override
    public String getEvernoteToken()
    {
        return (_evernote == null) ? null : _evernote.getString(Helpers.staticString("token"));
    }


////////////////////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////////////////////

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // With the platform prefix "p", buildFileName turns "social_v2" into "p_social_v2.dat";
        // without a prefix the name is "social_v2.dat".
        _storage.start(_briroto, null, Helpers.staticString("social_v2"));
        _root = _storage.load();
        initStores();
    }

    @Override
    public void stop()
    {
        // Saving must come before stopping the storage, because stop clears its directory and any
        // later save would write nothing.
        this._storage.save(_root);
        this._storage.stop();

        // Clearing these fields makes the matching register and clear calls no-ops until the next
        // start.
        this._facebook = null;
        this._twitter = null;
        this._root = null;
        this._briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Save data if we're suspending/passivating
        if (!active) {
            // Only the move to inactive triggers a save; becoming active again writes nothing.
            _storage.save(_root);
        }
    }


////////////////////////////////////////////////////////////////////////////////
// Implementation of GSocialManagerPrivate
////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getAuthenticated(int type)
    {
        // Unknown type codes return 0. Known codes return 1 when the credentials are present and 2
        // when they are not: type 5 with a stored token gives 1, and type 4 with only three of its
        // four values gives 2.
        boolean result = false;
        switch(type) {
            // Evernote
            case 10:
                result = hasEvernoteToken();
                break;

            // Facebook
            case 5:
                result = hasFacebookToken();
                break;

            // Twitter
            case 4:
                result = hasTwitterCredentials();
                break;

            default:
                return 0;
        }

        return result ? 1 : 2;
    }
}
