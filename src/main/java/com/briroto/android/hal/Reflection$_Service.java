/*
 * Moves a Service into and out of the foreground through whichever API the running framework has.
 * Load() looks up startForeground(int, Notification) and stopForeground(boolean) together, and
 * looks up the older setForeground(boolean) only when either one is missing. Both public methods
 * use the newer pair only when both of its methods exist, so a start and its matching stop always
 * use the same mechanism.
 */
package com.briroto.android.hal;

import android.app.Notification;
import android.app.Service;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_Service {

    // android.app.Service
    private static boolean loaded = false;
    private static Method   setForegroundMethod = null;
    private static Method   startForegroundMethod = null;
    private static Method   stopForegroundMethod = null;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                startForegroundMethod = Service.class.getMethod("startForeground",
                        int.class, Notification.class);
                stopForegroundMethod = Service.class.getMethod("stopForeground",
                        boolean.class);
            }
            catch (Throwable e)
            {
            }
            // The older method is resolved only as a fallback; when both newer methods exist it
            // stays null.
            if ((startForegroundMethod == null) || (stopForegroundMethod == null))
            {
                try
                {
                    setForegroundMethod = Service.class.getMethod("setForeground", boolean.class);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static void startForeground(Service service, int id, Notification notification)
    {
        // A null service does nothing, and Load() is not even run.
        if (service != null)
        {
            Load();

            try
            {
                // Requiring both newer methods keeps start and stop symmetric; on the older path
                // the id and notification are unused and only true is passed.
                if ((startForegroundMethod != null) && (stopForegroundMethod != null))
                {
                    Debug.log(Debug.INFO, "Calling newer Service.startForeground()");
                    startForegroundMethod.invoke(service, id, notification);
                }
                else if (setForegroundMethod != null)
                {
                    Debug.log(Debug.INFO, "Calling older Service.setForeground(true)");
                    setForegroundMethod.invoke(service, true);
                }
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }

    public static void stopForeground(Service service, boolean removeNotification)
    {
        if (service != null)
        {
            Load();

            try
            {
                if ((startForegroundMethod != null) && (stopForegroundMethod != null))
                {
                    Debug.log(Debug.INFO, "Calling newer Service.stopForeground()");
                    // removeNotification is passed through here; the older path has no equivalent
                    // and just passes false.
                    stopForegroundMethod.invoke(service, removeNotification);
                }
                else if (setForegroundMethod != null)
                {
                    Debug.log(Debug.INFO, "Calling older Service.setForeground(false)");
                    setForegroundMethod.invoke(service, false);
                }
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }
}
