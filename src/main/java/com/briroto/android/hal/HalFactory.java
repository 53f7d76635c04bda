/*
 * Static factory that binds each SDK platform interface to its Android class, so the rest of the
 * code never names those classes. Every method returns a new instance per call, and nothing is
 * cached or shared here. Two callers that want the same mutex, timer or provider must therefore
 * pass one instance between them. Location and proximity choose between Google Play services
 * classes and platform fallbacks when the object is created, so an object keeps its choice for its
 * whole life.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.lib.GAccountProvider;

/**
 * Creates the Android implementations of the SDK's platform interfaces.
 */
public final class HalFactory
{
    public static GHandler createHandler()
    {
        return new MainHandler();
    }

    public static GContextHolder createContextHolder(Context context)
    {
        return new ContextHolderImpl(context);
    }

    /**
     * The fused provider when Google Play services can deliver locations, else the platform one.
     */
    public static GLocationProvider createLocationProvider(Context context)
    {
        // Both checks must pass; isSupported is tested first and short-circuits, so the location
        // check is only asked when Play services itself is present.
        if (GooglePlayServicesUtil.isSupported(context) && GooglePlayServicesUtil.isLocationSupported(context))
        {
            return new LocationProviderFuse(context);
        }
        return new LocationProvider(context);
    }

    /**
     * Geofences when they are reliable, else platform proximity alerts.
     */
    public static GProximityProvider createProximityProvider(Context context)
    {
        // Uses the same test that callers can run ahead of time through isProximityReliable, so
        // their expectation and this choice always agree.
        if (isProximityReliable(context))
        {
            return new GeofenceProximityProvider(context);
        }
        return new LocationProximityProvider(context);
    }

    /**
     * Whether Google Play services geofencing is available.
     */
    public static boolean isProximityReliable(Context context)
    {
        // Example: with Play services present but geofencing unsupported this gives false, and
        // createProximityProvider falls back to platform proximity alerts.
        return GooglePlayServicesUtil.isSupported(context) && GooglePlayServicesUtil.isGeofencingSupported(context);
    }

    /**
     * One of the preset profiles 0 to 3, null for other types.
     */
    public static GLocationProfile createLocationProfile(int type)
    {
        // Profiles come from LocationProvider whichever provider createLocationProvider chose.
        return LocationProvider.createProfile(type);
    }

    public static GHttpConnection createHttpConnection()
    {
        return new HttpConnectionImpl();
    }

    public static GSocket createSocket()
    {
        return new SocketTransport();
    }

    public static GMutex createMutex()
    {
        // Each call gives an independent lock, so code guarding the same data must share one
        // instance.
        return new ReentrantMutex();
    }

    public static GSemaphore createSemaphore()
    {
        return new SemaphoreImpl();
    }

    public static GTimer createTimer(Runnable task, long interval, GHandler handler)
    {
        return new RepeatingTimer(task, interval, handler);
    }

    public static Thread createThread(Runnable task)
    {
        // The thread is returned unstarted; callers must call start themselves.
        return new Thread(task);
    }

    /**
     * The app's preferences store; every name shares the one file.
     */
    public static GSharedPreferences openSharedPreferences(Context context, String name)
    {
        return new SharedPreferencesStore(context);
    }

    public static GKeychain openKeychain(Context context, String name)
    {
        return new KeychainPrefs(context);
    }

    /**
     * A directory on internal storage (null name: the SDK's base directory); create makes it when
     * missing. Null when it does not exist.
     */
    public static GDirectory openDirectory(Context context, String name, boolean create)
    {
        // Passes true for BrirotoDirectory's third argument, as createDirectory does; the two
        // differ only in calling openDirectory or openCachedDirectory.
        return BrirotoDirectory.openDirectory(context, name, true, create);
    }

    public static GDirectory createDirectory(Context context, String name, boolean create)
    {
        return BrirotoDirectory.openCachedDirectory(context, name, true, create);
    }

    public static GCalendarProvider createCalendarProvider(Context context)
    {
        return new CalendarProvider(context);
    }

    public static GBatteryProvider createBatteryProvider(Context context)
    {
        return new BatteryProvider(context);
    }

    public static GWifiProvider createWifiProvider(Context context, GHandler handler)
    {
        return new WifiMonitor(context);
    }

    public static GSmsProvider createSmsProvider(Context context)
    {
        return new SmsSender(context);
    }

    public static GSmsReceiver createSmsReceiver(Context context)
    {
        return new SmsReceiver(context);
    }

    public static GActivityProvider createActivityProvider(Context context)
    {
        return new ActivityRecognitionProvider(context);
    }

    public static GContactsProvider createLocalContactsProvider(Context context)
    {
        return new AndroidContactsProvider(context);
    }

    public static GUserProfile createUserProfile(Context context)
    {
        return new ContactProfile(context);
    }

    public static GServiceWrapper createServiceWrapper()
    {
        return new BrirotoServiceWrapper();
    }

    public static GAccountProvider createAccountImporter(Context context, GHandler handler, String appId)
    {
        // The appId and handler go straight to AuthSession, and a new session is created on every
        // call.
        return new AuthSession(context, handler, appId);
    }

    public static GDrawable createDrawable(Bitmap bitmap)
    {
        // All three createDrawable overloads build an AvatarDrawable: from a bitmap, from a bitmap
        // drawable, or from a file path with a rotation.
        return new AvatarDrawable(bitmap);
    }

    public static GDrawable createDrawable(BitmapDrawable drawable)
    {
        return new AvatarDrawable(drawable);
    }

    public static GDrawable createDrawable(String path, int rotation)
    {
        return new AvatarDrawable(path, rotation);
    }

    public static GIntent createIntent()
    {
        // Returns the IntentBuilder that InvocationAgent casts every GIntent back to, so intents
        // handed to the agent must come from here.
        return new IntentBuilder();
    }

    public static GInvocationAgent createInvocationAgent(Context context)
    {
        return new InvocationAgent(context);
    }

    public static GPhoneFavoriteProvider createPhoneFavoriteProvider(Context context)
    {
        return new PhoneFavoriteProvider(context);
    }

    public static GPhoneHistoryProvider createPhoneHistoryProvider(Context context)
    {
        return new PhoneHistoryProvider(context);
    }

    public static Clipboard createClipboard(Context context)
    {
        // Returns the concrete Clipboard type rather than an interface.
        return new Clipboard(context);
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private HalFactory()
    {
    }
}
