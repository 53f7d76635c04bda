/*
 * Sends multipart SMS through reflection on whichever SmsManager class exists, trying
 * android.telephony.SmsManager before android.telephony.gsm.SmsManager. Load() resolves the class
 * and its getDefault, divideMessage and sendMultipartTextMessage methods once, and reports whether
 * all three were found. A caller takes the manager object from getDefault(), splits the text with
 * divideMessage(), then passes the same manager and the parts to sendMultipartTextMessage(). Each
 * step returns null or does nothing when its method is missing or throws.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;
import java.util.ArrayList;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_SmsManager
{
    // android.telephony.SmsManager or android.telephony.gsm.SmsManager
    private static boolean loaded = false;
    private static Class<?> smsManagerClass = null;
    private static Method getDefaultMethod = null;
    private static Method divideMessageMethod = null;
    private static Method sendMultipartTextMessageMethod = null;

    public static boolean Load()
    {
        if (!loaded)
        {
            loaded = true;

            try
            {
                smsManagerClass = Class.forName("android.telephony.SmsManager");
            }
            catch (Throwable e)
            {
            }
            // The older class is tried only when the first isn't found; if neither loads, every
            // method field stays null and Load() returns false.
            if (smsManagerClass == null)
            {
                try
                {
                    smsManagerClass = Class.forName("android.telephony.gsm.SmsManager");
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            if (smsManagerClass != null)
            {
                Debug.log(Debug.INFO, "Using " + smsManagerClass + " to send SMS");

                try
                {
                    // Looked up in one try in this order, so a missing method leaves the ones
                    // after it null too.
                    getDefaultMethod = smsManagerClass.getMethod("getDefault");
                    divideMessageMethod = smsManagerClass.getMethod("divideMessage", String.class);
                    // getMethod matches declared parameter types exactly, so the three lists are
                    // given as ArrayList.
                    sendMultipartTextMessageMethod = smsManagerClass.getMethod("sendMultipartTextMessage", String.class,
                            String.class, ArrayList.class, ArrayList.class, ArrayList.class);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }

        // True only when all three methods resolved, and the same answer on every later call,
        // since the fields never change after the first load.
        return ((getDefaultMethod != null) && (divideMessageMethod != null) && (sendMultipartTextMessageMethod != null));
    }

    public static Object getDefault()
    {
        Object localSmsManager = null;

        Load();

        if (getDefaultMethod != null)
        {
            try
            {
                localSmsManager = getDefaultMethod.invoke(null);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return localSmsManager;
    }

    public static ArrayList<String> divideMessage(Object localSmsManager, String fullMessage)
    {
        ArrayList<String> messages = null;

        Load();

        if (divideMessageMethod != null)
        {
            try
            {
                // Unchecked cast of the list the framework returns; null when the method is
                // missing or throws.
                messages = (ArrayList<String>)divideMessageMethod.invoke(localSmsManager, fullMessage);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return messages;
    }

    public static void sendMultipartTextMessage(Object localSmsManager,
        String destinationAddress,
        String scAddress,
        ArrayList<String> messages,
        ArrayList<PendingIntent> sentIntents,
        ArrayList<PendingIntent> deliveryIntents)
    {
        Load();

        if (sendMultipartTextMessageMethod != null)
        {
            try
            {
                sendMultipartTextMessageMethod.invoke(localSmsManager, destinationAddress, scAddress, messages, sentIntents, deliveryIntents);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }
}
