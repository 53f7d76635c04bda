/*
 * Gives activity recognition requests to the Play Services ActivityRecognition API, reaching it
 * only through reflection. init must succeed first: it loads the ActivityRecognition class, keeps
 * its static API and ActivityRecognitionApi objects, and looks up the request and remove methods.
 * Each instance wraps a GoogleApiClient built from the shared api object. Each update call passes
 * that client's getSelf() object to the stored Method. Failures inside those calls are swallowed,
 * so callers never see an error.
 */
package com.briroto.android.hal.gms.gms7.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.gms7.common.GoogleApiClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Method;

public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient
{
    // Privates.
    private static Object activityRecognitionApi;
    /**
     * Set only by init. While it is null, invoke throws a NullPointerException inside the try, and
     * the catch turns the call into a no-op.
     */
    private static Method requestActivityUpdatesMethod         = null;
    private static Method removeActivityUpdatesMethod          = null;

    /**
     * Token read from ActivityRecognition.API and shared by all instances. The constructor passes
     * it as it stands, so an instance built before init gets null here.
     */
    private static Object api                                   = null;
    private GoogleApiClient client                              = null;

    // Ctor.
    public ActivityRecognitionClient(Context context,
                                     GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener)
    {
        client = GoogleApiClient.create(context, api, connectionCallbacks, connectionFailedListener);
    }

    //
    // Base class implementation
    //

    @Override
    public void connect()
    {
        client.connect();
    }

    @Override
    public void disconnect()
    {
        client.disconnect();
    }

    @Override
    public void requestActivityUpdates(long detectionIntervalMillis,
                                       PendingIntent callbackIntent)
    {
        try
        {
            // The call targets the ActivityRecognitionApi instance. getSelf() fills the
            // _GoogleApiClient parameter, and reflection unboxes the autoboxed long into the
            // long.class parameter.
            requestActivityUpdatesMethod.invoke(activityRecognitionApi,
                    client.getSelf(),
                    detectionIntervalMillis,
                    callbackIntent);
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void removeActivityUpdates(PendingIntent callbackIntent)
    {
        try
        {
            removeActivityUpdatesMethod.invoke(activityRecognitionApi,
                    client.getSelf(),
                    callbackIntent);
        }
        catch (Throwable e)
        {
        }
    }

    //
    // Has support / init
    //

    public static boolean isSupported(Context context)
    {
        // The context is ignored, so support depends only on GoogleApiClient.
        return (GoogleApiClient.isSupported());
    }

    /**
     * Any Throwable returns false, such as a missing class, field or method. Fields already
     * assigned before the failure keep their values.
     */
    public static boolean init()
    {
        try
        {
            DetectedActivity.init();
            ActivityRecognitionResult.init();
            GoogleApiClient.init();

            Class<?> cls = Class.forName("com.google.android.gms.location.ActivityRecognition");
            api = cls.getField("API").get(null);
            activityRecognitionApi = cls.getField("ActivityRecognitionApi").get(null);

            // getMethod searches the runtime class of the API instance, so only public methods,
            // inherited ones included, are found.
            Class<?> apiClass = activityRecognitionApi.getClass();
            requestActivityUpdatesMethod = apiClass.getMethod("requestActivityUpdates",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                            long.class,
                            PendingIntent.class});
            removeActivityUpdatesMethod = apiClass.getMethod("removeActivityUpdates",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                            PendingIntent.class});
        }
        catch (Throwable e)
        {
            return false;
        }

        return true;
    }
}
