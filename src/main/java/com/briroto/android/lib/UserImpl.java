/*
 * Represents one user: an id, a nickname, an avatar image, a last location and a list of tickets,
 * plus an event sink that receives the listener and context calls. Attaching a briroto through
 * setBriroto enables the operations that reach the user manager, the avatar uploader or the
 * server; while detached, most of them return false or do nothing. Adding or removing tickets
 * keeps the user manager's invite index and the active ticket in step. refreshActiveTicket sorts
 * the tickets to pick the active ticket and merges the old active track into the new one. encode
 * and decode convert the user to and from short-keyed primitives.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * UserImpl class implementation.
 */
class UserImpl implements GUserPrivate
{
    /**
     * Default constructor.
     */
    public UserImpl()
    {
        self = false;
        userId = null;
        nickname = null;
        // A new user starts with its nickname counted as synced, an empty avatar and no tickets.
        // The active fields are filled later by refreshActiveTicket.
        nicknameSynced = true;
        avatar = new CachedImage();
        tickets = new GVector<GTicket>();
        location = null;
        ticketComparator = new UserTicketOrderComparator();
        activeTicket = null;
        activeStandaloneTicket = null;
        // removeReference asks the user manager to drop this user when this count returns to zero.
        referenceCount = 0;
        sink = new CommonSink(Helpers.staticString("User"));
    }

    public String getId()
    {
        return userId;
    }

    public boolean isSelf()
    {
        return self;
    }

    public String getNickname()
    {
        return nickname;
    }

    public GImage getAvatar()
    {
        return avatar;
    }

    public GLocation getLocation()
    {
        return location;
    }

    public GTicket getActive()
    {
        return activeTicket;
    }

    public GTicket getActiveStandalone()
    {
        return activeStandaloneTicket;
    }

    public GArray<GTicket> getTickets()
    {
        return tickets;
    }

    public GTicket findTicketByInviteCode(String code)
    {
        // The code is normalised first. A null result from cleanupInviteCode means no ticket can
        // match.
        code = TicketCode.cleanupInviteCode(code);
        if (code == null) {
            return null;
        }

        int count = tickets.size();
        for (int i = 0; i < count; ++i) {
            GTicket ticket = tickets.elementAt(i);
            String ticketCode = ticket.getCode();
            // Tickets without a code are skipped. The first ticket, in the current list order,
            // whose code equals the cleaned code is returned.
            if (Helpers.isEmpty(ticketCode)) {
                continue;
            }
            if (code.equals(ticketCode)) {
                return ticket;
            }
        }

        return null;
    }

    public boolean setNickname(String nickname)
    {
        // Only the own user, while attached and with history synced, may be renamed. In every
        // other case the method returns false.
        if (!self || _briroto == null || !_briroto.getHistoryManager().isSynced())
        {
            return false;
        }
        else if (!Helpers.isEmpty(nickname) && !Helpers.safeEquals(this.nickname, nickname))
        {
            String old = getNickname();
            // The stored nickname is limited to the configured maximum nickname length, so the
            // value stored and encoded can be shorter than the one passed in.
            setNicknameCore(Helpers.substrlen(nickname, 0, _briroto.getConfig().getMaximumNicknameLength()));
            GUserPrivate gls = Helpers.wrapThis(this);
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, BrirotoEvents.USER_NICKNAME_CHANGED, gls);
            // The nickname is marked unsynced after the change event fires. The user manager then
            // saves, and it is told of the change together with the old nickname.
            nicknameSynced = false;
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.save();
            userManager.modifyUser(gls, old, Helpers.staticString("set"));
            return true;
        }
        
