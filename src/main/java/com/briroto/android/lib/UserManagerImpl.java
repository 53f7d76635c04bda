/*
 * Keeps the in-memory roster of users. It holds the display list, lookups by user id and by invite
 * code, a cache of user objects for reuse, the standalone list with self at index 0, and reference
 * counts of tracked users. start must run before most other calls: it binds the GBrirotoPrivate,
 * creates self with its own ticket and track, registers a TrackClearListener and restores saved
 * users. stop reverses this, saving before clearing. Standalone users are persisted through
 * CacheIndexFile as a "self" record plus a "users" array, and saving is suppressed while _loading
 * is set. Server work goes through API endpoints invoked on the server post.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

class UserManagerImpl implements GUserManagerPrivate
{
    public UserManagerImpl()
    {
        _briroto               = null;
        _cache                 = new GHashtable<String, GCommon>();
        _collection            = new GVector<GUser>();
        _usersById             = new GHashtable<String, GUser>();
        _usersByInviteCode     = new GHashtable<String, GUser>();
        _ticketsByInviteCode   = new GHashtable<String, GTicket>();
        _standaloneUsers       = new GVector<GUser>();
        _trackers              = new RefCounter<GUser>();
        _sortEnabled           = false;
        _comparator            = new UserOrderComparator();
        _dirty                 = false;
        // Persistence of other users is on by default. Turning it off leaves only the self record
        // in storage.
        _persistEnabled        = true;
        // The tracking mode is only stored and returned here. Nothing in this class reads it.
        _trackingMode          = 1;
        _storage               = new CacheIndexFile();
        // Stays true until restore finishes, so each addStandaloneUser call during restore skips
        // the write to storage.
        _loading               = true;
    }

    public GArray<GUser> getUsers()
    {
        // Sorting is lazy. The live vector itself is returned, not a copy.
        sortIfNeeded();
        return _collection;
    }

    public GUser getSelf()
    {
        return _self;
    }

    public GTrack getSelfTrack()
    {
        return _selfTrack;
    }

    public void enableSorting(boolean enable)
    {
        _sortEnabled = enable;
        // Marks the order dirty even when disabling, so the next getUsers call clears the flag,
        // and a reorder event fires if the list was clean.
        orderChanged();
    }

    public boolean anyActive()
    {
        // True when some standalone user, self included, has an active standalone ticket that is
        // not completed.
        return anyActiveIn(_standaloneUsers.elements());
    }

    public GArray<GUser> getStandaloneUsers()
    {
        return _standaloneUsers;
    }

    public void enablePersistence(boolean enable)
    {
        _persistEnabled = enable;
        // Disabling saves at once. Because saveState then writes only "self", the stored users
        // array is dropped.
        if (!_persistEnabled)
        {
            save();
        }
    }

    public void setUserTrackingMode(int mode)
    {
        _trackingMode = mode;
    }

    public int getUserTrackingMode()
    {
        return _trackingMode;
    }

    public void startTrackingAll()
    {
        int length = _standaloneUsers.size();
        // The loop starts at 1 to skip self, which start adds to the standalone list first.
        for (int ii = 1; ii < length; ++ii)
        {
            startTracking(_standaloneUsers.elementAt(ii));
        }
    }

    public void stopTrackingAll(boolean clear)
    {
        if (clear)
        {
            // Drops every count at once, without the per-user stopTracking calls or their logging.
            _trackers.clear();
        }
        else
        {
            int length = _standaloneUsers.size();
            for (int ii = 1; ii < length; ++ii)
            {
                stopTracking(_standaloneUsers.elementAt(ii));
            }
        }
    }

    public int startTracking(GUser user)
    {
        int added = -1;
        // Only standalone users other than self can be tracked. For any other user the result is
        // -1 and nothing changes.
        if (_standaloneUsers.contains(user) && !user.isSelf())
        {
            Debug.log(1, "[User.startTracking] User: " + Helpers.safeStr(user.getId()));
            added = _trackers.increment(user);
            // Only the first tracker of a user, when the count becomes 1, triggers an immediate
            // server post. Further trackers just raise the count.
            if ((1 == added) && (_briroto != null))
            {
                GServerPost post = _briroto.getServerPost();
                post.doPost(0x1388);
            }
        }
        return(added);
    }

    public int stopTracking(GUser user)
    {
        Debug.log(1, "[User.stopTracking] User: " + Helpers.safeStr(user.getId()));
        // Unlike startTracking, this does no membership check and decrements whatever count
        // RefCounter holds for the user.
        return(_trackers.decrement(user));
    }

    public int getNumTrackers(GUser user)
    {
        return(_trackers.count(user));
    }

    public Enumeration<GUser> getTracking()
    {
        return(_trackers.keys());
    }

    public boolean anyActiveTracked()
    {
        return(anyActiveIn(_trackers.keys()));
    }

    private boolean anyActiveIn(Enumeration<GUser> e)
    {
        while (e.hasMoreElements())
        {
            // A user counts as active when its active standalone ticket exists and is not
            // completed.
            GTicket ticket = ((GUserPrivate)e.nextElement()).getActiveStandalone();
            if ((ticket != null) && !ticket.isCompleted())
            {
                return true;
            }
        }
        return false;
    }

    public GUser findUserByUserId(String userId)
    {
        // A null or empty id returns null without touching the map.
        return Helpers.isEmpty(userId) ? null : _usersById.get(userId);
    }

    public GUser findUserByInviteCode(String inviteCode)
    {
        // The raw code is normalized first. If cleanup yields null, the lookup is skipped and null
        // is returned.
        inviteCode = TicketCode.cleanupInviteCode(inviteCode);
        return(inviteCode == null ? null : findUserByInviteIndex(inviteCode));
    }

    public GTicket findTicketByInviteCode(String inviteCode)
    {
        inviteCode = TicketCode.cleanupInviteCode(inviteCode);
        return(inviteCode == null ? null : findTicketByInviteIndex(inviteCode));
    }

    public void start(GBrirotoPrivate briroto, GPrimitive p)
    {
        _briroto = briroto;
        // Opens the same "users_v2" store that deleteStoredUsers builds a file name for.
        _storage.start(_briroto, null, Helpers.staticString("users_v2"));

        _self = new UserImpl();
        _self.setSelf(true);

        String id = null;
        if (p != null)
        {
            id = p.getString(Helpers.staticString("un"));
            // Requires _briroto to be set already, because setSelfUserId reads its config to
            // decide whether to refresh self. false avoids a save before loading.
            setSelfUserId(id, false);
        }

        // Self is added before anything is restored, so it holds index 0 in the standalone list.
        // startTrackingAll, stopTrackingAll and saveState rely on this when they skip that index.
        addUser(_self);
        addStandaloneUser(_self);

        // The self ticket is added after addUser has run, and it is excluded from the invite
        // indexes by the identity check in addTicketToInviteIndex.
        _selfTicket = new TicketImpl(true);
        _selfTrack = (GTrackPrivate)_selfTicket.getTrack();
        _self.addTicket(_selfTicket);

        // The listener clears the raw locations of the self track when the matching event is
        // reported. stop removes it.
        _listener = new TrackClearListener(_selfTrack);
        briroto.addListener(_listener);

        // Runs last, so restored users follow self in every list. _loading stays true until
        // restore returns.
        load(id);
    }

    public void stop()
    {
        // Order matters: state is saved while _self is still set and storage is open. Then storage
        // stops, clear nulls _self, and finally _briroto is released, since clear still fires
        // events through it.
        _briroto.removeListener(_listener);
        _listener = null;

        saveState();

        _storage.stop();

        clear();

        _briroto = null;
    }

    public void setActive(boolean isActive)
    {
        Enumeration<GUser> e = _collection.elements();
        while (e.hasMoreElements())
        {
            GUser user = e.nextElement();

            // Self's tickets are never touched. Every other user in the display list has all its
            // tickets switched.
            if (!user.isSelf())
            {
                GArray<GTicket> tickets = user.getTickets();
                int ticketCount = tickets.length();
                for (int ii = 0; ii < ticketCount; ++ii)
                {
                    GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
                    ticket.setActive(isActive);
                }
            }
        }

        if (!isActive)
        {
            // Going inactive persists the current state.
            save();
        }
    }

    public void save()
    {
        // Outside the start–stop window this does nothing, because _self may be null then.
        if (_briroto != null)
        {
            saveState();
        }
    }

    public static void deleteStoredUsers(GDirectory dir, String prefix)
    {
        // Works without a running instance and removes the file that start would open for the
        // given prefix.
        dir.deleteFile(CacheIndexFile.buildFileName(prefix, Helpers.staticString("users_v2")));
    }

    public GTicket viewTicket(GUserTicket userTicket)
    {
        GTicketPrivate result = null;
        if (userTicket != null)
        {
            GUserPrivate src = (GUserPrivate)userTicket.getUser();
            GTicketPrivate ticket = (GTicketPrivate)userTicket.getTicket();
            if ((src != null) && (ticket != null))
            {
                String userId = src.getId();
                String inviteCode = ticket.getCode();
                // Only tickets of other users that carry both a user id and an invite code are
                // accepted. Every other case returns null without firing an event.
                if (!src.isSelf() && !Helpers.isEmpty(userId) && !Helpers.isEmpty(inviteCode))
                {
                    GUserPrivate user = (GUserPrivate)findUserByUserId(userId);
                    boolean addTickets = false;
                    boolean hasStandalone = false;
                    // There are three cases. An unknown user adopts src, and its ticket is added
                    // unless src already holds it. A known user lacking the ticket gets it added.
                    // A known user that already has the ticket returns null with no event.
                    if (user == null)
                    {
                        user = src;

                        addUser(user);
                        addTickets = (user.findTicketByInviteCode(inviteCode) == null);
                    }
                    else if (user.findTicketByInviteCode(inviteCode) == null)
                    {
                        hasStandalone = (user.getActiveStandalone() != null);
                        addTickets = true;
                    }
                    else
                    {
                        return result;
                    }

                    if (addTickets)
                    {
                        user.addTicket(ticket);
                    }

                    // A user without an active standalone ticket is added to the standalone list,
                    // which also saves. Otherwise state is saved directly.
                    if (!hasStandalone)
                    {
                        addStandaloneUser(user);
                    }
                    else
                    {
                        saveState();
                    }

                    result = ticket;

                    // The first-viewed event goes to the ticket's own listeners, carrying the
                    // ticket as its payload.
                    ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_FIRST_VIEWED, ticket);
                }
            }
        }
        return result;
    }

    public void setSelfUserId(String userId, boolean save)
    {
        // Self is re-cached and mapped under the new id. The entry for any earlier id is not
        // removed from _usersById here.
        _self.setId(userId);

        cacheUser(_self);

        _usersById.put(userId, _self);

        // With linked accounts, self is fetched from the server straight away.
        if (_briroto.getConfigPrivate().areAccountsLinked())
        {
            refreshUser(_self);
        }

        if (save)
        {
            saveState();
        }
    }

    public void setSelfLocation(GLocation location, boolean makeTrack, boolean emit)
    {
        _self.setLocation(location);

        // emit picks a different platform event mask. The platform event fires at the end either
        // way.
        int props = emit ? 33792 : 1024;
        if (makeTrack)
        {
            // Make track
            long now = _briroto.getTime();
            long trimLength = _briroto.getConfig().getTrackTrimLength();

            // Each point is stamped with the current time, then the track is trimmed relative to
            // that same time using the configured trim length.
            _selfTrack.add(location, now);
            _selfTrack.trim(now, false, trimLength);

            if (emit)
            {
                _selfTicket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_TRACK_CHANGED, _selfTicket);
            }

            // Track for active Glympses
            GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii)
            {
                GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
                // The same location and timestamp go to each history ticket that is both active
                // and visible.
                if (!ticket.isActive() || !ticket.isVisible())
                {
                    // Skips inactive or invisible tickets, so every active, visible ticket gets
                    // the location.
                    continue;
                }

                GTrackPrivate track = (GTrackPrivate)ticket.getTrack();
                track.add(location, now);
                track.trim(now, false, trimLength);

                if (emit)
                {
                    ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_TRACK_CHANGED, ticket);
                }
            }
        }

        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, props, null);
    }

    public GUserPrivate resolveUser(GUserPrivate user)
    {
        String id = user.getId();
        // Users without an id cannot be cached, so null is returned.
        if (Helpers.isEmpty(id))
        {
            return null;
        }

        // The first instance cached under an id becomes the canonical one. Later instances are
        // merged into it, and callers must use the returned object rather than their argument.
        GUserPrivate result = (GUserPrivate)_cache.get(id);
        if (result == null)
        {
            cacheUser(user);
            result = user;
        }
        else
        {
            result.merge(user, _briroto);
        }
        return result;
    }

    public GUserPrivate extractFromCache(String userId, boolean fetchUser)
    {
        // On a miss, a placeholder carrying only the id is created and cached, so repeated calls
        // return the same object. Only that first creation can trigger a server refresh.
        GUserPrivate user = (GUserPrivate)_cache.get(userId);
        if (user == null)
        {
            user = new UserImpl();
            user.setId(userId);

            cacheUser(user);

            if (fetchUser)
            {
                refreshUser(user);
            }
        }
        return user;
    }

    private void cacheUser(GUserPrivate user)
    {
        // Hook the avatar into the image cache.
        if (_briroto != null)
        {
            ((GImagePrivate)user.getAvatar()).attachCache(_briroto.getImageCache());
        }

        // Keep track of our cached user objects so they can be re-used.
        _cache.put(user.getId(), user);
    }

    public void addUser(GUserPrivate user)
    {
        // No duplicate check is made. Callers such as viewTicket and restore check first. _briroto
        // must be set, because the added event is fired through it.
        _collection.addElement(user);

        String userId = user.getId();
        // Users without an id stay in the display list but cannot be found by id.
        if (!Helpers.isEmpty(userId))
        {
            _usersById.put(userId, user);
        }

        indexTickets(user);

        user.setBriroto(_briroto);

        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_USER_ADDED, (GUser)user);

        user.orderChanged();
    }

    /**
     * Detaches from the Briroto instance first; the standalone list and tracking counts are not
     * touched here.
     */
    public void removeUser(GUserPrivate user)
    {
        user.setBriroto(null);

        _collection.removeElement(user);

        String userId = user.getId();
        if (!Helpers.isEmpty(userId))
        {
            _usersById.remove(userId);
        }

        // Invite entries for the user's tickets are dropped before the removal event is fired.
        unindexTickets(user);

        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_USER_REMOVED, (GUser)user);
    }

    public void addStandaloneUser(GUserPrivate user)
    {
        // Each standalone entry holds one reference on the user, which removeStandaloneUser
        // releases. The list change is saved at once, except while loading.
        _standaloneUsers.addElement(user);

        user.addReference();

        _briroto.eventsOccurred(_briroto, 65538, 32, (GUser)user);

        saveState();
    }

    public void removeStandaloneUser(GUserPrivate user)
    {
        // Standalone tickets are collected first and removed in a second loop, so removal does not
        // shift the array being scanned.
        GArray<GTicket> tickets = user.getTickets();
        int length = tickets.length();
        GVector<GTicketPrivate> standalone = new GVector<GTicketPrivate>(length);
        for (int ii = 0; ii < length; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
            if (ticket.isStandalone())
            {
                standalone.addElement(ticket);
            }
        }

        length = standalone.length();
        for (int ii = 0; ii < length; ++ii)
        {
            user.removeTicket(standalone.at(ii));
        }

        _standaloneUsers.removeElement(user);

        // Drops one tracker count, not all, so a user tracked twice is still tracked once.
        _trackers.decrement(user);

        user.removeReference();

        _briroto.eventsOccurred(_briroto, 65538, 64, (GUser)user);

        saveState();
    }

    public void refreshUser(GUserPrivate user)
    {
        // Skip the next user-info sync when refreshing self.
        if (user.isSelf())
        {
            _briroto.getNotificationCenter().skipSync(1);
        }

        String id = user.getId();
        // A user without an id gets no fetch request. A self with no id still causes the sync to
        // be skipped.
        if (!Helpers.isEmpty(id))
        {
            GApiEndpoint endpoint = new UserFetchJob(_briroto, user);
            GServerPost post = _briroto.getServerPost();
            post.invokeEndpoint(endpoint, true);
        }
    }

    public void modifyUser(GUserPrivate user, String nickname, String status)
    {
        // The update is sent through the server post. This class does not change the user object
        // here.
        GApiEndpoint endpoint = new NicknameUpdateJob(_briroto, user, nickname, status);
        GServerPost post = _briroto.getServerPost();
        post.invokeEndpoint(endpoint, true);
    }

    public void postMessage(String userId, long ticketTime, String subType, GPrimitive data)
    {
        // The ticket protocol wraps the data with the current time and the ticket time. The result
        // is then posted to the given user id.
        GPrimitive message = _briroto.getTicketProtocol().prepareProperty(
                _briroto.getTime(), ticketTime, subType, data);
        GApiEndpoint endpoint = new PostMessageEndpoint(_briroto, userId, message);
        GServerPost post = _briroto.getServerPost();
        post.invokeEndpoint(endpoint, true);
    }

    public void orderChanged()
    {
        // The reorder event fires only on the clean-to-dirty change, so several changes before the
        // next getUsers produce one event.
        if (!_dirty)
        {
            _dirty = true;

            if (_briroto != null)
            {
                _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_USER_LIST_REORDERED, null);
            }
        }
    }

    private void sortIfNeeded()
    {
        if (_dirty)
        {
            // Dirty is cleared even when sorting is off, so the list keeps insertion order until
            // sorting is enabled.
            _dirty = false;
            if (_sortEnabled)
            {
                _collection.sort(_comparator);
            }
        }
    }

    private void load(String id)
    {
        restore(id);
        // Cleared only after restore, so the saves that restore triggers are skipped.
        _loading = false;
    }

    private void restore(String id)
    {
        GPrimitive p = _storage.load();
        if (p != null)
        {
            GPrimitive usr;

            usr = p.get(Helpers.staticString("self"));
            if (usr != null)
            {
                GUserPrivate user = new UserImpl();
                user.decode(usr);

                String testId = user.getId();
                // A stored self whose id differs from the current id invalidates the whole file.
                // It is deleted, and no users are restored.
                if (!Helpers.safeEquals(id, testId))
                {
                    _storage.remove();
                    return;
                }

                _self.merge(user, _briroto);
            }

            // Other users are restored only with persistence enabled. The self record is merged in
            // either way.
            if (_persistEnabled)
            {
                long ts = _briroto.getTime();

                GPrimitive usersArr = p.get(Helpers.staticString("users"));
                if (usersArr != null)
                {
                    int count = usersArr.size();
                    for (int ii = 0; ii < count; ++ii)
                    {
                        GPrimitive userPrimitive = usersArr.get(ii);
                        GUserPrivate user = new UserImpl();
                        user.decode(userPrimitive);

                        GArray<GTicket> tickets = user.getTickets();
                        int ticketCount = tickets.length();
                        for (int jj = 0; jj < ticketCount; ++jj)
                        {
                            GTicketPrivate ticket = (GTicketPrivate)tickets.at(jj);

                            // State 8 is rewritten to 16, the state that UserOrderComparator
                            // checks.
                            if (8 == ticket.getState())
                            {
                                ticket.setState(16);
                            }

                            // Drop tickets that expired more than two days ago.
                            if (ts - ticket.getExpireTime() > 172800000L)
                            {
                                user.removeTicket(ticket);
                                // After a removal, the same index holds the next ticket, so both
                                // the index and the count step back. Example: removing index 1 of
                                // 3 rechecks index 1 next, with a count of 2.
                                jj--;
                                ticketCount--;
                            }
                        }

                        // Users with no tickets left are discarded. The others are cached, listed
                        // and made standalone.
                        if (tickets.length() != 0)
                        {
                            cacheUser(user);
                            addUser(user);
                            addStandaloneUser(user);
                        }
                    }
                }
            }
        }
    }

    private void saveState()
    {
        // Skip while our ID is not set yet or while state is still being loaded.
        if (_self.getId() != null && !_loading)
        {
            Primitive p = new Primitive(2);

            Primitive up = new Primitive(2);
            _self.encode(up, 0);
            p.put(Helpers.staticString("self"), up);

            if (_persistEnabled)
            {
                int count = _standaloneUsers.size();
                GPrimitive usrArray = new Primitive(1);
                // Starts at 1 because self, at index 0, is already written under "self".
                for (int ii = 1; ii < count; ++ii)
                {
                    GUserPrivate user = (GUserPrivate)_standaloneUsers.elementAt(ii);

                    Primitive userData = new Primitive(2);
                    user.encode(userData, 1);

                    usrArray.put(userData);
                }
                p.put(Helpers.staticString("users"), usrArray);
            }

            _storage.save(p);
        }
    }

    private void clear()
    {
        // Removes from the front until the list is empty. Each removal fires a removal event, so
        // this must run before _briroto is released.
        while (_collection.size() > 0)
        {
            removeUser((GUserPrivate)_collection.elementAt(0));
        }
        _standaloneUsers.removeAllElements();
        _trackers.clear();
        // After this, saveState cannot run until start creates self again.
        _self = null;
    }

    private void indexTickets(GUserPrivate user)
    {
        // Self's tickets never enter the invite indexes.
        if (!user.isSelf())
        {
            GArray<GTicket> tickets = user.getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii)
            {
                GTicket ticket = tickets.at(ii);
                addTicketToInviteIndex(user, ticket);
            }
        }
    }

    public void addTicketToInviteIndex(GUser user, GTicket ticket)
    {
        // Compares by identity against the self ticket. Tickets without a code are skipped. A code
        // already present is overwritten, so the last user added wins.
        if (ticket != _selfTicket)
        {
            String inviteCode = ticket.getCode();
            if (inviteCode != null)
            {
                _usersByInviteCode.put(inviteCode, user);
                _ticketsByInviteCode.put(inviteCode, ticket);
            }
        }
    }

    private void unindexTickets(GUserPrivate user)
    {
        if (!user.isSelf())
        {
            GArray<GTicket> tickets = user.getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii)
            {
                GTicket ticket = tickets.at(ii);
                removeTicketFromInviteIndex(ticket);
            }
        }
    }

    public void removeTicketFromInviteIndex(GTicket ticket)
    {
        // Applies the same guards as when adding: the self ticket and tickets without a code are
        // left alone.
        if (ticket != _selfTicket)
        {
            String inviteCode = ticket.getCode();
            if (inviteCode != null)
            {
                _usersByInviteCode.remove(inviteCode);
                _ticketsByInviteCode.remove(inviteCode);
            }
        }
    }

    private GUser findUserByInviteIndex(String inviteId)
    {
        return _usersByInviteCode.get(inviteId);
    }

    private GTicket findTicketByInviteIndex(String inviteId)
    {
        return _ticketsByInviteCode.get(inviteId);
    }

    private GBrirotoPrivate                    _briroto;
    private GHashtable<String, GCommon>        _cache;
    private GVector<GUser>                     _collection;
    private GHashtable<String, GUser>          _usersById;
    private GHashtable<String, GUser>          _usersByInviteCode;
    private GHashtable<String, GTicket>        _ticketsByInviteCode;
    private GUserPrivate                       _self;
    private GTicketPrivate                     _selfTicket;
    private GTrackPrivate                      _selfTrack;
    private GVector<GUser>                     _standaloneUsers;
    private RefCounter<GUser>                  _trackers;
    private boolean                            _sortEnabled;
    private Comparator<GUser>                  _comparator;
    private boolean                            _dirty;
    private boolean                            _persistEnabled;
    private int                                _trackingMode;
    private CacheIndexFile                     _storage;
    private boolean                            _loading;
    private TrackClearListener                 _listener;
}
