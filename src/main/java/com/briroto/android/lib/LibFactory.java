/*
 * Static factory methods hand out library objects typed by their interfaces, so callers never name
 * the concrete classes. Most methods call a constructor directly. Some forward to a static helper
 * (InviteImpl, UriImpl, UrlGenerator, UserManagerImpl), and platform objects come from HalFactory.
 * The class has no fields, so calls share no state and can run in any order. Besides building
 * objects, createLocalContactsProvider registers a loader, createStorage opens an index file and
 * wipeUsers deletes stored users.
 */
package com.briroto.android.lib;

import android.content.Context;

import com.briroto.android.api.GApiStatus;
import com.briroto.android.api.GChronoTrigger;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContactsProvider;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GTicketLite;

public class LibFactory
{
    public static GApiStatus createApiStatus(String apikey)
    {
        return new ApiStatusChecker(apikey);
    }

    /**
     * Wraps the application context rather than the one passed in, so the core keeps a context
     * that lasts as long as the app and not, for example, an Activity's.
     */
    public static GBriroto createBriroto(Context context, String apikey, String user_agent, String version)
    {
        return new BrirotoCore(HalFactory.createContextHolder(context.getApplicationContext()), apikey, user_agent, version);
    }

    /**
     * Passes a prebuilt holder through as it is, with no application-context step.
     */
    public static GBriroto createBriroto(GContextHolder context, String apikey, String user_agent, String version)
    {
        return new BrirotoCore(context, apikey, user_agent, version);
    }

