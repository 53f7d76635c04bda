package com.briroto.android.api;

import android.content.Context;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.LinkedAccountsManager;

/**
 * Briroto run-time construction factory.
 * Used to create objects that are part of the GSDK, such as GBriroto and GTicket.
 */
public abstract class BrirotoFactory
{
    /**
     * Create new GApiStatus with the specified {@code description} property.
     *
     * @param description   Human-readable description.
     * @return                  {@link GApiStatus} object created.
     */
    public static synchronized GApiStatus createApiStatus(String description)
    {
        // Delegates straight to LibFactory; the synchronized modifier serializes this call with
        // createBriroto on the class lock.
        return LibFactory.createApiStatus(description);
    }

    /**
     * Create a Briroto instance.
     *
     * @param context   Context used to create, usually from an activity.
     * @param apiKey    Registered API key.
     * @param version   Application version (for example, 1.2.3).
     * @return          GBriroto object
     */
    public static synchronized GBriroto createBriroto(Context context, String apiKey, String version)
    {
        // Passes null as the business account, so this overload behaves as the four-argument
        // version without one.
        return createBriroto(context, apiKey, version, null);
    }

    /**
     * Returns the service's existing Briroto instance if there is one, otherwise creates a new one.
     */
    public static synchronized GBriroto createBriroto(Context context, String apiKey, String version, String businessAccount)
    {
        // When the service already holds an instance, that instance is returned and context,
        // apiKey, version and businessAccount are all ignored. Running this under the class lock
        // keeps two concurrent callers from passing the check together and each creating a new
        // instance.
        return BrirotoService._briroto != null ? BrirotoService._briroto : LibFactory.createBriroto(context, apiKey, version, businessAccount);
    }

    /**
     * Create new invite object.
     *
     * @param type  Invite type.
     * @param first Optional first name of the invite.
     * @param last  Optional last name of the invite.
     * @return  {@link GInvite} object created.
     */
    public static GInvite createInvite(int type, String first, String last)
    {
        // First and last name are optional per the method contract and are passed through
        // unchanged.
        return LibFactory.createInvite(type, first, last);
    }

    /**
     * Create new invite object.
     *
     * @param type          Invite type.
     * @param name          Full name of the invite.
     * @param address       Invite address.
     * @param nickname      Nickname of the invite.
     * @return  {@link GInvite} object created.
     */
    public static GInvite createInvite(int type, String name, String address, String nickname)
    {
        // Four-argument variant with name, address and nickname; the call resolves to a different
        // LibFactory overload than the three-argument one.
        return LibFactory.createInvite(type, name, address, nickname);
    }

    /**
     * Create new public invite.
     *
     * @param name     Full name of the invite.
     * @return  {@link GInvite} public invite object created.
     */
    public static GInvite createPublicInvite(String name)
    {
        // 7 is the public invite type
        return LibFactory.createInvite(7, null, name);
    }

    /**
     * Create new ticket with a specific duration and message.
     *
     * @param duration  Duration of the ticket.
     * @param message   Attached message.
     * @param place     Destination place.
     * @return          {@link GTicket} object created.
     */
    public static GTicket createTicket(int duration, String message, GPlace place)
    {
        //
        // Create ticket
        //
        GTicketPrivate ticket = LibFactory.createTicket(false);
        // The ticket starts from LibFactory.createTicket(false), and duration, message and
        // destination are then set on the private interface before it is returned as a plain
        // GTicket.
        ticket.setDuration(duration);
        ticket.setMessage(message);
        ticket.setDestination(place);
        // Returned through the public GTicket type, so callers cannot reach the GTicketPrivate
        // setters.
        return ticket;
    }

    /**
     * Create new request.
     *
     * @param ticket    Ticket object for a request.
     * @param invite    {@link GInvite} for the requested Briroto.
     * @return              {@link GTicket} "request" object created.
     */
    public static GTicket createRequest(GTicket ticket, GInvite invite)
    {
        // The invite is linked to the requested ticket first, so it already refers to that ticket
        // when it is attached to the request.
        invite.setRequestTicket(ticket);

        //
        // Create new request object and attach the invite.
        //
        GTicket request = createTicket(0, null, null);
        // The request is a ticket with duration 0, no message and no destination; the invite is
        // its only content.
        request.addInvite(invite);

        // The returned object is the new request ticket, not the ticket argument.
        return request;
    }

    /**
     * Create new destination place.
     *
     * @param latitude  Latitude of the place.
     * @param longitude Longitude of the place.
     * @param name      Name of the place.
     * @return          GPlace object.
     */
    public static GPlace createPlace(double latitude, double longitude, String name)
    {
        // Latitude and longitude are passed in that order.
        return LibFactory.createPlace(latitude, longitude, name);
    }