        return false;
    }

    public boolean setAvatar(GDrawable drawable)
    {
        // Other users, detached users, users with unsynced history and a null drawable are all
        // rejected before any upload starts.
        if (!self || _briroto == null || !_briroto.getHistoryManager().isSynced() || drawable == null)
        {
            return false;
        }
        else
        {
            GDrawablePrivate gdp = (GDrawablePrivate)drawable;
            // The drawable is set up for scaling and compression with fixed values before the
            // avatar uploader takes it. The uploader's answer becomes the return value.
            gdp.setScale(true, 3, 320, 320);
            gdp.setCompression(0, 80);
            return _briroto.getAvatarUploader().uploadAvatar(gdp);
        }
    }

    public boolean modify(String nickname, GDrawable drawable)
    {
        // With both arguments null there is nothing to change, so the method returns false.
        if (nickname == null && drawable == null)
        {
            return false;
        }

        boolean ok = true;

        // A rejected nickname still lets the avatar be tried, but the result becomes false. For
        // example, a rejected nickname with an accepted avatar returns false, and a rejected
        // avatar always returns false.
        if ((nickname != null) && !setNickname(nickname))
        {
            ok = false;
        }

        if (drawable == null)
        {
            return ok;
        }
        else if (!setAvatar(drawable))
        {
            return false;
        }
        else
        {
            return ok;
        }
    }

    public boolean isUploadingAvatar()
    {
        // Only the own, attached user can be uploading. Every other user reports false.
        return (self && (_briroto != null))
            ? _briroto.getAvatarUploader().isUploadingAvatar()
            : false;
    }

    public boolean stopWatching()
    {
        // Only a non-self, attached user that has a standalone ticket is passed to the user
        // manager for removal as a standalone user.
        if (self || _briroto == null || activeStandaloneTicket == null) {
            return false;
        }

        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
        userManager.removeStandaloneUser(Helpers.wrapThis(this));
        return true;
    }

    public void setSelf(boolean self)
    {
        this.self = self;
    }

    public void setId(String userId)
    {
        this.userId = userId;
    }

    /**
     * A null briroto releases the user: the avatar is unloaded and every ticket is detached.
     * Otherwise each ticket is re-attached to the new briroto.
     */
    public void setBriroto(GBrirotoPrivate briroto)
    {
        if (briroto == null)
        {   // Release
            avatar.unload();
            // The active fields are cleared before the tickets are removed. As a result,
            // removeTicket finds no active ticket to replace and does not re-sort the list on each
            // removal.
            activeTicket = null;
            activeStandaloneTicket = null;
            // Index 0 is removed on each pass because removeTicket shrinks the list. Each removal
            // detaches the ticket and fires USER_TICKET_REMOVED.
            while (tickets.size() > 0)
            {
                removeTicket((GTicketPrivate)tickets.elementAt(0));
            }
        }
        else
        {
            GUserPrivate gls = Helpers.wrapThis(this);
            int count = tickets.length();
            for (int i = 0; i < count; ++i)
            {
                GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(i);
                // Each ticket is attached to the new briroto and told that this user owns it.
                ticket.setBriroto(briroto, gls);
            }
        }

        // Assigned after the tickets are handled, so removeTicket still sees the old briroto while
        // it updates the invite index.
        _briroto = briroto;

        // The refresh runs only after attaching, because refreshActiveTicket returns early without
        // a briroto.
        if (_briroto != null)
        {
            refreshActiveTicket();
        }
    }

    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    public void setNicknameCore(String nickname)
    {
        this.nickname = nickname;
    }

    public void setNicknameSynced(boolean synced)
    {
        nicknameSynced = synced;
    }

    public boolean isNicknameSynced()
    {
        return nicknameSynced;
    }

    public boolean isAvatarSynced()
    {
        // Other users, and a detached own user, count as synced.
        return (self && (_briroto != null))
            ? _briroto.getAvatarUploader().isAvatarSynced()
            : true;
    }

    public void addTicket(GTicketPrivate ticket)
    {
        tickets.addElement(ticket);
        // The invite index is updated only while attached to a briroto; listeners are notified in
        // either case.
        ticket.setBriroto(_briroto, Helpers.wrapThis(this));
        if (_briroto != null) {
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.addTicketToInviteIndex(Helpers.wrapThis(this), ticket);
        }
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, BrirotoEvents.USER_TICKET_ADDED, ticket);
        // The list is re-sorted after every addition, so the new ticket can become the active
        // ticket.
        refreshActiveTicket();
    }

    public void removeTicket(GTicketPrivate ticket)
    {
        // The ticket is detached before it leaves the list and the invite index.
        ticket.setBriroto(null, null);
        tickets.removeElement(ticket);
        if (_briroto != null) {
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.removeTicketFromInviteIndex(ticket);
        }
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, BrirotoEvents.USER_TICKET_REMOVED, ticket);
        // A new pick is needed only when the removed ticket was the active or active standalone
        // ticket. Otherwise both fields still hold.
        if ((ticket == activeTicket) || (ticket == activeStandaloneTicket))
        {
            refreshActiveTicket();
        }
    }

    public void setLocation(GLocation location)
    {
        this.location = location;
    }

    public void addReference()
    {
        ++referenceCount;
    }

    public void removeReference()
    {
        // When the count reaches zero on an attached user, the user manager removes the user. A
        // detached user only keeps the count.
        --referenceCount;
        if ((referenceCount == 0) && (_briroto != null))
        {
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            userManager.removeUser(Helpers.wrapThis(this));
        }
    }

    @Override
    public void merge(GUserPrivate that, GBrirotoPrivate briroto)
    {
        // event stays 0 unless a non-empty incoming nickname is taken. That case alone triggers
        // the user and platform events below.
        int event = 0;

        String nickname = that.getNickname();
        if (!Helpers.isEmpty(nickname))
        {
            this.nickname = nickname;
            this.nicknameSynced = that.isNicknameSynced();
            event = BrirotoEvents.USER_NICKNAME_CHANGED;
        }

        GImagePrivate avatar = (GImagePrivate)that.getAvatar();
        String url = avatar.getUrl();
        // The incoming avatar URL is taken only when it is non-empty and differs from the current
        // one. The hash is then copied, the state is reset to 0 and IMAGE_CHANGED fires through
        // the briroto argument rather than _briroto.
        if (!Helpers.isEmpty(url))
        {
            String oldUrl = this.avatar.getUrl();
            if (Helpers.isEmpty(oldUrl) || (!oldUrl.equals(url)))
            {
                this.avatar.setUrl(url);
                this.avatar.setHashCode(avatar.getHashCode());
                this.avatar.setState(0);
                this.avatar.eventsOccurred(briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, this.avatar);
            }
        }

        GLocation location = that.getLocation();

        // A null incoming location keeps the current one.
        if (location != null) {
            this.location = location;
        }

        if ((event != 0) && (_briroto != null))
        {
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, event, Helpers.wrapThis(this));
            _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_USER_CHANGED);
        }
    }

    public boolean postMessage(long targets, String summary, GPrimitive body)
    {
        // Messages go only to other users, and only while attached. This user's id is passed along
        // with targets, summary and body.
        if (self || (_briroto == null))
        {
            return false;
        }
        else
        {
            _briroto.postMessage(userId, targets, summary, body);
            return true;
        }
    }

    public void orderChanged()
    {
        // Ignore ticket order changed notifications
        // Just refresh the active ticket.
        refreshActiveTicket();
    }

    /**
     * Invite notifications are accepted and ignored here, as is the empty method below.
     */
    public void inviteCreated(GTicket ticket, GInvite invite)
    {
    }

    public void inviteRemoved(GTicket ticket, GInvite invite)
    {
    }

    private void refreshActiveTicket()
    {
        // A detached user skips the refresh, and its active fields are left as they are.
        if (_briroto == null) {
            return;
        }

        GTicketPrivate oldActive = activeTicket;

        // Determine the new active ticket
        tickets.sort(ticketComparator);

        // Holds the first ticket after sorting, which becomes the new active ticket, or null when
        // the list is empty.
        GTicketPrivate oldActiveTicket = null;

        if (tickets.size() > 0)
        {
            oldActiveTicket = (GTicketPrivate)tickets.elementAt(0);
        }

        // USER_ACTIVE_TICKET_RESIGNING fires before the switch. It fires only when a previous
        // active ticket existed and is no longer first.
        if ((oldActiveTicket != oldActive) && (oldActive != null))
        {
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, BrirotoEvents.USER_ACTIVE_TICKET_RESIGNING, Helpers.wrapThis(this));
        }

        activeTicket = oldActiveTicket;

        // Determine the first standalone ticket
        activeStandaloneTicket = null;

        // The active standalone ticket is the first standalone ticket in sorted order, or null
        // when there is none.
        int count = tickets.size();
        for (int i = 0; i < count; ++i)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(i);
            if (ticket.isStandalone())
            {
                activeStandaloneTicket = ticket;
                break;
            }
        }

        GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
        // The user manager is told of the order on every refresh, whether or not the active ticket
        // changed.
        userManager.orderChanged();

        // changed compares identities. For example, going from no active ticket to a first ticket
        // T counts as a change but skips the track merge.
        boolean changed = (activeTicket != oldActive);
        if (changed)
        {
            // Merge the old active track into the new one
            if ((oldActive != null) && (activeTicket != null))
            {
                GTrackPrivate activeTrack = (GTrackPrivate)activeTicket.getTrack();
                GTrackPrivate oldTrack = (GTrackPrivate)oldActive.getTrack();
                long ct = _briroto.getTime();
                long trackTrimLen = _briroto.getConfig().getTrackTrimLength();

                // The old active track is merged into the new one at the current time and then
                // trimmed to the configured length, so the history carries over to the new ticket.
                activeTrack.merge(oldTrack, ct);
                activeTrack.trim(ct, false, trackTrimLen);

                // Only in user tracking mode 1 are the old active ticket's listeners removed.
                if (1 == userManager.getUserTrackingMode()) {
                    // Remove all listeners from the old active ticket
                    CommonSink.removeAllListeners(oldActive);
                }        
            }        

            // Inform that the active ticket changed, and potentially changed the user
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, BrirotoEvents.USER_ACTIVE_TICKET_CHANGED, Helpers.wrapThis(this));
            // A platform-level PLATFORM_USER_CHANGED follows the user event, carrying no info
            // object.
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_USER_CHANGED, null);
        }
    }

    @Override
    public void encode(GPrimitive dst, int flags)
    {
        // An empty id or nickname is left out of the output, while "nns" is always written.
        if (!Helpers.isEmpty(userId))
        {
            dst.put(Helpers.staticString("ow"), userId);
        }

        if (!Helpers.isEmpty(nickname))
        {
            dst.put(Helpers.staticString("nn"), nickname);
        }

        dst.put(Helpers.staticString("nns"), nicknameSynced);

        String url = avatar.getUrl();
        if (!Helpers.isEmpty(url))
        {
            // The hash "ausha" is written only alongside a non-empty avatar URL "au".
            dst.put(Helpers.staticString("au"), url);

            String hash = avatar.getHashCode();
            if (!Helpers.isEmpty(hash))
            {
                dst.put(Helpers.staticString("ausha"), hash);
            }
        }

        //add user location to encoded user information
        if (location != null)
        {
            // The location is encoded into its own primitive with the same flags and stored under
            // "loc".
            Primitive loc = new Primitive(2);
            ((GLocationPrivate)location).encode(loc, flags);
            dst.put(Helpers.staticString("loc"), loc);
        }

        // Flag bit 1 adds a "tickets" list that holds only the standalone tickets, each encoded
        // with the same flags. The list is written even when it is empty.
        if ((flags & 1) != 0)
        {
            // Encode the standalone tickets
            int ticketCount = tickets.size();
            GPrimitive temp = new Primitive(1);
            for (int i = 0; i < ticketCount; ++i)
            {
                GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(i);
                if (!ticket.isStandalone())
                {
                    // Skip
                }
                else
                {
                    Primitive encodedTicket = new Primitive(2);
                    ticket.encode(encodedTicket, flags);
                    temp.put(encodedTicket);
                }
            }
            dst.put(Helpers.staticString("tickets"), temp);
        }
    }

    @Override
    public void decode(GPrimitive src)
    {
        // An empty "ow" keeps the current id. Nickname, "nns", "au" and "ausha" are always
        // assigned from the source.
        String ownedBy = src.getString(Helpers.staticString("ow"));
        if (!Helpers.isEmpty(ownedBy))
        {
            setId(ownedBy);
        }

        nickname = src.getString(Helpers.staticString("nn"));
        nicknameSynced = src.getBool(Helpers.staticString("nns"));
        avatar.setUrl(src.getString(Helpers.staticString("au")));
        avatar.setHashCode(src.getString(Helpers.staticString("ausha")));

        GPrimitive locationPrimitive = src.get(Helpers.staticString("loc"));
        if (locationPrimitive != null)
        {
            // A new Location is created only when "loc" is present. Otherwise the current location
            // stays.
            GLocationPrivate loc = new Location();
            loc.decode(locationPrimitive);
            this.location = loc;
        }

        // Decode each ticket
        GPrimitive temp = src.get(Helpers.staticString("tickets"));
        if (temp != null)
        {
            int ticketCount = temp.size();
            for (int i = 0; i < ticketCount; ++i)
            {
                GPrimitive ticketEncoding = temp.get(i);
                GTicketPrivate ticket = new TicketImpl(true);
                ticket.decode(ticketEncoding);
                // Each decoded ticket goes through addTicket, so the invite index, events and
                // active ticket are updated once per ticket.
                addTicket(ticket);
            }
        }

        // Initialize - jump to our last location
        if (this.location != null && tickets.size() > 0) {
            // When there is a location and the first ticket's track is empty, the location becomes
            // the track's first point.
            GTrackPrivate path = (GTrackPrivate)tickets.elementAt(0).getTrack();
            if (path.length() == 0) {
                path.addCore(this.location);
            }
        }
    }

    public boolean addListener(GEventListener listener)
    {
        // This method and the listener and context methods below all forward to the sink created
        // in the constructor.
        return sink.addListener(listener);
    }

    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    public void eventsOccurred(GBriroto briroto, int entryId, int eventFlags, Object info)
    {
        // Events are reported with the wrapped user as their source.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, entryId, eventFlags, info);
    }

    public boolean hasContext(long typeCode)
    {
        return sink.hasContext(typeCode);
    }

    public void associateContext(long typeCode, Object data)
    {
        sink.associateContext(typeCode, data);
    }

    public Object getContext(long typeCode)
    {
        return sink.getContext(typeCode);
    }

    public void clearContext(long typeCode)
    {
        sink.clearContext(typeCode);
    }

    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    public void deriveContext(GEventSink base)
    {
        sink.deriveContext(base);
    }

    /**
     * Null while the user is detached. Many operations check this field and return early when it
     * is null.
     */
    private GBrirotoPrivate _briroto;
    private boolean self;
    private String userId;
    private String nickname;
    private boolean nicknameSynced;
    private GImagePrivate avatar;
    /**
     * Sorted by ticketComparator on each refresh, so that element 0 is then the active ticket.
     */
    private GVector<GTicket> tickets;
    private GLocation location;
    private Comparator<GTicket> ticketComparator;
    private GTicketPrivate activeTicket;
    private GTicketPrivate activeStandaloneTicket;
    private int referenceCount;
    private CommonSink sink;
}