    /**
     * The five trailing float fields are set to NaN, so only time and coordinates carry values;
     * for example (1000, 45.0, -73.5) gives a location whose other float readings are all NaN.
     */
    public static GLocationPrivate createLocation(long time, double latitude, double longitude)
    {
        return new Location(time, latitude, longitude, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public static GRegion createRegion(double latitude, double longitude, double radius, String title)
    {
        // The fourth constructor value is fixed at 0.0, so only the centre, radius and title come
        // from the caller.
        return new RegionImpl(latitude, longitude, radius, 0.0, title);
    }

    public static GLocationProfile createProfile(int profile, int mode, int source, int priority, double distance, int frequency)
    {
        // Each argument goes to one setter on a fresh profile, in the same order as the
        // parameters.
        LocationProfileImpl ret = new LocationProfileImpl();

        ret.setProfile(profile);
        ret.setMode(mode);
        ret.setSource(source);
        ret.setPriority(priority);
        ret.setDistance(distance);
        ret.setFrequency(frequency);

        return ret;
    }

    public static GTrackPrivate createTrack()
    {
        // A track is backed by LocationBuffer, and each call returns a new buffer.
        return new LocationBuffer();
    }

    public static GUserPrivate createUser()
    {
        return new UserImpl();
    }

    public static GTicketPrivate createTicket(boolean outbound)
    {
        return new TicketImpl(outbound);
    }

    public static GGroupPrivate createGroup(boolean outbound)
    {
        return new GroupImpl(outbound);
    }

    public static GInvite createInvite(int type, String destination, String nickname)
    {
        // Both invite overloads forward to InviteImpl's static builder, and the second one also
        // passes an account id.
        return InviteImpl.createInvite(type, destination, nickname);
    }

    public static GInvite createInvite(int type, String destination, String nickname, String account_id)
    {
        return InviteImpl.createInvite(type, destination, nickname, account_id);
    }

    public static GPlace createPlace(double lat, double lng, String address)
    {
        return new PlaceData(lat, lng, address);
    }

    public static GGroupMemberPrivate createGroupMember(GUser m, GTicket parent)
    {
        // Builds a member that links user m to the ticket given as parent.
        return new GroupMemberBase(m,parent);
    }

    public static GContactsManager createContactsManager()
    {
        return new ContactsManager();
    }

    public static GContactsProvider createLocalContactsProvider(GBriroto briroto, Context context)
    {
        // The argument must implement GBrirotoPrivate or the cast throws ClassCastException. Each
        // call registers one more avatar loader with the content resolver.
        GContactsProvider contacts = HalFactory.createLocalContactsProvider(context);
        ((GBrirotoPrivate)briroto).getContentResolver().registerProvider(new AvatarUriLoader(contacts));
        return contacts;
    }

    public static GCalendarManager createCalendarManager()
    {
        return new CalendarManagerImpl();
    }

    public static GCalendarEvent createCalendarEvent(String title, boolean allDay, long startTime, String address, GInvite invitation, GArray<GInvite> invitations)
    {
        return new CalendarEventImpl(title, allDay, startTime, address, invitation, invitations);
    }

    public static GPhoneFavorite createPhoneFavorite(String displayName, String number, int type)
    {
        return new PhoneFavorite(displayName, number, type);
    }

    public static GMemoryCache createMemoryCache(int maxMemorySize, int maxEntries)
    {
        return new LruMemoryCache(maxMemorySize, maxEntries);
    }

    /**
     * As in createBriroto, the application context is wrapped, not the caller's.
     */
    public static GNotificationCenter createNotificationCenter(Context context, String apiKey)
    {
        return new NotificationCenterImpl(HalFactory.createContextHolder(context.getApplicationContext()), apiKey);
    }

    public static PersistentChannel createPersistentChannel(GHandler handler)
    {
        // Each call builds a separate channel bound to the handler passed in.
        return new PersistentChannel(handler);
    }

    public static GExtensionManager createExtensionManager()
    {
        return new ExtensionManagerImpl();
    }

    public static GPerson createPerson(long id, String number, String address, String name, String avatarUrl)
    {
        return new PersonLocal(id, number, address, name, avatarUrl);
    }

    public static GConfigPrivate createConfig()
    {
        return new ConfigStore();
    }

    public static GImagePrivate createImage(GDrawable drawable)
    {
        // Passes null for the uri, so the image carries only the drawable.
        return new CachedImage(null, drawable);
    }

    public static GImagePrivate createImage(String uri, GDrawable drawable)
    {
        return new CachedImage(uri,drawable);
    }

    public static GEventSink createEventSink(String name)
    {
        return new EventSinkImpl(name);
    }

    public static GStorageUnit createStorage(Context context, String apiKey)
    {
        // The index file is opened with the application context, two null arguments and the API
        // key, and is then returned as the storage unit itself; nothing from open() is checked
        // first.
        GContextHolder holder = HalFactory.createContextHolder(context.getApplicationContext());
        CacheIndexFile idxFile = new CacheIndexFile();

        idxFile.open(holder, null, null,apiKey);

        return idxFile;
    }

    public static void wipeUsers(Context context, String apiKey)
    {
        // Opens the directory with null and true. When that gives null, the method returns without
        // deleting anything; otherwise the users stored under apiKey are deleted.
        GDirectory dir = HalFactory.openDirectory(context, null, true);
        if (null != dir)
        {
            UserManagerImpl.deleteStoredUsers(dir, apiKey);
        }
    }
    public static GBrirotoLite createBrirotoLite(GBriroto briroto)
    {
        // Wraps the given instance in a new lite object.
        return new LiteBriroto(briroto);
    }

    public static GTicketLite createTicketLite(int type,String path,GPlace destination)
    {
        return new TicketWrapper(type, path, destination);
    }

    public static GUri createUri(String uri_str)
    {
        // Parsing is left to UriImpl.parse, so malformed text is handled however that method
        // handles it.
        return UriImpl.parse(uri_str);
    }

    public static GTrackBuilder createTrackBuilder()
    {
        return new TrackBuilderImpl();
    }

    public static GJobQueue createJobQueue(GHandler handler)
    {
        // HttpJob schedules its retries through a job queue's retryDelayed, and the queue here
        // runs on the given handler.
        return new JobQueueImpl(handler);
    }

    public static String inviteTypeEnumToString(int type)
    {
        // These three map invite types to and from text and guess a type from an address, and all
        // three rely on InviteImpl.
        return InviteImpl.getTypeName(type);
    }

    public static int inviteTypeStringToEnum(String type)
    {
        return InviteImpl.parseType(type);
    }

    public static int guessInviteType(String address)
    {
        return InviteImpl.guessTypeFromAddress(address);
    }

    public static String generateReturnUri(GBriroto briroto, String domain, GTicket ticket, String title, String message)
    {
        return UrlGenerator.generateReturnUri(briroto, domain, ticket, title, message);
    }

    public static GGeoTrigger createGeoTrigger(String gid,boolean disposable,GTicket owner,GLatLng point,double radius,int eventType)
    {
        // The trigger builders share gid, disposable and owner as their first three arguments. The
        // rest depends on the type: a point and radius, a time, or a duration with a magnitude and
        // destination ticket.
        return new GeoTriggerImpl(gid,disposable,owner,point,radius,eventType);
    }

    public static GChronoTrigger createChronoTrigger(String gid,boolean disposable,GTicket owner,long triggerTime)
    {
        return new ChronoTriggerImpl(gid,disposable,owner,triggerTime);
    }

    public static GEtaTrigger createEtaTrigger(String gid,boolean disposable,GTicket owner,long duration,int magnitude,GTicket destTicket)
    {
        return new EtaTrigger(gid,disposable,owner,duration,magnitude,destTicket);
    }

    public static GHttpConnection createHttpConnection()
    {
        // HttpJob.onProcess calls this at the start of every run, so each attempt gets its
        // connection from HalFactory anew.
        return HalFactory.createHttpConnection();
    }

    public static GBackOffPolicy createExponentialBackOff()
    {
        // HttpJob's field initializer calls this, so each job owns a separate policy and back-off
        // state and resets are never shared between jobs.
        return new ExponentialBackOffPolicy();
    }

    public static GHandler createHandler()
    {
        return HalFactory.createHandler();
    }

    public static GDataRow createDataRow(long id, long expires, String property, GPrimitive value)
    {
        // Arguments go to DataRow in order: id, expiry, property name, value; a GUserMessage pairs
        // such a row with its user.
        return new DataRow(id, expires, property, value);
    }

    public static GUserMessage createUserMessage(GUser owner, GDataRow message)
    {
        return new UserMessageImpl(owner, message);
    }
}