    /**
     * Create new image.
     *
     * @param drawable  Initiated GDrawable image object.
     * @return          GImage object.
     */
    public static GImage createImage(GDrawable drawable)
    {
        return LibFactory.createImage(drawable);
    }

    /**
     * Creates a Facebook account profile.
     *
     * @param token A token retrieved from the authentication process.
     * @return      GPrimitive profile object.
     */
    public static GPrimitive createFacebookAccountProfile(String token)
    {
        return LinkedAccountsManager.createFacebookAccountProfile(token);
    }

    /**
     * Creates a Twitter account profile.
     *
     * @param token Token from the twitter authentication process.
     * @param secret Additional token from the twitter authentication process.
     * @param id    Id of the account.
     * @param name Screen name of the account.
     *
     * @return      GPrimitive profile object.
     */
    public static GPrimitive createTwitterAccountProfile(String token, String secret, String id, String name)
    {
        return LinkedAccountsManager.createTwitterAccountProfile(token, secret, id, name);
    }

    /**
     * Creates an Evernote account profile.
     *
     * @param userId    User id retrieved from the Evernote authentication response.
     * @return          GPrimitive profile object.
     */
    public static GPrimitive createEvernoteAccountProfile(String userId)
    {
        return LinkedAccountsManager.createEvernoteAccountProfile(userId);
    }

    /**
     * Creates a Google account profile.
     *
     * @param tokenId       Token retrieved from the service as a successful response.
     * @return              GPrimitive profile object.
     */
    public static GPrimitive createGoogleAccountProfile(String tokenId)
    {
        return LinkedAccountsManager.createGoogleAccountProfile(tokenId);
    }

    /**
     * Creates a pairing code profile.
     *
     * @return              GPrimitive profile object.
     */
    public static GPrimitive createPairingCodeProfile()
    {
        return LinkedAccountsManager.createPairingCodeProfile();
    }

    /**
     * Builds a linked-account profile from a Google server authorization code; the code is passed
     * unchanged.
     */
    public static GPrimitive createGoogleServerAuthorizationProfile(String authCode)
    {
        return LinkedAccountsManager.createGoogleServerAuthorizationProfile(authCode);
    }

    /**
     * Creates a GTrack builder, used to generate GTrack objects.
     *
     * @return              GTrackBuilder object.
     */
    public static GTrackBuilder createTrackBuilder()
    {
        return LibFactory.createTrackBuilder();
    }

    /**
     * Create a new Geo trigger object.
     *
     * @param triggerId     ID of the trigger.
     * @param active        Whether the trigger is active.
     * @param ticket        Ticket associated with the trigger.
     * @param latLon        GLatLng trigger location.
     * @param radius        Radius of the trigger.
     * @param direction     Trigger direction.
     * @return              GGeoTrigger object created.
     */
    public static GGeoTrigger createGeoTrigger(String triggerId, boolean active, GTicket ticket, GLatLng latLon, double radius, int direction)
    {
        // All trigger parameters are passed unchanged and in the same order.
        return LibFactory.createGeoTrigger(triggerId,active,ticket,latLon,radius,direction);
    }

    /**
     * Create a new Chrono trigger object.
     *
     * @param triggerId     ID of the trigger.
     * @param active        Whether the trigger is active.
     * @param ticket        Ticket associated with the trigger.
     * @param time        	Trigger time.
     * @return              GChronoTrigger object created.
     */
    public static GChronoTrigger createChronoTrigger(String triggerId, boolean active, GTicket ticket, long time)
    {
        // Time is a long and is passed unchanged.
        return LibFactory.createChronoTrigger(triggerId,active,ticket,time);
    }

    /**
     * Create a new ETA trigger object.
     *
     * @param triggerId     ID of the trigger.
     * @param active        Whether the trigger is active.
     * @param userTicket        User ticket associated with the trigger.
     * @param time              Trigger time.
     * @param threshhold        Threshold of the trigger.
     * @param destinationTicket Destination ticket.
     * @return              GEtaTrigger object created.
     */
    public static GEtaTrigger createEtaTrigger(String triggerId,
                                               boolean active,
                                               GTicket userTicket,
                                               long time,
                                               int threshhold,
                                               GTicket destinationTicket)
    {
        // Both tickets are passed through; userTicket comes before destinationTicket in the
        // argument order.
        return LibFactory.createEtaTrigger(triggerId,active,userTicket,time,threshhold,destinationTicket);
    }
}
