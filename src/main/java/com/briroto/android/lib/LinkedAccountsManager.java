/*
 * Tracks the user's linked external accounts in an in-memory vector and keeps a per-type property
 * map persisted through a CacheIndexFile. link, unlink and the per-account refresh check their
 * input, set a numeric state on the account and post a server endpoint. The outcome comes back
 * through the matching Complete or Failed callback, which acts only if the request object is still
 * in the vector; it merges the result, may drop the account, and raises an event on the shared
 * CommonSink. start must run first, since it supplies the GBrirotoPrivate every request needs and
 * loads the property map; stop releases both and empties the vector, while listComplete replaces
 * the whole vector with the server's list.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GC;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLinkedAccount;
import com.briroto.android.api.GServerError;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

public class LinkedAccountsManager
        implements GLinkedAccountsManagerPrivate
{
    /**
     * Every event raised here goes through this sink, and the listener and context methods at the
     * bottom of the class read and change its registrations.
     */
    private CommonSink eventSink = new CommonSink(Helpers.staticString("LinkedAccountsManager"));
    
    /**
     * Null before start and after stop; link, unlink, both refresh methods, canSend and the
     * property methods check it and return null, false or nothing while it is null.
     */
    private GBrirotoPrivate _briroto;
    private CacheIndexFile store = new CacheIndexFile();
    /**
     * Only listComplete assigns this field, and only to true.
     */
    private boolean synced = false;
    /**
     * listComplete swaps in a new vector rather than editing this one, so a reference obtained
     * from getAccounts no longer tracks the list after a list refresh.
     */
    private GVector<GLinkedAccount> accounts = new GVector<GLinkedAccount>();

    // Account misc properties
    private GPrimitive accountProperties;

    @Override
    public boolean isSynced()
    {
        return synced;
    }
    
    // GLinkedAccountsManager
    @Override
    public GLinkedAccount link(String type, GPrimitive profile)
    {
        return link(type, profile, false);
    }

    /**
     * If an account of that type is already held, it is returned as is and nothing is posted,
     * whatever its state. The type must be non-empty and equal the profile's "type" entry,
     * otherwise null is returned; for example, a profile whose "type" differs from the type
     * argument sends nothing.
     */
    @Override
    public GLinkedAccount link(String type, GPrimitive profile, boolean bValidateLogin)
    {
        GLinkedAccountPrivate newAccount = null;

        // validate input params
        if ((_briroto != null)
                && (!Helpers.isEmpty(type))
                && (profile != null)
                && (Helpers.safeEquals(type, profile.getString(Helpers.staticString("type")))))
        {
            // check if the account have been already added and retrieve it
            newAccount = (GLinkedAccountPrivate)getAccount(type);
            if(newAccount == null)
            {
                // add new account
                newAccount = new LinkedAccount(type);
                // listComplete keeps state-1 accounts even when the server list omits them, so a
                // list refresh that overlaps this link does not drop the new entry.
                newAccount.setState(1);
                // Added before the request is posted so that linkComplete and linkFailed find it
                // with accounts.contains and accept the result.
                accounts.addElement(newAccount);

                // start link procedure
                _briroto.getServerPost().invokeEndpoint(new LinkAccountRequest(_briroto, newAccount, profile, bValidateLogin), true);
            }
        }

        return newAccount;
    }

    /**
     * Only an account in state 2 is moved to state 4 and sent for unlinking; for any other state
     * it is returned unchanged with nothing posted, so callers must check getState to know whether
     * a request started.
     */
    @Override
    public GLinkedAccount unlink(String type)
    {
        GLinkedAccountPrivate account = null;

        // validate input params
        if ((_briroto != null)
                && (!Helpers.isEmpty(type)))
        {
            // check if the account have been already added and retrieve it
            account = (GLinkedAccountPrivate)getAccount(type);
            if(account != null)
            {
                if(account.getState() == 2)
                {
                    // update state
                    account.setState(4);

                    // start unlink procedure
                    _briroto.getServerPost().invokeEndpoint(new UnlinkAccountEndpoint(_briroto, account), true);
                }
            }
        }

        return account;
    }

    /**
     * Same input rule as link; only a state-2 account moves to state 7 and gets a
     * RefreshLinkedAccountJob, and getCount still counts it while it is in state 7.
     */
    @Override
    public GLinkedAccount refresh(String type, GPrimitive profile)
    {
        GLinkedAccountPrivate account = null;

        // validate input params
        if ((_briroto != null)
                && (!Helpers.isEmpty(type))
                && (profile != null)
                && (Helpers.safeEquals(type, profile.getString(Helpers.staticString("type")))))
        {
            // check if the account have been already added and retrieve it
            account = (GLinkedAccountPrivate)getAccount(type);
            if(account != null)
            {
                if(account.getState() == 2)
                {
                    // update state
                    account.setState(7);

                    // start refresh procedure
                    _briroto.getServerPost().invokeEndpoint(new RefreshLinkedAccountJob(_briroto, account, profile), true);
                }
            }
        }

        return account;
    }

    /**
     * Returns null when the manager is not started, when either argument is empty, or when no
     * properties were ever stored for that type.
     */
    @Override
    public GPrimitive getAccountProperty(String type, String key)
    {
        GPrimitive property = null;

        if(_briroto != null)
        {
            // validate input params
            if ((!Helpers.isEmpty(type)) && (!Helpers.isEmpty(key)))
            {
                final GPrimitive props = accountProperties.get(type);
                if(props != null)
                    property = props.get(key);
            }
        }

        return property;
    }

    /**
     * Creates the type's nested Primitive(2) on first use, then writes the value and saves the
     * whole property map, so each successful call costs one store write; a null value or an empty
     * type or key is ignored and nothing is saved.
     */
    @Override
    public void setAccountProperty(String type, String key, GPrimitive val)
    {
        if(_briroto != null)
        {
            // validate input params
            if ((! Helpers.isEmpty(type)) && (! Helpers.isEmpty(key)) && (val != null))
            {
                // Try and get secondary primitive, if it isn't there add it
                GPrimitive props = accountProperties.get(type);
                if (null == props)
                {
                    props = new Primitive(2);
                    accountProperties.put(type, props);
                }

                // Set property value
                props.put(key, val);
                save();
            }
        }
    }

    /**
     * Linear scan returning the first account whose getType equals accountType, regardless of its
     * state; empty input returns null without scanning.
     */
    @Override
    public GLinkedAccount getAccount(String accountType)
    {
        // validate input params
        if (Helpers.isEmpty(accountType))
        {
            return null;
        }
        else
        {
            for (int i = 0, size = accounts.size(); i < size; i++)
            {
                final GLinkedAccount account = accounts.elementAt(i);
                if (Helpers.safeEquals(accountType, account.getType()))
                    return account;
            }
        }

        return null;
    }

    /**
     * Returns the internal vector itself, so link and failure updates show through it until
     * listComplete replaces the field.
     */
    @Override
    public GArray<GLinkedAccount> getAccounts()
    {
        return accounts;
    }

    /**
     * Counts accounts in state 2 or 7, and with login true only those whose getLogin() is 1. For
     * example, accounts in state 2 with login 1, state 7 with login 0, and state 1 give
     * getCount(false) = 2 and getCount(true) = 1.
     */
    @Override
    public int getCount(boolean login)
    {
        int count = 0;

        int size = accounts.size();
        for(int i=0 ; i<size; ++i)
        {
            GLinkedAccount account = accounts.elementAt(i);
            if(account.getState() == 2 || account.getState() == 7)
            {
                if(!login || account.getLogin() == 1)
                    count++;
            }
        }

        return count;
    }

    /**
     * A true result means only that the list request was posted, not that the list was fetched.
     */
    @Override
    public boolean refresh()
    {
        // cannot start the request if Briroto is not started
        if (_briroto == null)
            return false;

        // start the request
        _briroto.getServerPost().invokeEndpoint(new LinkedAccountsListRequest(_briroto), true);
        return true;
    }

    // Validation
    @Override
    public boolean canSend(GInvite invite)
    {
        // Invite types 4, 5 and 10 each require an account of the matching type to be present in
        // any state; every other invite type, a null invite or a stopped manager gives false.
        boolean canSend = false;

        if ((_briroto != null)  && (invite != null))
        {
            switch(invite.getType())
            {
                case 4:
                    canSend = (getAccount(Helpers.staticString("twitter")) != null);
                    break;

                case 5:
                    canSend = (getAccount(Helpers.staticString("facebook")) != null);
                    break;

                case 10:
                    canSend = (getAccount(Helpers.staticString("evernote")) != null);
                    break;
            }
        }

        return canSend;
    }

    // Profile creation methods
    public static GPrimitive createFacebookAccountProfile(String auth)
    {
        // Each builder stores its account type under "type", the key link and refresh compare
        // against their type argument, so the profile must be passed with that same type constant.
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), GC.LINKED_ACCOUNT_TYPE_FACEBOOK());
        profile.put(Helpers.staticString("token"), auth);
        return profile;
    }

    public static GPrimitive createTwitterAccountProfile(String consumerKey, String consumerSecret, String token, String tokenSecret)
    {
        // Twitter needs both the consumer pair and the token pair, stored under four separate
        // keys, where the other builders carry a single credential.
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), GC.LINKED_ACCOUNT_TYPE_TWITTER());
        profile.put(Helpers.staticString("consumer_key"), consumerKey);
        profile.put(Helpers.staticString("consumer_secret"), consumerSecret);
        profile.put(Helpers.staticString("oauth_token"), token);
        profile.put(Helpers.staticString("oauth_token_secret"), tokenSecret);
        return profile;
    }

    public static GPrimitive createEvernoteAccountProfile(String auth)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), GC.LINKED_ACCOUNT_TYPE_EVERNOTE());
        profile.put(Helpers.staticString("token"), auth);
        return profile;
    }

    public static GPrimitive createGoogleAccountProfile(String auth)
    {
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), GC.LINKED_ACCOUNT_TYPE_GOOGLE());
        profile.put(Helpers.staticString("token"), auth);
        return profile;
    }

    public static GPrimitive createGoogleServerAuthorizationProfile(String code)
    {
        // Uses the same Google type as createGoogleAccountProfile but carries the credential under
        // "code" instead of "token".
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), GC.LINKED_ACCOUNT_TYPE_GOOGLE());
        profile.put(Helpers.staticString("code"), code);
        return profile;
    }

    public static GPrimitive createPairingCodeProfile()
    {
        // The pairing profile carries only its type and no credential.
        GPrimitive profile = CoreFactory.createPrimitive(2);
        profile.put(Helpers.staticString("type"), GC.LINKED_ACCOUNT_TYPE_PAIRING());
        return profile;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Set first, because the refresh below reads _briroto. load() falls back to an empty map,
        // so accountProperties is non-null while started.
        _briroto = briroto;

        // open local storage
        store.open(_briroto.getContextHolder(), _briroto.getPrefix(), null, Helpers.staticString("linked_accounts_v2"));
        // load accounts properties
        accountProperties = load();

        // check if we have to refresh the list
        if(_briroto.getConfigPrivate().areAccountsLinked())
        {
            // The list is fetched at start only when the config flag says accounts were linked
            // before; listComplete keeps that flag in step with the list size.
            refresh();
        }
    }

    /**
     * After the vector is emptied, any per-account Complete or Failed callback that arrives later
     * fails the contains check and is ignored.
     */
    @Override
    public void stop()
    {
        accountProperties = null;
        store.stop();
        _briroto = null;
        accounts.removeAllElements();
    }

    // GLinkedAccountsManagerPrivate
    @Override
    public void listComplete(GVector<GLinkedAccount> updated)
    {
        // The new list is built in server order. Known types keep the existing object, so pending
        // per-account callbacks still match it by identity, while unknown types take the server's
        // object. For example, old [A state 2, B state 1, C state 2] and server [A, D] give [A, D,
        // B], and C is dropped.
        GVector<GLinkedAccount> newAccounts = new GVector<GLinkedAccount>();

        // update information for updated accounts
        for(int i=0, size=updated.size(); i<size; ++i)
        {
            GLinkedAccountPrivate updatedAcc = (GLinkedAccountPrivate)updated.elementAt(i);
            GLinkedAccountPrivate existingAcc = (GLinkedAccountPrivate)getAccount(updatedAcc.getType());
            if(existingAcc == null)
            {
                // new one
                newAccounts.addElement(updatedAcc);
            }
            else
            {
                //both exising and updated
                accounts.removeElement(existingAcc); // move from old

                newAccounts.addElement(existingAcc); // to new
                updatedAcc.setState(0);
                existingAcc.merge(updatedAcc); // merge state
            }
        }

        // now go through old list and keep the accounts that are still being linked
        for(int i=0, size=accounts.size(); i<size; ++i)
        {
            GLinkedAccountPrivate account = (GLinkedAccountPrivate)accounts.elementAt(i);
            if(account.getState() == 1)
                newAccounts.addElement(account);
        }

        // this is the final list
        accounts = newAccounts;
        synced = true;
        // Records whether any account remains; start reads this flag to decide whether to fetch
        // the list.
        _briroto.getConfigPrivate().setAccountsLinked(accounts.size() > 0);

        // raise event
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_LINKED_ACCOUNTS, BrirotoEvents.ACCOUNT_LIST_REFRESH_SUCCEEDED, null);
    }

    @Override
    public void listFailed(GServerError error)
    {
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_LINKED_ACCOUNTS, BrirotoEvents.ACCOUNT_LIST_REFRESH_FAILED, error);
    }

    /**
     * The contains test ignores results for accounts no longer in the vector. Only a result with
     * login 1 sets the linked flag, and the account stays in the list either way.
     */
    @Override
    public void linkComplete(GLinkedAccountPrivate request, GLinkedAccountPrivate result)
    {
        // check if the request still pending
        if(accounts.contains(request))
        {
            // remember that accounts are linked
            if(1 == result.getLogin())
                _briroto.getConfigPrivate().setAccountsLinked(true);

            // update list and raise event
            applyChange(request, result, BrirotoEvents.ACCOUNT_LINK_SUCCEEDED, false);
        }
    }

    /**
     * The failed account is removed, so a later link for the same type creates a fresh object and
     * posts a new request.
     */
    @Override
    public void linkFailed(GLinkedAccountPrivate request, GLinkedAccountPrivate result)
    {
        // check if the request still pending
        if(accounts.contains(request))
        {
            // remove from list and raise event
            applyChange(request, result, BrirotoEvents.ACCOUNT_LINK_FAILED, true);
        }
    }

    @Override
    public void unlinkComplete(GLinkedAccountPrivate request, GLinkedAccountPrivate result)
    {
        // check if the request still pending
        if(accounts.contains(request))
        {
            // remove from list and raise event
            applyChange(request, result, BrirotoEvents.ACCOUNT_UNLINK_SUCCEEDED, true);
        }
    }

    /**
     * Like unlinkComplete, a failed unlink also removes the account from the vector; listeners
     * tell the two cases apart by the event code.
     */
    @Override
    public void unlinkFailed(GLinkedAccountPrivate request, GLinkedAccountPrivate result)
    {
        // check if the request still pending
        if(accounts.contains(request))
        {
            // remove from list and raise event
            applyChange(request, result, BrirotoEvents.ACCOUNT_UNLINK_FAILED, true);
        }
    }

    @Override
    public void refreshComplete(GLinkedAccountPrivate request, GLinkedAccountPrivate result)
    {
        // check if the request still pending
        if(accounts.contains(request))
        {
            // update list and raise event
            applyChange(request, result, BrirotoEvents.ACCOUNT_REFRESH_SUCCEEDED, false);
        }
    }

    /**
     * Error type 7 removes the account. For any other error the account stays, and setError(null)
     * runs only after the event is raised, so listeners handle ACCOUNT_REFRESH_FAILED before the
     * error is cleared.
     */
    @Override
    public void refreshFailed(GLinkedAccountPrivate request, GLinkedAccountPrivate result)
    {
        // check if the request still pending
        if(accounts.contains(request))
        {
            // remove account if authorization failed otherwise reset the error
            boolean bRemove = (7 == result.getError().getType());
            applyChange(request, result, BrirotoEvents.ACCOUNT_REFRESH_FAILED, bRemove);
            if(!bRemove)
                request.setError(null);
        }
    }

    // Private
    private GPrimitive load()
    {
        // When the store yields null, an empty Primitive(2) is used, so accountProperties is
        // non-null from start until stop.
        GPrimitive data = store.load();
        return (null != data) ? data : new Primitive(2);
    }

    private void save()
    {
        store.save(accountProperties);
    }

    /**
     * Merges into the request object instead of replacing it, so references held by callers and by
     * the vector stay valid. Removal happens before the event, so a listener calling getAccount
     * already sees the account gone.
     */
    private void applyChange(GLinkedAccountPrivate request, GLinkedAccountPrivate result, int event, boolean bRemove)
    {
        // merge resource
        request.merge(result);

        // remove from list
        if(bRemove)
            accounts.removeElement(request);

        // raise event
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_LINKED_ACCOUNTS, event, request);
    }

    ////////////////////////////////
    // Events
    ////////////////////////////////

    @Override
    public boolean addListener(GEventListener listener)
    {
        // This and the listener and context methods below delegate unchanged to eventSink.
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public boolean hasContext(long id)
    {
        return eventSink.hasContext(id);
    }

    @Override
    public void associateContext(long id, Object context)
    {
        eventSink.associateContext(id, context);
    }

    @Override
    public Object getContext(long id)
    {
        return eventSink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        eventSink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink eventSink)
    {
        this.eventSink.deriveContext(eventSink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int mask, int events, Object context)
    {
        // The sink receives this manager, wrapped, as the event source along with the engine,
        // mask, event code and context object.
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, mask, events, context);
    }
}
