/*
 * Declares the ticket operations that become server requests: adding, updating and deleting
 * invites, and updating, clearing, expiring, handing off, owning, hiding and deleting tickets,
 * plus refreshes. The prepare methods each take a time and one value (ETA, message, place, route,
 * travel mode, or a named property with a pid) and return it as a GPrimitive property. start
 * receives the GBrirotoPrivate instance and stop takes no arguments, so the two bound the
 * implementation's lifecycle.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * Turns ticket changes into server requests.
 */
public interface GTicketProtocol extends GCommon
{
    void addInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void appendCompleted(GTicketPrivate ticket);
    void appendData(GTicketPrivate ticket, long pid, String key, GPrimitive value);
    void clearTicket(GTicket ticket, boolean bClearMessage, boolean bClearDestination);
    void deleteInvite(GTicketPrivate ticket, GInvitePrivate invite);
    void deleteTicket(GTicket ticket);
    void expireTicket(GTicketPrivate ticket);
    void handoffTicket(GTicketPrivate ticket);
    void ownTicket(GTicketPrivate ticket);
    /**
     * etaTs and etaValue are the same pair that updateTicketEta receives alongside its etaType and
     * routeType.
     */
    GPrimitive prepareEtaProperty(long time, long etaTs, long etaValue);
    GPrimitive prepareMessageProperty(long time, String message);
    GPrimitive preparePlaceProperty(long time, GPlace destination);
    GPrimitive prepareProperty(long time, long pid, String propertyName, GPrimitive data);
    GPrimitive prepareRouteProperty(long time, GTrack route);
    GPrimitive prepareTravelModeProperty(long time, GTravelMode mode);
    void refreshInvites();
    void refreshTicket(GTicketPrivate ticket, boolean add);
    void setVisibility(GTicketPrivate ticket, GPrimitive visbility);
    void start(GBrirotoPrivate briroto);
    void stop();
    void updateInvite(GInvite invite);
    void updateTicket(GTicketPrivate ticket);
    void updateTicket(GTicket ticket, String message, GPlace destination);
    void updateTicketEta(GTicket ticket, int etaType, long etaTs, long etaValue, int routeType, GTrack route);
    void updateTravelMode(GTicketPrivate ticket, GTravelMode mode);
}
