/*
 * Turns ticket, invite, route and travel mode changes into server requests queued on the
 * GServerPost captured by start(), which must run first because most methods read the fields it
 * sets; stop() clears them again. Property changes are built by prepareProperty as dictionaries
 * with t, pid, n and v keys, gathered into a list and sent together as one PropertyUpdateRequest,
 * and a clear is the same property carrying an empty Primitive. The remaining methods each wrap a
 * single request type.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

class TicketProtocolImpl implements GTicketProtocol
{
    //  Local data.
    private GBrirotoPrivate _briroto;
    private GServerPost serverPost;
    private GCorrectedTime correctedTime;

    //  Interface functions.
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        serverPost = briroto.getServerPost();
        correctedTime = briroto.getCorrectedTime();
    }

    public void stop()
    {
        _briroto = null;
        serverPost = null;
        correctedTime = null;
    }

    /**
     * Key n holds propertyName and v the value; callers here pass pid 0 except appendData, which
     * forwards its own.
     */
    public GPrimitive prepareProperty(long time, long pid, String propertyName, GPrimitive data)
    {
        GPrimitive prop = new Primitive(2);

        prop.put(Helpers.staticString("t"), time);
        prop.put(Helpers.staticString("pid"), pid);
        prop.put(Helpers.staticString("n"), propertyName);
        prop.put(Helpers.staticString("v"), data);

        return prop;
    }

    public void updateTicket(GTicket ticket, String message, GPlace destination)
    {
        GPrimitive props = new Primitive(1);
        // All properties in one call share this timestamp.
        long time = _briroto.getCorrectedTime().getTime();
        if (!Helpers.isEmpty(message))
        {
            props.put(prepareMessageProperty(time, message));
        }
        if (null != destination)
        {
            props.put(preparePlaceProperty(time, destination));
        }
        // An empty message with a null destination sends nothing.
        if (props.size() > 0)
        {
            serverPost.invokeEndpoint(new PropertyUpdateRequest(_briroto, ticket.getId(), props), true);
        }
    }

    /**
     * A type of 0 clears eta or route with an empty value; a positive type sends data only if
     * etaValue is positive or route non-null; a negative type, or missing data, leaves that
     * property out. For example etaType 1, etaValue 600 and routeType -1 send only the eta
     * property, with bNow false.
     */
    public void updateTicketEta(GTicket ticket, int etaType, long etaTs, long etaValue, int routeType, GTrack route)
    {
        long time = correctedTime.getTime();
        GPrimitive props = new Primitive(1);
        GHashtable<String, GPrimitive> snapshots = new GHashtable<String, GPrimitive>();
        // Stays true only when the request carries nothing but clears, and is passed on to
        // invokeEndpoint.
        boolean bNow = true;

        GPrimitive etaProp = null;
        if (0 == etaType)
        {
            etaProp = prepareProperty(time, 0, Helpers.staticString("eta"), new Primitive());
            props.put(etaProp);
        }
        else if (etaType > 0 && etaValue > 0)
        {
            etaProp = prepareEtaProperty(time, etaTs, etaValue);
            props.put(etaProp);
            bNow = false;
        }
        if (null != etaProp)
        {
            // Each sent property is also kept by name in snapshots, handed to
            // PropertyUpdateRequest with the list.
            snapshots.put(Helpers.staticString("eta"), etaProp);
        }

        GPrimitive routeProp = null;
        if (0 == routeType)
        {
            routeProp = prepareProperty(time, 0, Helpers.staticString("route"), new Primitive());
            props.put(routeProp);
        }
        else if (routeType > 0 && route != null)
        {
            routeProp = prepareRouteProperty(time, route);
            props.put(routeProp);
            bNow = false;
        }
        if (null != routeProp)
        {
            snapshots.put(Helpers.staticString("route"), routeProp);
        }

        if (props.size() > 0)
        {
            // Unlike the other sends here, this passes false as the second argument and adds bNow.
            serverPost.invokeEndpoint(new PropertyUpdateRequest(_briroto, ticket.getId(), props, snapshots), false, bNow);
        }
    }

    /**
     * Each flag adds an empty message or destination property; with both false no request is made.
     */
    public void clearTicket(GTicket ticket, boolean bClearMessage, boolean bClearDestination)
    {
        long time = correctedTime.getTime();
        GPrimitive props = new Primitive(1);

        if (bClearMessage)
        {
            props.put(prepareProperty(time, 0, Helpers.staticString("message"), new Primitive()));
        }
        if (bClearDestination)
        {
            props.put(prepareProperty(time, 0, Helpers.staticString("destination"), new Primitive()));
        }

        if (props.size() > 0)
        {
            serverPost.invokeEndpoint(new PropertyUpdateRequest(_briroto, ticket.getId(), props), true);
        }
    }

    /**
     * Always sends exactly one property, even when value is an empty Primitive.
     */
    public void appendData(GTicketPrivate ticket, long pid, String key, GPrimitive value)
    {
        long time = _briroto.getCorrectedTime().getTime();
        GPrimitive props = new Primitive(1);
        props.put(prepareProperty(time, pid, key, value));
        serverPost.invokeEndpoint(new PropertyUpdateRequest(_briroto, ticket.getId(), props), true);
    }

    public void deleteTicket(GTicket ticket)
    {
        serverPost.invokeEndpoint(new DeleteTicketRequest(_briroto, ticket), true);
    }

    public void updateInvite(GInvite invite)
    {
        serverPost.invokeEndpoint(new InviteStatusRequest(_briroto, invite), true);
    }

    public void addInvite(GTicketPrivate ticket, GInvitePrivate invite)
    {
        //  An invite of type 0 is not sent; it is only marked with state 8.
        if (invite.getType() == 0)
        {
            invite.setState(8);
            ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_FAILED, ticket);
        }
        else
        {
            //  Register the invite as a recipient.
            _briroto.getRecipientsManager().addRecipient(invite);

            //  Send the invite.
            serverPost.invokeEndpoint(new CreateTicketInviteRequest(ticket, invite, _briroto), true);
        }
    }

    public void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite)
    {
        serverPost.invokeEndpoint(new InviteDeleteRequest(_briroto, ticket, invite), true);
    }

    public void ownTicket(GTicketPrivate ticket)
    {
        serverPost.invokeEndpoint(new TakeOwnershipRequest(_briroto, ticket), true);
    }

    public void handoffTicket(GTicketPrivate ticket)
    {
        // The provider id and data are read from the ticket now, when the request is built.
        serverPost.invokeEndpoint(new SetOwnershipRequest(_briroto, ticket, ticket.getProviderId(), ticket.getProviderData()), true);
    }

    public void updateTicket(GTicketPrivate ticket)
    {
        // The request copies the ticket's id and raw duration at construction, so later ticket
        // changes are not sent by it.
        serverPost.invokeEndpoint(new TicketDurationRequest(_briroto, ticket), true);
    }

    public void expireTicket(GTicketPrivate ticket)
    {
        serverPost.invokeEndpoint(new ExpireTicketRequest(_briroto, ticket), true);
    }

    public void refreshTicket(GTicketPrivate ticket, boolean add)
    {
        serverPost.invokeEndpoint(new TicketRefreshRequest(_briroto, ticket, add), true);
    }

    public void setVisibility(GTicketPrivate ticket, GPrimitive visbility)
    {
        serverPost.invokeEndpoint(new TicketVisibilityEndpoint(_briroto, ticket, visbility), true);
    }

    public void updateTravelMode(GTicketPrivate ticket, GTravelMode mode)
    {
        appendData(ticket, 0, Helpers.staticString("travel_mode"), encodeTravelMode(mode));
    }

    public void appendCompleted(GTicketPrivate ticket)
    {
        Debug.log(1, "[TicketProtocol.appendCompleted] Completing: " + Helpers.safeStr(ticket.getId()));
        GPrimitive props = new Primitive(1);
        // Uses the ticket's expire time instead of the current time as the property timestamp,
        // with the value true.
        props.put(prepareProperty(ticket.getExpireTime(), 0, Helpers.staticString("completed"), new Primitive(true)));
        serverPost.invokeEndpoint(new TicketCompleteRequest(_briroto, ticket, props), true);
    }

    public void refreshInvites()
    {
        // Strictly less: when both values are equal no InvitesRequest is sent.
        if (correctedTime.getInvitesLastSince() < correctedTime.getInvitesLastRefresh(false))
        {
            serverPost.invokeEndpoint(new InvitesRequest(_briroto), true);
        }
    }

    /**
     * Registers the message with the messages manager as soon as the property is built, before any
     * request is sent.
     */
    public GPrimitive prepareMessageProperty(long time, String message)
    {
        //  Message is being sent, keep track of it.
        _briroto.getMessagesManager().addMessage(message);

        //  Create the property.
        return prepareProperty(time, 0, Helpers.staticString("message"), new Primitive(message));
    }

    public GPrimitive preparePlaceProperty(long time, GPlace destination)
    {
        //  Destination is being sent, keep track of it.
        _briroto.getPlacesManager().addPlace(destination);

        //  Create the primitive for the destination.
        GPrimitive place = new Primitive(2);
        // Latitude and longitude are always written; name only when non-empty.
        place.put(Helpers.staticString("lat"), destination.getLatitude());
        place.put(Helpers.staticString("lng"), destination.getLongitude());

        //  Add other information if appropriate.
        String name = destination.getName();
        if (!Helpers.isEmpty(name))
        {
            place.put(Helpers.staticString("name"), name);
        }

        //  Create the property.
        return prepareProperty(time, 0, Helpers.staticString("destination"), place);
    }

    /**
     * Inside the property value, eta holds etaValue and eta_ts holds etaTs; time is the property
     * timestamp.
     */
    public GPrimitive prepareEtaProperty(long time, long etaTs, long etaValue)
    {
        GPrimitive eta = new Primitive(2);

        eta.put(Helpers.staticString("eta"), etaValue);
        eta.put(Helpers.staticString("eta_ts"), etaTs);

        return prepareProperty(time, 0, Helpers.staticString("eta"), eta);
    }

    public GPrimitive prepareRouteProperty(long time, GTrack route)
    {
        GPrimitive prop = new Primitive(2);

        // The route is cast to GTrackPrivate below, so it must be such an implementation, for
        // example a LocationBuffer from TrackBuilderImpl.
        String encoded = TrackDecoder.encodeTrack(route);
        prop.put(Helpers.staticString("points"), encoded);

        int routeSrc = ((GTrackPrivate)route).getSource();
        // Zero source and zero distance are left out; a track with source 0 and distance 1520
        // yields points and distance 1520 only.
        if (routeSrc != 0)
        {
            prop.put(Helpers.staticString("src"), new Primitive((long)routeSrc));
        }

        int distance = ((GTrackPrivate)route).getDistance();
        if (distance != 0)
        {
            prop.put(Helpers.staticString("distance"), new Primitive((long)distance));
        }

        return prepareProperty(time, 0, Helpers.staticString("route"), prop);
    }

    /**
     * Builds the same value updateTravelMode sends, without sending it.
     */
    public GPrimitive prepareTravelModeProperty(long time, GTravelMode mode)
    {
        return prepareProperty(time, 0, Helpers.staticString("travel_mode"), encodeTravelMode(mode));
    }

    //  Private functions.
    private GPrimitive encodeTravelMode(GTravelMode mode)
    {
        GPrimitive data;

        // A null mode and mode 0 both give an empty Primitive, the same value used to clear a
        // property.
        if (null == mode)
        {
            data = new Primitive();
        }
        else
        {
            int internalMode = mode.getMode();
            if (0 == internalMode)
            {
                data = new Primitive();
            }
            else
            {
                data = new Primitive(2);
                // The mode is sent as its name from TravelMode.modeName, where unknown numbers
                // become "default".
                data.put(Helpers.staticString("type"), TravelMode.modeName(internalMode));
                GPrimitive settings = mode.getSettings();
                if (null != settings)
                {
                    data.put(Helpers.staticString("settings"), settings);
                }
            }
        }

        return data;
    }
}
