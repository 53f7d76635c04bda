/*
 * Wraps the Play services activity recognition client through reflection so the code runs whether
 * or not that library is present. The static init() looks up the class, its constructor and four
 * methods once and keeps them in shared static fields, and each instance builds its own underlying
 * client from the cached constructor. Each overriding method forwards to a cached Method on that
 * instance's client and drops any exception, so init() has to succeed before instances are built
 * or called.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

////////////////////////////////////////////////////////////////////////////////
// com.google.android.gms.location.ActivityRecognitionClient
////////////////////////////////////////////////////////////////////////////////
public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient
{
    //
    //  ActivityRecognitionClient Implementation
    //
    
    @Override
    public void connect()
    {
        // Any failure is swallowed and the call has no effect, including a null cached method or a
        // null client left by a failed constructor.
        try {
            connectMethod.invoke(client);
        } catch (Throwable e) {
        }
    }

    @Override
    public void disconnect()
    {
        try {
            disconnectMethod.invoke(client);
        } catch (Throwable e) {
        }
    }

    @Override
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent)
    {
        try {
            // The long is boxed because reflective invocation takes Object arguments; invoke
            // unboxes it to match the primitive long parameter looked up in init().
            requestActivityUpdatesMethod.invoke(client, Long.valueOf(detectionIntervalMillis), callbackIntent);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeActivityUpdates(PendingIntent callbackIntent)
    {
        try {
            removeActivityUpdatesMethod.invoke(client, callbackIntent);
        } catch (Throwable e) {
        }
    }

    //
    //  Public Methods
    //
    
    public static boolean isSupported(Context context)
    {
        // Only the class is checked, and it is assigned before the constructor and method lookups,
        // so this can be true even when a later lookup failed and init() returned false.
        return (null != activityRecognitionClass);
    }
    
    public static boolean init()
    {
        boolean result = false;
        
        // The helper inits run first; if either throws, no lookup below is attempted and every
        // cached field stays null.
        try {
            DetectedActivity.init();
            ActivityRecognitionResult.init();
            
            
            activityRecognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognitionClient");        
            clientConstructor = activityRecognitionClass.getConstructor(Context.class, GooglePlayServicesClient._ConnectionCallbacks, GooglePlayServicesClient._OnConnectionFailedListener);
            connectMethod = activityRecognitionClass.getMethod("connect", new Class[] {});
            disconnectMethod = activityRecognitionClass.getMethod("disconnect", new Class[] {});
            requestActivityUpdatesMethod = activityRecognitionClass.getMethod("requestActivityUpdates", long.class, PendingIntent.class);
            removeActivityUpdatesMethod = activityRecognitionClass.getMethod("removeActivityUpdates", PendingIntent.class);
            // Reached only when every lookup above succeeded, so true means the constructor and
            // all four methods are cached.
            result = true;
        } catch (Throwable e) {
        }

        return result;
    }
    
    //
    //  Constructor
    //
    
    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks listener, GooglePlayServicesClient.OnConnectionFailedListener failedListener)
    {
        try {
            // The caller's listeners are wrapped in proxies of the library's own callback types;
            // if this throws, client stays null.
            client = clientConstructor.newInstance(context, GooglePlayServicesClient.ConnectionCallbacksProxy.create(listener), GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(failedListener));
        } catch (Throwable e) {
        }
    }
    
    //
    //  Private Data
    //

    private static Class<?> activityRecognitionClass = null;
    private static Constructor<?> clientConstructor = null;
    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method requestActivityUpdatesMethod = null;
    private static Method removeActivityUpdatesMethod = null;
    private static Object defaultClient = null;

    private Object client = null;
}
