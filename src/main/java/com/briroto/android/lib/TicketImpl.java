package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GAppProfile;
import com.briroto.android.api.GC;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GMap;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/*package*/ class TicketImpl
    implements GTicketPrivate
{
    //------------------------------------------------------------------------
    // Ticket Properties
    //------------------------------------------------------------------------
    private String          id;
    private String          code;
    private String          _name;
    private String          reference;
    private int             state;
    private int             blockedStates;
    private GAppProfile     owner;
    private String          providerId;
    private GPrimitive      providerData;
    private boolean         mine;
    private boolean         watching;
    private boolean         someoneWatching;
    private boolean         completed;
    private boolean         standalone;
    private long            next;
    private long            startTime;
    private long            expireTime;
    private long            pendingExpireTime;
    private int             duration;
    private GVector<GInvite> invites;
    private String          message;
    private GPlace          destination;
    private GTrackPrivate   track;
    private long            eta;
    private long            etaTs;
    private GTrack          route;
    private GTravelMode     travelMode;
    private String          source;
    private GTicketProtocol ticketProtocol;

    private GRegion xoaRegion;

    private String requestScenario;
    private GTicket requestTicket;
    private boolean requestNoReply;

    //------------------------------------------------------------------------
    // Ticket Event Sink - Required for GTicket
    //------------------------------------------------------------------------
    private CommonSink          sink;

    //------------------------------------------------------------------------
    // Ticket State Data - Not Persisted
    //------------------------------------------------------------------------
    private GHashtable<Long, GHashtable<String, GDataRow>> properties;
    private GBrirotoPrivate _briroto;
    private GTicketParent parent;
    private Runnable                    expireTimer;
    private Runnable                    completionTimer;
    private long                        watchingUntil;
    private int                         postRatePeriod;
    private GCorrectedTime              correctedTime;

    /**
     * The constructor creates an empty ticket object, generally for use with
     * automatic decoding of persisted or received data.
     * @param watching If the ticket is one being watched
     */
    public TicketImpl(boolean watching) {
        // watching is the only field taken from the caller. Every new ticket starts as mine,
        // standalone, unattached and without id or code.
        this.watching                   = watching;

        this.mine                       = true;
        this.standalone                 = true;

        // A state of 1 is the initial value. decode also maps a stored 0 back to 1.
        this.state                      = 1;
        this.invites                    = new GVector<GInvite>();
        this.startTime                  = 0;
        this.expireTime                 = 0;
        this.pendingExpireTime          = 0;
        this.duration                   = 0;
        this.track                      = new LocationBuffer();
        this.eta                        = 0;
        this.etaTs                      = 0;
        this.completed                  = false;
        this.next                       = 0;
        this.properties                 = new GHashtable<Long, GHashtable<String, GDataRow>>();

        // 2 * 60 * 1000 = 120000 ms. This default stands until setBriroto reads the configured
        // post rate for a ticket that is not watched.
        this.postRatePeriod             = 2 * 60 * 1000;
        this.watchingUntil              = 0;
        this.someoneWatching            = false;

        // 992 is 32 | 64 | 128 | 256 | 512. setVisibility, modify, extend and updateTravelMode
        // refuse to act while the state has any of these bits.
        this.blockedStates              = 992;

        this.sink                       = new CommonSink(Helpers.staticString("Ticket"));

        this.requestNoReply             = false;
    }

    //------------------------------------------------------------------------
    // GTicket Interface Methods
    //------------------------------------------------------------------------

    /**
     * Gets the unique identifier for this ticket.
     * 
     * @return String unique identifier if created or null if not.
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * @return true if this is a watched ticket. False if not.
     */
    @Override
    public boolean isWatching()
    {
        return watching;
    }

    /**
     * Indicates if this ticket is mine.
     * @return True if this ticket is one I created, false otherwise
     */
    @Override
    public boolean isMine() {
        return mine;
    }

    /**
     * Indicates if this ticket is a sibling ticket that was created on another
     * device.
     * @return True if it's related to a different device.
     */
    @Override
    public boolean isSibling() {
        return !mine;
    }

    /**
     * Gets the visibility restrictions of the observers.
     * @return Restrictions object, or null if there are none.
     */
    @Override
    public GPrimitive getVisibility() {
        // Visibility is stored as a property of user 0 named "visibility". A clone is returned so
        // callers cannot alter the stored record.
        GPrimitive record = getProperty(0, Helpers.staticString("visibility"));
        return (record != null) ? record.clone() : null;
    }

    /**
     * @return true if location data is visible, false if not.
     */
    @Override
    public boolean isVisible() {
        GPrimitive visibility = getVisibility();
        // No visibility record means the location is visible. Otherwise only the visible-location
        // value counts as visible.
        return (visibility == null) || Helpers.safeEquals(visibility.getString(GC.TICKET_VISIBILITY_KEY_LOCATION()), GC.TICKET_VISIBILITY_LOCATION_VISIBLE());
    }

    /**
     * Gets the short code (if any) being used for this ticket.
     * 
     * @return A string containing the public identifier.
     */
    @Override
    public String getCode()
    {
        return code;
    }

    /**
     * Gets the external reference ID string of this ticket.
     *
     * @return A string containing the original external reference.
     */
    @Override
    public String getReference()
    {
        return reference;
    }

    /**
     * Gets the state flag for this ticket.
     * 
     * @return integer state flag value
     */
    @Override
    public int getState()
    {
        return state;
    }

    /**
     * @return The profile of the group that should own this ticket.
     */
    @Override
    public GAppProfile getOwner()
    {
        return owner;
    }

    /**
     * @return The provider ID of the group that should own the ticket, or null.
     */
    @Override
    public String getProviderId()
    {
        return providerId;
    }

    /**
     * @return The provider data of an entity that manages this ticket.
     */
    @Override
    public GPrimitive getProviderData()
    {
        return providerData;
    }

    /**
     * @return The GUser associated with this ticket.
     */
    @Override
    public GUser getUser() {
        // When parent is the same object as the history manager, the user is self. Otherwise
        // parent is cast to GUser, so any other parent must implement GUser. Returns null while
        // unattached.
        return (_briroto != null) ? ((parent == (GTicketParent)_briroto.getHistoryManager()) ? _briroto.getUserManager().getSelf() : (GUser)parent) : null;
    }

    /**
     * Indicates whether or not this ticket is active or not.
     * 
     * @description Indicates if the ticket is mine and currently in an
     *              upcoming or active state.
     * 
     * @return true if the ticket is active. False if not.
     */
    @Override
    public boolean isActive()
    {
        // 0x12 is bit 16 or bit 2. Sibling tickets (not mine) never count as active.
        return ((0 != (state & 0x12)) && mine);
    }

    /**
     * Indicates whether or not this ticket has been completed yet.
     * 
     * @description An expired ticket also counts as completed once the
     *              completion period after its expire time has passed.
     * 
     * @return true if the ticket has been marked complete, false if not.
     */
    @Override
    public boolean isCompleted()
    {
        // A ticket also reads as completed once it is in state 64 and 120000 ms have passed since
        // expireTime, even if the completed flag was never set. For example, with expireTime
        // 1000000, this holds from 1120001 onward.
        return (completed || ((64 == state) && (expireTime + 120000L < getTime())));
    }

    /**
     * Gets an array of invites associated with this ticket.
     * 
     * @description Returns an array of invites for a given ticket.
     * 
     * @return An array of GInvite's.
     */
    @Override
    public GArray<GInvite> getInvites()
    {
        return invites;
    }

    /**
     * Gets the duration of the ticket.
     * 
     * @description Returns the difference between expire and start time, or
     *              the requested duration if either is not set.
     * 
     * @return The duration of the ticket.
     */
    @Override
    public int getDuration()
    {
        // Once both times are known, the duration is their difference narrowed to int. Until then,
        // the requested duration is returned. A difference beyond the int range (about 24.8 days
        // in ms) does not fit.
        long d = (((0 != startTime) && (0 != expireTime)) ? (expireTime - startTime) : duration);
        return (int)d;
    }

    /**
     * Gets the start time for a given ticket.
     * 
     * @description This is the time that the ticket "started" counting down.
     * 
     * @return A numeric value containing start time. May differ in value from
     *         the desired duration due to time spent uploading.
     */
    @Override
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Gets the expire time for a given ticket.
     * 
     * @return A numeric value containing expire time.
     */
    @Override
    public long getExpireTime()
    {
        return expireTime;
    }

    /**
     * Gets the note associated with this ticket.
     * 
     * @description Gets the note associated with this ticket.
     * 
     * @return String value of the ticket note or null if it contains no note.
     */
    @Override
    public String getMessage()
    {
        return message;
    }

    /**
     * Gets the destination location associated with this ticket.
     * 
     * @description Gets the destination location associated with this ticket.
     * 
     * @return A GPlace object containing the destination of the ticket. May be
     *         null.
     */
    @Override
    public GPlace getDestination()
    {
        return destination;
    }

    /**
     * Gets the track associated with this ticket.
     * 
     * @return A buffered track object, containing past location data for this
     *         ticket.
     */
    @Override
    public GTrack getTrack()
    {
        return track;
    }

    /**
     * Update ETA for this ticket.
     *
     * @param eta   Estimated time of arrival
     */
    @Override
    public void updateEta(long eta)
    {
        long ts = getTime();
        // An eta of 0 clears the ETA, and any other value stores it with the current time. The
        // route is kept because routeMode is -1.
        updateEta((0 == eta) ? 0 : 1, ts, eta, -1, null);
    }

    /**
     * Get the ETA (Estimated Time of Arrival) for this ticket.
     *
     * @return Estimated time of arrival as an epoch value in milliseconds
     */
    @Override
    public long getEta()
    {
        // Called to return the actual computed ETA, which counts down as the actual time moves forward,
        // not etaRaw which is the predefined time.
        return ((_briroto != null) && (0 != eta)) ? (eta - (_briroto.getTime() - etaTs)) : eta;
    }

    /**
     * Update the route for this ticket.
     *
     * @param route The route to put
     */
    @Override
    public void updateRoute(GTrack route)
    {
        // A null route clears it, while a non-null route replaces it. The ETA is kept because
        // etaMode is -1.
        updateEta(-1, 0, 0, (route == null) ? 0 : 1, route);
    }

    /**
     * Get the route for this ticket.
     *
     * @return  The currently loaded route, or null if there is none
     */
    @Override
    public GTrack getRoute()
    {
        return route;
    }

    /**
     * Returns the travel mode of this ticket, or a null.
     *
     * @return  The travel mode, or null if one has not been set.
     */
    @Override
    public GTravelMode getTravelMode()
    {
        return travelMode;
    }

    /**
     * @return The stored ETA value, without adjustment for elapsed time.
     */
    @Override
    public long getEtaRaw()
    {
        return eta;
    }

    /**
     * @return The timestamp of the stored ETA value.
     */
    @Override
    public long getEtaTs()
    {
        return etaTs;
    }

    /**
     * Gets invite by it's code if one is connected to this ticket. Invite codes
     * are unique per ticket so will only return one per ticket.
     * 
     * @param code A string containing the code of the invite desired.
     * 
     * @return A GInvite object for the given code, or null if one does not
     *         exist for this ticket.
     */
    @Override
    public GInvite findInviteByCode(String code)
    {
        if (!Helpers.isEmpty(code)) {
            int size = invites.size();
            for (int ii = 0; ii < size; ++ii) {
                GInvite invite = invites.elementAt(ii);
                String inviteCode = invite.getCode();
                if (!Helpers.isEmpty(inviteCode) && code.equals(inviteCode)) {
                    return invite;
                }
            }
        }
        return null;
    }
    
    /**
     * Gets an invite by address if one is connected to this ticket.
     * 
     * @return A GInvite object for the given address, or null if none exists for this ticket.
     */
    @Override
    public GInvite findInviteByAddress(String address) {

        if (!Helpers.isEmpty(address)) {
            int size = invites.size();
            for (int ii = 0; ii < size; ++ii) {
                GInvite invite = invites.elementAt(ii);
                String inviteAddress = invite.getAddress();
                if (!Helpers.isEmpty(inviteAddress) && address.equals(inviteAddress)) {
                    return invite;
                }
            }
        }
        return null;
    }
    
    /**
     * Gets invite by it's type if one is connected to this ticket.
     * Invite type may not be unique for the ticket.
     *
     * @param type Type of invite to find
     * @return A GInvite object for the given type, or null if one does not exist for this ticket.
     */
    @Override
    public GInvite findInviteByType(int type) {
        for (int i=0, count=invites.size(); i<count; ++i)
        {
            GInvite invite = invites.elementAt(i);
            if (invite.getType() == type) {
                return invite;
            }
        }
        return null;
    }

    /**
     * Indicates if an invite can be added to this ticket.
     * 
     * @param invite
     *            An GInvite to be added to the ticket.
     * 
     * @return True if the invite can be added. False if not.
     */
    @Override
    public boolean canAddInvite(GInvite invite)
    {
        // Rules: an invite that is already present, or that is attached to a briroto, is refused.
        // Types 4, 5, 9 and 10 allow one invite each. Type 6 has no limit. Types 8 and 11 share a
        // single slot, and type 8 needs an address while type 11 needs a subtype. Every other type
        // needs a non-empty address that no other invite on this ticket uses.
        if (invites.contains(invite)) {
            return false;
        }

        // Only add an invite that's not attached to another briroto
        GInvitePrivate pInvite = (GInvitePrivate)invite;
        // The cast requires every invite to be a GInvitePrivate. A ticket's invites keep its
        // briroto (see addInviteCore), so this also refuses an invite that belongs to another
        // attached ticket.
        if (pInvite.getBriroto() != null) {
            return false;
        }

        int type = invite.getType();
        switch (type)
        {
            case 4:
            case 5:
            case 9:
            case 10:
                if (findInviteByType(type) != null) {
                    return false;
                }
                break;

            case 6:
                break;

            case 8:
            case 11:
                {
                    // Only one invite of either of these types allowed per ticket
                    if (findInviteByType(11) != null ||
                        findInviteByType(8) != null) {
                        return false;
                    }

                    // Address must be valid for this type
                    if (8 == type) {
                        if (Helpers.isEmpty(invite.getAddress())) {
                            return false;
                        }
                    }

                    // Subtype must be valid for this type
                    if (11 == type) {
                        if (Helpers.isEmpty(invite.getSubtype())) {
                            return false;
                        }
                    }

                    break;
                }

            default:
                {
                    // Requires an address that is not used by another invite
                    String address = invite.getAddress();
                    if (Helpers.isEmpty(address) || findInviteByAddress(address) != null) {
                        return false;
                    }

                    break;
                }
        }

        return true;
    }

    /**
     * Adds an invite to a ticket. An invite's code are unique per ticket.
     * 
     * @description Only one invite per recipient will be added. Attempts to add
     *              duplicates will return false.
     * 
     * @param invite
     *            An GInvite object representing the desired recipient of the
     *            ticket.
     * 
     * @return True if the invite was added to the ticket. False if it was a
     *         duplicate or other error occurred.
     */
    @Override
    public boolean addInvite(GInvite invite)
    {
        boolean success = false;
        if (!watching && mine) {
            // Invites can be added only to my own tickets that are not watched and not in state
            // 64.
            if ((64 != state) && (null != invite) && canAddInvite(invite)) {
                // The invite is added and attached locally before any server call. The server
                // hears about it only once the ticket has an id.
                addInviteCore(invite);
                if (_briroto == null) {
                    success = true;
                }
                else {
                    // Attach a brand to the invite client-side
                    invite.applyBrand(_briroto.getBrand());

                    // Add to the server if it has been created
                    if (!Helpers.isEmpty(id)) {
                        ticketProtocol.addInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Removes an invite from a ticket.
     * 
     * @description Removes the given invite from the list of recipients.
     * 
     * @return True if successful. False if not.
     * 
     * @param invite
     *            An GInvite pointing to the given invite to remove from the
     *            recipient list.
     */
    @Override
    public boolean deleteInvite(GInvite invite)
    {
        boolean success = false;
        if (!watching && mine) {
            // States 5 and 6 cannot be deleted. States 7 and 9 are dropped locally with a
            // notification.
            if ((64 != state) && (null != invite) && invites.contains(invite)) {
                int inviteState = invite.getState();
                if ((5 != inviteState) && (6 != inviteState)) {
                    if ((7 == inviteState) || (9 == inviteState)) {
                        // Also used for sink notifications
                        removeInvite(invite, true);
                        success = true;
                    }
                    else {
                        // Still active remotely
                        if ((_briroto != null) && !Helpers.isEmpty(id)) {
                            // If the invite has not yet been created, return early and do nothing
                            String code = invite.getCode();
                            if (Helpers.isEmpty(code)) {
                                return success;
                            }

                            // With a server copy, only the request is sent here, and the invite
                            // stays in the list. An invite without a code is left alone and false
                            // is returned.
                            ticketProtocol.deleteInvite(Helpers.wrapThis(this), (GInvitePrivate)invite);
                        }
                        else {
                            // Normal abort case
                            removeInvite(invite, false);
                        }
                        // Unattached or uncreated tickets drop the invite locally without
                        // notifying.
                        success = true;
                    }
                }
            }
        }

        return success;
    }

    /**
     * If this ticket is being watched then this determines if anyone else in
     * the invite list is also watching at the moment.
     *
     * @return  True if someone else is watching, false if not.
     */
    @Override
    public boolean isSomeoneWatching()
    {
        // Short-circuit testing against 'now'
        long now = (correctedTime != null) ? correctedTime.getTime() : 0;
        // Without a corrected time, now is 0, so the result depends only on watchingUntil being
        // positive.
        return (now < watchingUntil);
    }
    
    /**
     * Pre-creation method to add end time to request ticket
     * 
     * @param endTime Time ticket ends
     */
    @Override
    public void setRequestEndTime(long endTime)
    {
        // The request end time, no-reply flag and scenario can be set only before attach and
        // before an id or code is assigned. Later calls are ignored silently.
        if ((_briroto == null) && Helpers.isEmpty(id) && Helpers.isEmpty(code)) {
            expireTime = endTime;
        }
    }

    /**
     * Sets the ticket that goes with this request.
     *
     * @param ticket    The ticket to share
     */
    @Override
    public void setRequestTicket(GTicket ticket)
    {
        requestTicket = ticket;
    }

    /**
     * Returns the ticket that goes with this request.
     *
     * @return  A ticket to share, or null
     */
    @Override
    public GTicket getRequestTicket()
    {
        return requestTicket;
    }

    /**
     * Sets whether this request should get no reply. Only before creation.
     */
    @Override
    public void setRequestNoReply(boolean noReply)
    {
        if ((_briroto == null) && Helpers.isEmpty(id) && Helpers.isEmpty(code)) {
            requestNoReply = noReply;
        }
    }

    /**
     * Returns whether this request should get no reply.
     *
     * @return  True if no reply is wanted, false if not
     */
    @Override
    public boolean getRequestNoReply()
    {
        return requestNoReply;
    }
    
    /**
     * Set a "scenario" string when creating a ticket.
     *
     * @param scenario  The scenario
     */
    @Override
    public void setRequestScenario(String scenario)
    {
        if ((_briroto == null) && Helpers.isEmpty(id) && Helpers.isEmpty(code)) {
            requestScenario = scenario;
        }
    }

    /**
     * Returns the scenario set for this ticket.
     *
     * @return  The scenario
     */
    @Override
    public String getRequestScenario()
    {
        return requestScenario;
    }

    /**
     * Sets the visibility restrictions for this ticket.
     */
    @Override
    public boolean setVisibility(String location, String context)
    {
        boolean success = false;
        // Only the two known location values are accepted, and only for tickets that are not
        // watched, with no blocked state bits.
        if (!watching && (0 == (state & blockedStates))) {
            if (Helpers.safeEquals(GC.TICKET_VISIBILITY_LOCATION_HIDDEN(), location) ||
                Helpers.safeEquals(GC.TICKET_VISIBILITY_LOCATION_VISIBLE(), location))
            {
                // Nothing to do if the visibility is unchanged
                GPrimitive visibility = getVisibility();
                if (visibility != null) {
                    String orig_location = visibility.getString(GC.TICKET_VISIBILITY_KEY_LOCATION());
                    String orig_context = visibility.getString(GC.TICKET_VISIBILITY_KEY_CONTEXT());
                    if (Helpers.safeEquals(orig_location, location) && Helpers.safeEquals(orig_context, context)) {
                        // An unchanged visibility returns false, not true, and sends nothing.
                        return success;
                    }
                }

                visibility = new Primitive(2);
                visibility.put(GC.TICKET_VISIBILITY_KEY_LOCATION(), location);
                visibility.put(GC.TICKET_VISIBILITY_KEY_CONTEXT(), context);
                putProperty(0, Helpers.staticString("visibility"), visibility);

                if (_briroto == null) {
                    success = true;
                }
                else {
                    if (parent != null) {
                        parent.orderChanged();
                    }
                    if (getId() != null) {
                        ticketProtocol.setVisibility(Helpers.wrapThis(this), visibility);
                    }
                    // The location service is re-evaluated because visibility can turn location
                    // sharing on or off.
                    _briroto.startStopLocation();
                    eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_VISIBILITY_CHANGED, Helpers.wrapThis(this));
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Modifies ticket in terms of expire time and details.
     * 
     * @param duration Duration. 0 expires the ticket immediately.
     * @param message Message.
     * @param destination Destination.
     *
     * @return  True if ticket successfully modified, false otherwise
     */
    @Override
    public boolean modify(int duration, String message, GPlace destination)
    {
        boolean success = false;
        if (!watching && (0 == (state & blockedStates))) {
            // A sibling ticket (not mine) can only be expired (duration 0). Its message and
            // destination arguments are dropped.
            if (!mine) {
                if (0 != duration) {
                    return false;
                }
                message = null;
                destination = null;
            }

            int modifiedGroup = 0;

            // Allow clearing the duration by passing in '-1'
            if (-1 != duration) {
                // -1 keeps the current duration. Any other negative value is refused before
                // anything changes.
                if (duration < 0) {
                    return false;
                }

                modifiedGroup = BrirotoEvents.TICKET_DURATION_CHANGED;
                this.duration = duration;
            }

            // An empty or null message or a null destination means "leave unchanged". clear() is
            // the only way to remove them.
            if (!Helpers.isEmpty(message)) {
                modifiedGroup |= BrirotoEvents.TICKET_MESSAGE_CHANGED;
                this.message = message;
            }

            if (destination != null) {
                modifiedGroup |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
                setDestination(destination);
            }

            if (_briroto == null) {
                success = true;
            }
            else {
                GTicketPrivate ticket = Helpers.wrapThis(this);

                if (-1 != duration) {
                    if (0 == duration) {
                        logTruncated(ticket);
                    }

                    // Limit the expiration to the defined maximum
                    this.duration = Math.min(this.duration, _briroto.getConfig().getMaximumTicketDuration());

                    // Set our end time
                    long now = _briroto.getTime();
                    // Only the pending expire time is set here. The committed expireTime changes
                    // when a committed value arrives later, through merge or decode.
                    setExpireTime(now + this.duration, false);
                }

                // In ETA mode 2, clear out any ETA information on destination changes
                if (destination != null && _briroto.getEtaMode() == 2) {
                    // 0x300 is the ETA bit (256) plus the route bit (0x200), matching the masks
                    // used by updateEta.
                    modifiedGroup |= 0x300;
                    setEta(0, 0);
                    setRoute(null);
                }

                // Update the server
                if (!Helpers.isEmpty(id)) {
                    // Duration 0 expires the ticket on the server, and any other explicit duration
                    // updates it. The message and destination update is always sent afterward,
                    // even when both are null.
                    if (0 == duration) {
                        ticketProtocol.expireTicket(ticket);
                    }
                    else if (-1 != duration) {
                        ticketProtocol.updateTicket(ticket);
                    }
                    ticketProtocol.updateTicket(ticket, message, destination);
                }

                if (0 != modifiedGroup) {
                    eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, modifiedGroup, ticket);
                    _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
                }

                success = true;
            }
        }

        return success;
    }
    
    /**
     * Adds additional time to a ticket's duration.
     * 
     * @param duration The positive amount of time to add to the current duration.
     * @return true if the ticket was successfully updated, false otherwise. 
     */
    @Override
    public boolean extend(int duration)
    {
        boolean success = false;
        // The result is computed as a base duration plus the extra time and then handed to modify,
        // so all of modify's limits and checks still apply. For example, with expireTime 600000
        // and now 420000, the base is 180000, and extending by 300000 calls modify(480000).
        if (!watching && (0 == (state & blockedStates)) && (duration > 0)) {
            int newDuration;

            // Not started yet, so extend the requested duration
            if (0 == startTime) {
                newDuration = this.duration;
            }
            else {
                if (null == id) {
                    // Not created on the server yet
                    if (null == _briroto) {
                        return success;
                    }

                    // Extend the remaining time
                    newDuration = (int)(expireTime - _briroto.getTime());
                }
                else {
                    int originalDuration = (int)(expireTime - startTime);
                    if (this.duration != originalDuration) {
                        // Duration was modified and not yet synched with the server
                        newDuration = this.duration;
                    }
                    else {
                        if (null == _briroto) {
                            return success;
                        }
                        newDuration = (int)(expireTime - _briroto.getTime());
                    }
                }
            }

            // The int sum is passed as is. A result of -1 would be read by modify as "keep the
            // duration".
            success = modify(newDuration + duration, null, null);
        }

        return success;
    }

    /**
     * Clear message and/or destination on ticket.
     * 
     * @param message
     *            A boolean indicating whether to clear the note associated with
     *            this ticket
     * @param destination
     *            A boolean indicating whether to clear the location associated
     *            with this ticket
     * @return True if success. False otherwise.
     */
    @Override
    public boolean clear(boolean message, boolean destination)
    {
        boolean success = false;
        if (!watching && mine && (64 != state)) {
            int modifiedGroup = 0;

            if (message) {
                modifiedGroup = BrirotoEvents.TICKET_MESSAGE_CHANGED;
                this.message = null;
            }

            if (destination) {
                setDestination(null);
                // Clearing the destination also clears the ETA and route. updateEta sends its own
                // notification and server update, separate from the ones below.
                updateEta(0, 0, 0, 0, null);
                modifiedGroup |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
            }

            if (_briroto != null) {
                GTicket ticket = Helpers.wrapThis(this);

                // Update the server if the ticket has been created there
                if (!Helpers.isEmpty(id)) {
                    ticketProtocol.clearTicket(ticket, message, destination);
                }

                if (0 != modifiedGroup) {
                    eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, modifiedGroup, ticket);
                    _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
                }
            }

            success = true;
        }
        return success;
    }

    /**
     * Expires ticket immediately.
     */
    @Override
    public boolean expire()
    {
        return modify(0, null, null);
    }

    /**
     * Appends key-value data to the ticket.
     *
     * @param userId Id of the user adding the data
     * @param name  The key of the key-value
     * @param dataValue The value of the key-value
     * 
     * @return True if the data was added to the ticket. False if not.
     */
    @Override
    public boolean appendData(long userId, String name, GPrimitive dataValue)
    {
        boolean success = false;
        if (!watching && mine && (64 != state)) {
            if ((userId >= 0) && !Helpers.isEmpty(name) && (null != dataValue)) {
                int modifiedGroup;
                // A value of type 64 is treated as a deletion request, so the property is removed
                // rather than stored.
                if (64 == dataValue.type()) {
                    // Nothing to actually store here
                    clearProperty(userId, name);
                    modifiedGroup = BrirotoEvents.TICKET_DATA_CLEARED;
                }
                else {
                    // Store the value
                    putProperty(userId, name, dataValue);
                    modifiedGroup = BrirotoEvents.TICKET_DATA_APPENDED;
                }

                if (_briroto == null) {
                    success = true;
                }
                else {
                    // The event row is stamped with _briroto.getTime(), while the stored property
                    // uses corrected time (see putProperty).
                    DataRow row = new DataRow(_briroto.getTime(), userId, name, dataValue);
                    GVector<GDataRow> rows = new GVector<GDataRow>();
                    rows.addElement(row);

                    // Setup the data change event
                    DataRowEvent event = new DataRowEvent(Helpers.wrapThis(this), rows);
                    // Listeners are notified before the server request is queued, and whether or
                    // not an id exists.
                    eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, modifiedGroup, event);
                    if (!Helpers.isEmpty(id)) {
                        ticketProtocol.appendData(Helpers.wrapThis(this), userId, name, dataValue);
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Retrieves the value object that corresponds to the passed in name
     * and belongs to the passed in user id, or null if it does not exist.
     *
     * @param   userId  User for which to get properties
     * @param   name    Name of the property
     * @return  A value if found, null otherwise
     */
    @Override
    public GPrimitive getProperty(long userId, String name)
    {
        GPrimitive value = null;

        GDataRow row = getPropertyData(userId, name);
        if (null != row) {
            value = row.getValue();
        }

        return value;
    }

    /**
     * Retrieves the full data row that corresponds to the passed in
     * name and belongs to the passed in user id.
     *
     * @param   userId  User for which to get data row
     * @param   name    Name of the property
     * @return  A data row if found, null otherwise
     */
    @Override
    public GDataRow getPropertyData(long userId, String name)
    {
        GDataRow row = null;

        GHashtable<String, GDataRow> partnerProperties = properties.get(userId);
        if (null != partnerProperties) {
            row = partnerProperties.get(name);
        }

        return row;
    }

    /**
     * If this is a sibling ticket then this method asks the server to make it
     * one that's owned by this device.
     * 
     * @return True if the request was sent. False if not.
     */
    @Override
    public boolean own()
    {
        if (!watching && !mine && (_briroto != null)) {
            // Only a sibling ticket that exists on the server and has bit 16 or bit 2 set can be
            // taken over.
            if (!Helpers.isEmpty(id) && (0 != (state & 0x12))) {
                ticketProtocol.ownTicket(Helpers.wrapThis(this));
                return true;
            }
        }
        
        return false;
    }

    /**
     * Specifies an external owner for this ticket.
     *
     * @param providerId    The provider ID of the owner
     * @param providerData  The provider data of the owner
     */
    @Override
    public void setOwnership(String providerId, GPrimitive providerData)
    {
        // Both arguments must be non-null, or nothing changes. The handoff is sent only when the
        // ticket has an id and an attached briroto. Otherwise the values are simply stored.
        if ((null != providerId) && (null != providerData)) {
            this.providerId = providerId;
            this.providerData = providerData;
            if (null != id) {
                if (null != _briroto) {
                    ticketProtocol.handoffTicket(Helpers.wrapThis(this));
                }
            }
        }
    }
    
    /**
     * Deletes this ticket. If it has not been created, nothing is done.
     *
     * @return  True if the request was successful, false otherwise
     */
    @Override
    public boolean deleteTicket()
    {
        boolean success = false;
        if (!watching && (null != _briroto)) {
            // Deletion is refused in state 32 and for tickets without an id.
            if (!Helpers.isEmpty(id) && (32 != state)) {
                ticketProtocol.deleteTicket(Helpers.wrapThis(this));
                success = true;
            }
        }
        return success;
    }

    /**
     * Creates a copy of a ticket, but only copies over the message, destination, duration, and invites.
     * The resulted cloned ticket is NOT added to the HistoryManager.
     * 
     * @return GTicket A clone of the ticket, with only the message, destination, duration, and invites
     */
    @Override
    public GTicket clone()
    {
        // The copy is unattached, not watched and mine. It has no id, times or state, and only the
        // raw requested duration is carried over.
        TicketImpl ticket = new TicketImpl(false);

        // Only set the basics
        ticket.duration = duration;
        ticket.message = message;
        if (null != destination) {
            GPlace clone = destination.clone();
            ticket.destination = clone;
        }

        int size = invites.size();
        for (int ii = 0; ii < size; ++ii) {
            GInvite invite = invites.elementAt(ii);
            GInvite clone = invite.clone();
            // Each cloned invite goes through addInvite, so invites that break the canAddInvite
            // rules for the new ticket are dropped without an error.
            ticket.addInvite(clone);
        }

        return ticket;
    }

    //------------------------------------------------------------------------
    // GTicketPrivate Interface Methods
    //------------------------------------------------------------------------

    @Override
    public void setMine(boolean mine) {
        this.mine = mine;
    }

    /**
     * Sets the ID for this ticket. Used by the lib when the ticket is created.
     * 
     * @param id The ID for this ticket
     */
    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Sets the short code for this ticket. Use by lib when ticket is created.
     * 
     * @param code Short code for this ticket.
     */
    @Override
    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * Sets the external reference ID string for this ticket.
     * 
     * @param reference The string for this ticket
     */
    @Override
    public void setReference(String reference)
    {
        this.reference = reference;
    }

    /**
     * Sets the standalone flag for this ticket. Persisted.
     *
     * @param standalone        True for a standalone ticket, false otherwise
     */
    @Override
    public void setStandalone(boolean standalone)
    {
        this.standalone = standalone;
    }

    /**
     * Determines whether this is a standalone ticket.
     *
     * @return True if standalone, false otherwise
     */
    @Override
    public boolean isStandalone()
    {
        return standalone;
    }
    
    /**
     * Client side only field. Allows a custom name for a ticket.
     * @param name A description of the ticket
     */
    @Override
    public void setName(String name)
    {
        this._name = name;
    }
    
    /**
     * Client side only field. Allows a custom name for a ticket.
     * @return Description of the ticket
     */
    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * Client-side only. Sets the source of this ticket.
     * 
     * @param source Source of the ticket
     */
    @Override
    public void setSource(String source)
    {
        this.source = source;
    }
    
    /**
     * Client-side only. Returns the source of this ticket.
     * 
     * @return Source of the ticket
     */
    @Override
    public String getSource()
    {
        return this.source;
    }

    /**
     * Generates a URI for this ticket.
     * 
     * @return Ticket URI
     */
    @Override
    public String generateUri()
    {
        return UrlGenerator.generateUri(Helpers.wrapThis(this), source);
    }

    /**
     * Sets the next ticket in the sequence of this ticket.
     * 
     * @param next ID of the next ticket in the sequence
     */
    @Override
    public void setNext(long next)
    {
        this.next = next;
    }
    
    /**
     * Returns the ID of the next ticket in the sequence of this ticket
     * 
     * @return long value corresponding to the ID of the next ticket in the sequence
     */
    @Override
    public long getNext()
    {
        return next;
    }

    @Override
    public int getDurationRaw()
    {
        return duration;
    }

    @Override
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;

        // With an expire time already set, the start time re-derives the duration.
        if (0 != expireTime) {
            duration = (int)(expireTime - this.startTime);
        }
    }

    @Override
    public void setDuration(int duration)
    {
        // -1 leaves the duration unchanged, and other negative values are stored as 0.
        if (-1 != duration) {
            this.duration = ((duration < 0) ? 0 : duration);
        }
    }

    @Override
    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public void setDestination(GPlace destination)
    {
        this.destination = destination;
    }

    @Override
    public void setEta(long etaTs, long eta)
    {
        this.eta = eta;
        this.etaTs = etaTs;
    }

    @Override
    public void setEtaTs(long etaTs)
    {
        this.etaTs = etaTs;
    }

    @Override
    public void setRoute(GTrack route)
    {
        this.route = route;
    }

    @Override
    public void visibilityChanged()
    {
        if (null != parent) {
            parent.orderChanged();
        }
        if (null != _briroto) {
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_VISIBILITY_CHANGED, Helpers.wrapThis(this));
        }
    }

    /**
     * Sets the travel mode of this ticket.
     *
     * @param travelMode    The travel mode
     */
    @Override
    public void setTravelMode(GTravelMode travelMode)
    {
        this.travelMode = travelMode;
    }

    /**
     * Updates the travel mode of this ticket.
     *
     * @param travelMode    The travel mode
     */
    @Override
    public void updateTravelMode(GTravelMode travelMode)
    {
        if (!watching && mine && (0 == (state & blockedStates))) {
            setTravelMode(travelMode);
            if (_briroto != null && !Helpers.isEmpty(id)) {
                GTicketPrivate ticket = Helpers.wrapThis(this);
                ticketProtocol.updateTravelMode(ticket, travelMode);
                notifyEvent(ticket, 1024);
            }
        }
    }

    public void putProperty(long userId, String name, GPrimitive propertyValue)
    {
        // An unattached ticket stamps its properties with 0.
        long ts = ((null != _briroto) ? _briroto.getCorrectedTime().getTime() : 0);
        setProperty(ts, userId, name, propertyValue);
    }

    @Override
    public void setProperty(long ts, long userId, String name, GPrimitive propertyValue)
    {
        DataRow row = new DataRow(ts, userId, name, propertyValue);
        setPropertyData(row);
    }

    @Override
    public void setPropertyData(GDataRow dataRow)
    {
        // Make sure we have a non-null set of properties
        Long userId = dataRow.getPartnerId();
        // Rows are grouped first by partner id and then by name. A second row with the same
        // partner and name replaces the first.
        GHashtable<String, GDataRow> partnerProperties = properties.get(userId);
        if (null == partnerProperties) {
            partnerProperties = new GHashtable<String, GDataRow>();
            properties.put(userId, partnerProperties);
        }
        // Store the value
        partnerProperties.put(dataRow.getName(), dataRow);
    }

    @Override
    public void clearProperty(long userId, String name)
    {
        GHashtable<String, GDataRow> partnerProperties = properties.get(userId);
        if (null != partnerProperties) {
            partnerProperties.remove(name);
        }
    }

    @Override
    public Enumeration<Long> getPartnerIds()
    {
        return properties.keys();
    }

    @Override
    public GMap<String, GDataRow> getPartnerData(long userId)
    {
        return properties.get(userId);
    }

    /**
     * Sets the completed flag on a ticket.
     */
    @Override
    public void setCompleted()
    {
        // Completion happens once. Later calls do nothing. The event, save and log run only when
        // the ticket is attached.
        if (!completed) {
            completed = true;

            if (_briroto != null) {
                // Cancel the timer
                cancelCompletionTimer(_briroto);

                // Notify the user that the ticket has been completed
                notifyTicketEvent(67108864);

                // Save the ticket
                save();

                // We're done
                Debug.log(1, "[Ticket.setCompleted] Ticket completed: " + Helpers.safeStr(id));
            }
        }
    }

    @Override
    public boolean isCompletedRaw()
    {
        return completed;
    }

    /**
     * Sets the corresponding ETA (Estimated Time of Arrival) for this ticket.
     *
     * @param etaMode       0 deletes the ETA, a positive value sets it, a negative value keeps it
     * @param etaTs         Estimated time of arrival timestamp
     * @param eta           Estimated time of arrival
     * @param routeMode     0 deletes the route, a positive value sets it, a negative value keeps it
     * @param route         Optional route
     */
    @Override
    public void updateEta(int etaMode, long etaTs, long eta, int routeMode, GTrack route)
    {
        if (!watching && mine && (64 != state)) {
            // First, verify and store locally
            int modifiedGroup = 0;

            // Adjust the ETA, but only if we're in the right mode
            if (etaMode == 0) {
                // etaMode 0 always clears the ETA. A positive mode with eta <= 0 changes nothing,
                // and a negative mode keeps it.
                this.eta = 0;
                this.etaTs = 0;
                modifiedGroup = BrirotoEvents.TICKET_ETA_CHANGED;
            }
            else if (etaMode > 0) {
                if (eta > 0) {
                    this.eta = eta;
                    this.etaTs = etaTs;
                    modifiedGroup = BrirotoEvents.TICKET_ETA_CHANGED;
                }
            }

            // Next, adjust the route
            if (routeMode == 0) {
                this.route = null;
                modifiedGroup |= BrirotoEvents.TICKET_ROUTE_CHANGED;
            }
            else if (routeMode > 0) {
                if (route != null) {
                    this.route = route;
                    modifiedGroup |= BrirotoEvents.TICKET_ROUTE_CHANGED;
                }
            }

            // Now, determine where we should route this information
            if (_briroto != null && modifiedGroup != 0) {
                // Listeners are notified even before the ticket exists on the server. The server
                // update is sent only once an id exists, and it carries the resulting fields, not
                // the arguments.
                GTicket ticket = Helpers.wrapThis(this);
                notifyEvent(ticket, modifiedGroup);
                if (!Helpers.isEmpty(id)) {
                    ticketProtocol.updateTicketEta(ticket, etaMode, this.etaTs, this.eta, routeMode, this.route);
                }
            }
        }
    }

    @Override
    public void merge(GTicketPrivate src, GBrirotoPrivate briroto, boolean merge_invites, boolean merge_details)
    {
        // Brings this ticket in line with src and fires one combined modified event at the end.
        // Any change requires _briroto to be non-null, because the final notification dereferences
        // it, not the briroto argument.
        int modifiedGroup = 0;

        // Sync mine bit
        boolean mine = src.isMine();
        if (mine != this.mine) {
            setMine(mine);
            modifiedGroup = BrirotoEvents.TICKET_TRANSFERRED;
        }

        // Sync end time
        long expireTime = src.getExpireTime();
        if (expireTime != this.expireTime) {
            // The src expire time is taken as committed, so the duration is re-derived and the
            // state and timers are updated.
            this.setExpireTime(expireTime, true);
            modifiedGroup |= BrirotoEvents.TICKET_DURATION_CHANGED;
        }

        // Sync invite list
        if (merge_invites) {
            // The invite list is rebuilt from src's own invite objects. addInviteCore re-attaches
            // each of them to this ticket's briroto. canAddInvite is not applied here.
            removeAllInvites();

            GArray<GInvite> source_invites = src.getInvites();
            int count = source_invites.length();
            for (int ii = 0; ii < count; ++ii) {
                addInviteCore(source_invites.at(ii));
            }

            modifiedGroup |= BrirotoEvents.TICKET_INVITE_UPDATED;
        }

        if (merge_details) {
            // Sync message
            String message = src.getMessage();
            if (!Helpers.safeEquals(this.message, message)) {
                this.message = message;
                modifiedGroup |= BrirotoEvents.TICKET_MESSAGE_CHANGED;
            }

            // Sync destination if desired
            GPlace sourceDest = src.getDestination();

            // Source Destination is null
            if (sourceDest == null) {
                // Check if we have a destination
                if (this.destination != null) {
                    this.destination = sourceDest;
                    modifiedGroup |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
                }
            }
            // Source Destination is not null
            else {
                if (this.destination != null) {
                    // Source has one too, so check equality
                    if (!sourceDest.isEqual(this.destination)) {
                        this.destination = sourceDest;
                        modifiedGroup |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
                    }
                }
                // We don't have a destination, take the source one
                else {
                    this.destination =  sourceDest;
                    modifiedGroup |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
                }
            }

            GAppProfile sourceOwner = src.getOwner();

            // Source app profile is null
            if (sourceOwner == null) {
                // Check if we have an app profile.
                if (this.owner != null) {
                    this.setOwner(sourceOwner);
                    modifiedGroup |= BrirotoEvents.TICKET_TRANSFERRED;
                }
            }
            // Source app profile is not null
            else {
                if (this.owner != null) {
                    // Source has one too, so check equality
                    if (!sourceOwner.isEqual(this.owner)) {
                        this.setOwner(sourceOwner);
                        modifiedGroup |= BrirotoEvents.TICKET_TRANSFERRED;
                    }
                }
                // We don't have an app profile, take the source one
                else {
                    this.setOwner(sourceOwner);
                    modifiedGroup |= BrirotoEvents.TICKET_TRANSFERRED;
                }
            }

            // Merge the travel mode
            GTravelMode sourceMode = src.getTravelMode();

            if (sourceMode == null) {
                if (this.travelMode != null) {
                    this.setTravelMode(sourceMode);
                    modifiedGroup |= BrirotoEvents.TICKET_TRAVEL_MODE_CHANGED;
                }
            }
            else {
                if (this.travelMode != null) {
                    if (!sourceMode.isEqual(this.travelMode)) {
                        this.setTravelMode(sourceMode);
                        modifiedGroup |= BrirotoEvents.TICKET_TRAVEL_MODE_CHANGED;
                    }
                }
                else {
                    this.setTravelMode(sourceMode);
                    modifiedGroup |= BrirotoEvents.TICKET_TRAVEL_MODE_CHANGED;
                }
            }

            // Other miscellaneous changes that have occurred outside of this function
            if (src.isVisible() != isVisible()) {
                // This runs before this ticket's property table is replaced below, so it compares
                // the local visibility as it was with src's.
                modifiedGroup |= BrirotoEvents.TICKET_VISIBILITY_CHANGED;
            }

            // Bring the completed bit in sync. Generate a local event if necessary
            boolean srcCompleted = src.isCompletedRaw();
            // The completed flag only ever moves from false to true here. A src that is not
            // completed never resets a completed ticket.
            if (!completed && (srcCompleted != completed)) {
                setCompleted();
            }

            // Collect changed and deleted data rows
            GVector<GDataRow> updates = new GVector<GDataRow>();
            GVector<GDataRow> deletions = new GVector<GDataRow>();
            // The diff reads this ticket's current rows through getPropertyData, so it must run
            // before properties is replaced with src's table. Rows of value type 64 are reported
            // as deletions and all other changed rows as updates. Rows that exist only locally
            // produce no event.
            Enumeration<Long> partners = src.getPartnerIds();
            while (partners.hasMoreElements()) {
                long partnerId = partners.nextElement().longValue();
                GMap<String, GDataRow> srcProperties = src.getPartnerData(partnerId);
                if (null != srcProperties) {
                    Enumeration<String> names = srcProperties.keys();
                    while (names.hasMoreElements()) {
                        String name = names.nextElement();
                        GDataRow newRow = srcProperties.get(name);
                        GDataRow oldRow = getPropertyData(partnerId, name);
                        // A row counts as changed when there is no local row, or when its value
                        // differs by isEqual. Timestamps alone never trigger an event.
                        if ((null == oldRow) || !(oldRow.getValue().isEqual(newRow.getValue()))) {
                            if (64 == newRow.getValue().type()) {
                                deletions.addElement(newRow);
                            }
                            else {
                                updates.addElement(newRow);
                            }
                        }
                    }
                }
            }

            // Set new ticket data
            properties = src.getProperties();

            // Setup the data change events
            GTicket ticket = Helpers.wrapThis(this);

            if (0 < updates.length()) {
                DataRowEvent event = new DataRowEvent(ticket, updates);
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_DATA_APPENDED, event);
            }

            if (0 < deletions.length()) {
                DataRowEvent event = new DataRowEvent(ticket, deletions);
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_DATA_CLEARED, event);
            }
        }

        // Fire modified event(s)
        if (0 != modifiedGroup) {
            GTicket ticket = Helpers.wrapThis(this);
            // Property changes are reported above through their own DataRowEvents. This call
            // covers only the bits gathered in modifiedGroup.
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, modifiedGroup, ticket);
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
        }
    }

    @Override
    public void setProperties(GHashtable<Long, GHashtable<String, GDataRow>> properties)
    {
        this.properties = properties;
    }

    @Override
    public GHashtable<Long, GHashtable<String, GDataRow>> getProperties()
    {
        return properties;
    }

    @Override
    public void setBriroto(GBrirotoPrivate briroto, GTicketParent parent)
    {
        // The previous briroto is kept because, on detach, its handler is still needed to cancel
        // the timers after _briroto has become null.
        GBrirotoPrivate old_briroto = _briroto;

        _briroto = briroto;
        this.parent = parent;

        // Initialize ourselves
        int size = invites.size();
        for (int ii = 0; ii < size; ++ii) {
            GInvitePrivate invite = (GInvitePrivate)invites.elementAt(ii);
            invite.setBriroto(_briroto);
        }

        if (_briroto != null) {
            if (!watching) {
                // Make sure we have the correct state set properly
                if (0 == (2 & state)) {
                    // The state is recomputed on attach only while bit 2 is clear in the current
                    // state. Watched tickets skip this and never capture correctedTime,
                    // postRatePeriod or ticketProtocol.
                    long now = _briroto.getTime();
                    updateState(now);
                }

                // Remember the system-wide post rate
                postRatePeriod = _briroto.getConfig().getPostRatePeriod();

                // Remember this so we don't have to grab it each time
                correctedTime = _briroto.getCorrectedTime();

                // Remember this so we don't have to grab it each time
                ticketProtocol = _briroto.getTicketProtocol();
            }

            // If the owner has an icon, attach it to the image cache
            if (owner != null) {
                attachOwnerIcon();
            }
        }
        else {
            // Make sure that we clean up our timers
            if (old_briroto != null) {
                // Timers were posted on the old briroto's handler, so they are cancelled through
                // it.
                cancelExpireTimer(old_briroto);
                cancelCompletionTimer(old_briroto);
            }
            ticketProtocol = null;
        }
    }

    /**
     * Updates the active state of the ticket
     *
     * @param active    If true, the client is executing (foreground)
     */
    @Override
    public void setActive(boolean active)
    {
        // Requires an attached briroto in both branches. State is recomputed only for tickets that
        // are not watched. The completion timer is rescheduled in the foreground and cancelled in
        // the background.
        if (active) {
            // Manage state and timers when coming into the foreground
            long now = _briroto.getTime();
            if (!watching) {
                boolean changed = updateState(now);
                handleActiveChange(active, changed);
            }

            scheduleCompletion(false, now);
        }
        else {
            if (!watching) {
                handleActiveChange(active, false);
            }

            cancelCompletionTimer(_briroto);
        }
    }

    /**
     * Sets the state of the ticket.
     *
     * @param state The new state.
     * @return True if internal state was actually changed. False if not.
     */
    @Override
    public boolean setState(int state)
    {
        // Remove trivial changes
        boolean changed = (this.state != state);

        // Check for allowed transitions
        switch (this.state)
        {
            // Transitions out of states 32, 64 and 128 are restricted by bit tests on the
            // requested state. From 32 the new state must contain 0x40 or 0x80, from 64 it must
            // contain 0x80, and from 128 it must contain 0x100. A rejected transition returns
            // false and leaves the state and its timers untouched. A repeat of 32, 64 or 128 is
            // also rejected here, which is harmless because nothing would change.
            case 32:
                if (0 == (state & 0xc0)) {
                    return false;
                }
                break;

            case 64:
                if (0 == (state & 0x80)) {
                    return false;
                }
                break;

            case 128:
                if (0 == (state & 0x100)) {
                    return false;
                }
                break;

            default:
                // All other state transitions are cool
                break;
        }

        // Remember the state
        this.state = state;

        // brand new tickets will have a null _briroto
        if ((_briroto != null) && changed) {
            // Run trivial logging...
            Debug.log(1, "[Ticket.setState] New state: " + Helpers.toString(this.state));

            // Run stuff for certain states
            long now = _briroto.getTime();
            // Side effects run only when the ticket is attached and the state really changed, so
            // calling setState again with the same value never re-posts expiry notices or
            // reschedules completion. Here the entry into 64 flushes any queued locations,
            // notifies listeners, starts completion with create = true and saves.
            if (64 == state) {
                postExpiryNotice();

                // Post any pending locations
                if (!watching) {
                    GServerPost serverPost = _briroto.getServerPost();
                    if (serverPost.haveLocationsToPost() && _briroto.okToPost()) {
                        serverPost.doPost();
                    }
                }

                // Notify the user that the ticket has expired
                notifyTicketEvent(2);

                // Schedule the completion of the ticket
                scheduleCompletion(true, now);

                // Update the completed values
                save();

                Debug.log(1, "[Ticket.setState] Ticket expired: " + Helpers.safeStr(id));
            }
            else if (32 == state) {
                postExpiryNotice();
            }

            // Whenever the new state has bit 16 or bit 2 set, the expire timer is (re)armed. Any
            // other state cancels it, so only those states keep a pending timer.
            if (!watching) {
                if (0 != (state & 0x12)) {
                    startExpireTimer(now);
                }
                else {
                    cancelExpireTimer(_briroto);
                }
            }
        }

        return changed;
    }

    @Override
    public boolean updateState(long now)
    {
        boolean changed = false;
        // An expireTime of 0 means no end time is known yet, and the state is left alone.
        // Otherwise the committed and pending expire times are compared. Only when they differ can
        // state 32 be reached.
        if (0 == expireTime) {
            // Can't do anything with this right now
        }
        else if (pendingExpireTime != expireTime) {
            // Make the state match our *worst* case condition
            long firstExpire;
            long lastExpire;
            // The two times are ordered so the state reflects the worst case. For example, with
            // expireTime 10000, pendingExpireTime 8000 and now 9000, firstExpire is 8000 and
            // lastExpire is 10000, so the state becomes 32. With now 7000 it is 16, and with now
            // 10001 it is 64.
            if (pendingExpireTime < expireTime) {
                firstExpire = pendingExpireTime;
                lastExpire = expireTime;
            }
            else {
                firstExpire = expireTime;
                lastExpire = pendingExpireTime;
            }

            // Adjust the state
            if (now < firstExpire) {
                changed = setState(16);
            }
            else if (now > lastExpire) {
                changed = setState(64);
            }
            else {
                changed = setState(32);
            }
        }
        else {
            // Adjust the state
            if (now <= expireTime) {
                // When both times agree, now equal to expireTime still counts as state 16. Only a
                // strictly later time moves to 64.
                changed = setState(16);
            }
            else {
                changed = setState(64);
            }
        }

        // We hit something
        return changed;
    }

    /**
     * Updates the owner of the ticket.
     *
     * @param profile   The app profile of the owning group
     */
    @Override
    public void setOwner(GAppProfile profile)
    {
        owner = profile;

        // If the owner has an icon, attach it to the image cache
        if (null != _briroto) {
            if (null != owner) {
                attachOwnerIcon();
            }
        }
    }

    @Override
    public void setExpireTime(long expireTime, boolean committed)
    {
        // The pending expire time is always updated. The committed expireTime and the derived
        // duration change only when committed is true. Local edits such as modify pass false,
        // while merge and decode pass true.
        boolean dirty = (pendingExpireTime != expireTime);
        pendingExpireTime = expireTime;
        if (committed) {
            this.expireTime = expireTime;

            // Derive the duration from the start time
            if (0 != startTime) {
                // The duration is kept as expireTime minus startTime, narrowed to int, once the
                // start time is known. For example, a start of 1000 and an expire of 601000 give
                // 600000.
                duration = (int)(expireTime - startTime);
            }
        }
        if (null != _briroto) {
            if ((parent != null) && committed) {
                // Order ticket in recents properly.
                parent.orderChanged();
            }

            // Watched tickets don't drive the expiration processing
            if (!watching) {
                long now = _briroto.getTime();
                boolean changed = updateState(now);

                // When the pending time moved but the state stayed the same, the existing timer
                // may be aimed at the old, later target. It is re-armed for states with bits 32,
                // 16 or 2 so expiry is not detected late.
                if (dirty && !changed) {
                    // No change in state.  But we modified the pending expire time
                    // so we need to schedule earlier or we could overshoot
                    if (0 != (state & 0x32)) {
                        // Reschedule the expire timer
                        startExpireTimer(now);
                    }
                }
            }
        }
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }
    
    @Override
    public GTicketParent getParent()
    {
        return parent;
    }

    @Override
    public void addInviteCore(GInvite invite)
    {
        GInvitePrivate invitePrivate = (GInvitePrivate)invite;
        invitePrivate.setBriroto(_briroto);
        invites.addElement(invite);
    }

    /**
     * @param invite The invite to remove.
     * @param notify If we notify the UI immediately
     */
    @Override
    public void removeInvite(GInvite invite, boolean notify)
    {
        // The briroto is detached before removal so that canAddInvite will accept the invite again
        // later.
        GInvitePrivate invitePrivate = (GInvitePrivate)invite;
        invitePrivate.setBriroto(null);
        invites.removeElement(invite);

        // The parent is told about every removal, whether or not notify is set.
        if (null != parent) {
            parent.inviteRemoved(Helpers.wrapThis(this), invite);
        }

        if (notify) {
            if (updateWatchingState()) {
                if (null != _briroto) {
                    eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_UPDATED, Helpers.wrapThis(this));
                }
            }
        }
    }

    /**
     * Removes all invites.
     */
    @Override
    public void removeAllInvites()
    {
        // Removing from the end keeps the remaining indices valid. No listener notification is
        // sent.
        while (true) {
            int count = invites.size();
            if (count <= 0) {
                break;
            }

            removeInvite(invites.elementAt(count - 1), false);
        }
    }

    /**
     * @return  True if the someone-watching state changed, false otherwise
     */
    @Override
    public boolean updateWatchingState()
    {
        // Find the latest view time
        long lastSeenTime = 0;
        int size = invites.size();
        for (int ii = 0; ii < size; ++ii) {
            long lastViewTime = (invites.elementAt(ii)).getLastViewTime();
            if (lastViewTime > lastSeenTime) {
                lastSeenTime = lastViewTime;
            }
        }

        // Extend the watching state beyond the last seen time
        watchingUntil = lastSeenTime + postRatePeriod;
        // watchingUntil is the latest invite view time plus postRatePeriod. For example, a last
        // view at 1000000 with a period of 120000 gives 1120000. Returns true only when the
        // computed flag flips, and relies on correctedTime having been captured by setBriroto.
        boolean _watching = someoneWatching;
        someoneWatching = (correctedTime.getTime() < watchingUntil);

        return ((_watching != someoneWatching));
    }

    @Override
    public void setXoaRegion(GRegion region)
    {
        this.xoaRegion = region;
    }

    @Override
    public GRegion getXoaRegion()
    {
        return xoaRegion;
    }

    //------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------

    private void notifyTicketEvent(int mask)
    {
        notifyEvent(Helpers.wrapThis(this), mask);
    }
    
    private void notifyEvent(GTicket ticket, int mask)
    {
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, mask, ticket);
        // Requires an attached briroto. Watched tickets raise a briroto-level event without the
        // ticket object. Own tickets pass the ticket.
        if (watching) {
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_USER_CHANGED, null);
        }
        else {
            _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
        }
    }

    private void save()
    {
        // Watched tickets are stored by the user manager
        if (watching) {
            // Only watched tickets are saved here, through the user manager. Own tickets are not
            // saved by this method.
            GUserManagerPrivate userManagerPrivate = (GUserManagerPrivate)_briroto.getUserManager();
            userManagerPrivate.save();
        }
    }

    private void attachOwnerIcon() {
        // The owner icon is assumed to be a GImagePrivate and non-null. Requires an attached
        // briroto.
        GImagePrivate pImage = (GImagePrivate)owner.getIcon();
        pImage.attachCache(_briroto.getImageCache());
    }

    private void logTruncated(GTicket ticket)
    {
        // Log that the ticket was truncated
        _briroto.getDiagnosticsManager().logEvent(
                ticket,
                Helpers.staticString("ticket"),
                Helpers.staticString("state"),
                Helpers.staticString("truncated"));
    }

    /**
     * Handles gross state activation and deactivation.
     *
     * @param active    If the ticket is active or not
     * @param changed   If the state change was registered
     */
    private void handleActiveChange(boolean active, boolean changed) {
        // In background mode 2 the expire timer is neither restarted nor cancelled.
        int mode = Concurrent.getBackgroundMode();

        // Don't do anything while the client is suspended in the background
        if (2 != mode) {
            // Managed differently when moving to and from the foreground
            if (active) {
                // If the state didn't change, restart the expiration timer.
                // Otherwise, the state change restarted it.
                if (!changed && (0 != (state & 0x32))) {
                    startExpireTimer(_briroto.getTime());
                }
            }
            else {
                cancelExpireTimer(_briroto);
            }
        }
    }

    private long getTime() {
        // An unattached ticket uses the platform clock instead of the briroto clock.
        return (_briroto != null) ? _briroto.getTime() : Concurrent.getTime();
    }

    /**
     * Any earlier timer is cancelled first, so at most one expire timer is posted per ticket.
     * Requires an attached briroto.
     */
    private void startExpireTimer(long now)
    {
        if (null != expireTimer) {
            _briroto.getHandler().cancel(expireTimer);
        }

        // A new timer object is created even when the briroto is inactive. In that case it is not
        // posted; handleActiveChange re-arms it when the client returns to the foreground.
        expireTimer = new TicketExpireTimer(this, Helpers.wrapThis(this));

        // The ticket could immediately expire
        if (_briroto.isActive()) {
            long targetTime;
            // The target is the earliest expire time still ahead of now. If both times are already
            // past, the target is now + 50. For example, with now 1000, expireTime 5000 and
            // pendingExpireTime 3000, the target is 3000 and the delay is 2250. With both times in
            // the past, the delay is 300.
            if (expireTime < now) {
                if (pendingExpireTime < now) {
                    // Both are behind now - act like it's expiring in the next cycle
                    targetTime = now + 50;
                }
                else {
                    targetTime = pendingExpireTime;
                }
            }
            else if (pendingExpireTime < now) {
                targetTime = expireTime;
            }
            else {
                // Both are ahead - take the earlier one
                targetTime = (expireTime < pendingExpireTime) ? expireTime : pendingExpireTime;
            }

            // Set the timer
            long delay = (targetTime - now) + 250;
            // The extra 250 ms is added so the timer fires after the target time rather than on
            // it, when updateState will see now past the boundary.
            _briroto.getHandler().postDelayed(expireTimer, delay);
            Debug.log(1, "[Ticket.startExpireTimer] Scheduling timer:" + Helpers.toString(delay));
        }
    }

    private void cancelExpireTimer(GBrirotoPrivate briroto)
    {
        // Cancel if necessary
        if (null != expireTimer) {
            Debug.log(1, "[Ticket.cancelExpireTimer] Cancelled");
            briroto.getHandler().cancel(expireTimer);
            expireTimer = null;
        }
    }

    /**
     * Runs on the briroto handler. The field is cleared first so a later startExpireTimer does not
     * try to cancel a timer that has already fired.
     */
    protected void onExpireTimer()
    {
        // Since this is called, the timer must no longer be running
        expireTimer = null;

        // Make sure we have everything we need
        if (null != _briroto) {
            // At the point this fires, our ticket should have aged out
            long now = _briroto.getCorrectedTime().getTime();
            // The comparison uses corrected time, while scheduling used _briroto.getTime(), so an
            // early fire is possible. In that case it is only logged, and updateState still runs
            // and simply keeps the current state.
            if (now < expireTime) {
                Debug.log(4, "[Ticket.completeExpireTimer] Timer has fired prematurely");
            }

            // Now update the state
            updateState(now);
        }
    }

    /**
     * Schedules a timer to complete the expired ticket.
     *
     * @param create    True if the completion should be initiated now, false otherwise
     * @param now       The time to use as the current time
     */
    private void scheduleCompletion(boolean create, long now)
    {
        // Only schedule a completion if we're uploaded to server and not completed
        if ((null == completionTimer) && (null != id) && (64 == state) && !completed) {
            // Verify that we still have time to upload ...
            long targetDelay = (expireTime + 120000L) - now;
            // Completion is allowed for 120000 ms (two minutes) after the expire time. For
            // example, with expireTime 1000000 and now 1030000, the timer is set for 90000 ms.
            // With no time left, the ticket completes at once.
            if (targetDelay > 0) { 
                // Only initiate the completion for my own tickets
                if (create && !watching && mine) {
                    ((GHistoryManagerPrivate)_briroto.getHistoryManager()).completeTicket(Helpers.wrapThis(this));
                    Debug.log(1, "[Ticket.initiateCompletion] Completion initiated");
                }
                
                // Schedule the timer for later execution
                if (_briroto.isActive()) {
                    // The completion timer is scheduled only while the briroto is active.
                    // setActive(true) calls scheduleCompletion again to cover the inactive case.
                    completionTimer = new TicketCompletionTimer(this, Helpers.wrapThis(this));
                    _briroto.getHandler().postDelayed(completionTimer, targetDelay);

                    Debug.log(1, "[Ticket.initiateCompletion] Timer scheduled");
                }
            }
            else {
                // No time left, complete now
                setCompleted();
            }
        }
    }

    /**
     * Cancels the completion timer.
     * 
     * @param briroto Briroto object that owns this ticket.
     */
    private void cancelCompletionTimer(GBrirotoPrivate briroto)
    {
        if (null != completionTimer) {
            Debug.log(1, "[Ticket.cancelCompletionTimer] Cancelled");
            briroto.getHandler().cancel(completionTimer);
            completionTimer = null;
        }
    }

    final void onCompletionTimer()
    {
        // setCompleted already cancels and clears completionTimer when it completes the ticket.
        // The explicit clear here covers the case where the ticket was already completed and
        // setCompleted did nothing.
        if (null != _briroto) {
            setCompleted();
            completionTimer = null;
        }
    }

    private void postExpiryNotice()
    {
        // The notice is posted to the handler rather than run inline, so it executes after the
        // current state change has finished.
        _briroto.getHandler().post(new TicketRunnable(Helpers.wrapThis(this)));
    }

    /**
     * Notifies the parent of an order change if the Briroto instance is started.
     */
    public void orderChangedIfStarted()
    {
        if (_briroto != null && _briroto.isStarted() && parent != null) {
            parent.orderChanged();
        }
    }

    //------------------------------------------------------------------------
    // Base Class Methods
    //------------------------------------------------------------------------

    @Override
    public boolean isEqual(GCommon obj)
    {
        boolean equal = false;
        // The cast comes before the null check, so a non-null argument that is not a TicketImpl
        // throws ClassCastException. Only the message, destination and invites are compared, so
        // ids, times and state are ignored.
        TicketImpl ticket = (TicketImpl)obj;
        if (null == ticket) {
            equal = false;
        }
        else if (Helpers.wrapThis(this) == obj) {
            equal = true;
        }
        else if (!Helpers.safeEquals(message, ticket.message)) {
            equal = false;
        }
        else {
            if (destination != null) {
                if (!destination.isEqual(ticket.destination)) {
                    equal = false;
                    return equal;
                }
            } else if (ticket.destination != null) {
                equal = false;
                return equal;
            }

            // Every invite must have an equal invite in the other ticket, in any order
            int size = invites.size();
            int size2 = ticket.invites.size();
            // The invite lists must have the same size, and every invite must have an equal
            // partner somewhere in the other list.
            if (size == size2) {
                equal = true;
                for (int i = 0; i < size; i++) {
                    GInvite invite = invites.elementAt(i);

                    boolean found = false;
                    for (int j = 0; j < size2; j++) {
                        if (invite.isEqual(ticket.invites.elementAt(j))) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // Failed quickly
                        equal = false;
                        break;
                    }
                }
            } else {
                equal = false;
            }
        }

        return equal;
    }

    @Override
    public void encode(GPrimitive dst, int mask)
    {
        if (!Helpers.isEmpty(id)) {
            dst.put(Helpers.staticString("id"), id);
        }

        if (!Helpers.isEmpty(code)) {
            dst.put(Helpers.staticString("code"), code);
        }

        if (!Helpers.isEmpty(reference)) {
            dst.put(Helpers.staticString("ref"), reference);
        }

        if (!Helpers.isEmpty(_name)) {
            dst.put(Helpers.staticString("name"), _name);
        }

        dst.put(Helpers.staticString("stal"), standalone);
        dst.put(Helpers.staticString("sts"), startTime);
        dst.put(Helpers.staticString("ets"), expireTime);
        dst.put(Helpers.staticString("dur"), duration);
        dst.put(Helpers.staticString("st"), state);

        dst.put(Helpers.staticString("cmpl"), completed);
        // Both the committed and the pending expire times are written. Empty strings and null
        // objects are left out entirely.
        dst.put(Helpers.staticString("lets"), pendingExpireTime);

        if (!Helpers.isEmpty(message)) {
            dst.put(Helpers.staticString("msg"), message);
        }

        if (null != destination) {
            GPersistable pDesination = (GPersistable)destination;
            GPrimitive destinationPrim = new Primitive(2);
            pDesination.encode(destinationPrim, mask);
            dst.put(Helpers.staticString("dst"), destinationPrim);
        }

        int count = invites.length();
        if (count > 0) {
            GPrimitive recipients = new Primitive(1);
            for (int ii = 0; ii < count; ++ii) {
                GInvitePrivate invite = (GInvitePrivate)invites.elementAt(ii);
                GPrimitive inviteState = new Primitive(2);
                invite.encode(inviteState, mask);
                recipients.put(inviteState);
            }

            dst.put(Helpers.staticString("recs"), recipients);
        }

        dst.put(Helpers.staticString("eta"), eta);

        dst.put(Helpers.staticString("etaTs"), etaTs);

        if (null != route) {
            GPrimitive routeStorage = new Primitive(2);
            ((GTrackPrivate)route).encode(routeStorage, mask);
            dst.put(Helpers.staticString("route"), routeStorage);
        }

        if (null != owner) {
            GPrimitive ownerStorage = new Primitive(2);
            owner.encode(ownerStorage, mask);
            dst.put(Helpers.staticString("owner"), ownerStorage);
        }

        if (travelMode != null) {
            GPrimitive travelModeStorage = new Primitive(2);
            travelMode.encode(travelModeStorage, mask);
            dst.put(Helpers.staticString("trMd"), travelModeStorage);
        }
    }

    @Override
    public void decode(GPrimitive src)
    {
        id = src.getString(Helpers.staticString("id"));

        String code = src.getString(Helpers.staticString("code"));
        if (!Helpers.isEmpty(code)) {
            // A non-empty code is cleaned up and also becomes the id, overwriting any id read
            // above.
            code = TicketCode.cleanupInviteCode(code);
            setCode(code);
            setId(code);
        }

        reference = src.getString(Helpers.staticString("ref"));
        standalone = src.getBool(Helpers.staticString("stal"));
        completed = src.getBool(Helpers.staticString("cmpl"));

        long sts = src.getLong(Helpers.staticString("sts"));
        long ets = src.getLong(Helpers.staticString("ets"));
        long dur = src.getLong(Helpers.staticString("dur"));
        int st = (int)src.getLong(Helpers.staticString("st"));

        // Initialize our system
        setStartTime(sts);
        // The order matters. The start time comes first, so the committed expire time then derives
        // the duration. The stored duration overrides that result last, unless it is -1. The
        // pending expire time ends up equal to "ets".
        setExpireTime(ets, true);
        setDuration((int)dur);
        // A stored state of 0 is read as the initial state 1. The state is assigned directly, so
        // no transition rules or timers apply.
        state = ((0 != st) ? st : 1);

        _name = src.getString(Helpers.staticString("name"));
        
        message = src.getString(Helpers.staticString("msg"));

        // Decode the destination
        GPrimitive pDestinationPrim = src.get(Helpers.staticString("dst"));
        if (null != pDestinationPrim) {
            GPersistable pDesination = new PlaceData();
            pDesination.decode(pDestinationPrim);
            setDestination((GPlace)pDesination);
        }

        GPrimitive pPrims = src.get(Helpers.staticString("recs"));
        if (null != pPrims) {
            int count = pPrims.size();
            for (int ii = 0; ii < count; ++ii) {
                GPrimitive record = pPrims.get(ii);
                GInvitePrivate invite = new InviteImpl();
                invite.decode(record);
                addInviteCore(invite);
            }
        }

        // ETA
        this.eta = src.getLong(Helpers.staticString("eta"));

        // ETA time stamp
        this.etaTs = src.getLong(Helpers.staticString("etaTs"));

        // Load in route
        GPrimitive pRoute = src.get(Helpers.staticString("route"));
        if (pRoute != null) {
            GTrackPrivate routeStorage = new LocationBuffer();
            routeStorage.decode(pRoute);
            this.route = routeStorage;
        }

        // Load in owner
        GPrimitive pOwner = src.get(Helpers.staticString("owner"));
        if (pOwner != null) {
            owner = new Owner();
            owner.decode(pOwner);
        }

        GPrimitive pTrMd = src.get(Helpers.staticString("trMd"));
        if (pTrMd != null) {
            travelMode = new TravelMode();
            travelMode.decode(pTrMd);
        }
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int cat, int mask, Object obj)
    {
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, cat, mask, obj);
    }

    @Override
    public boolean hasContext(long id)
    {
        return sink.hasContext(id);
    }

    @Override
    public void associateContext(long id, Object context)
    {
        sink.associateContext(id, context);
    }

    @Override
    public Object getContext(long id)
    {
        return sink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        sink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink obj)
    {
        sink.deriveContext(obj);
    }
}
