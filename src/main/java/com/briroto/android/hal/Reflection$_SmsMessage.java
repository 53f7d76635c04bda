/*
 * Decodes received SMS PDUs and reads their fields through reflection on
 * android.telephony.SmsMessage, or on android.telephony.gsm.SmsMessage when the first class is
 * absent. Load() resolves the class and four methods once. createFromPdu() yields an opaque
 * message object, which the three getters take back as their argument. Each public method runs
 * Load() first and returns null (0 for the timestamp) when its method is missing or the call
 * throws.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_SmsMessage
{
    // android.telephony.SmsMessage or android.telephony.gsm.SmsMessage
    private static boolean loaded = false;
    private static Class<?> smsMessageClass = null;
    private static Method getTimestampMillisMethod = null;
    private static Method createFromPduMethod = null;
    private static Method getDisplayMessageBodyMethod = null;
    private static Method getDisplayOriginatingAddressMethod = null;

    public static void Load()
    {
        if (!loaded)
        {
            // Set before the lookups, so they run at most once even when they fail.
            loaded = true;

            try
            {
                smsMessageClass = Class.forName("android.telephony.SmsMessage");
            }
            catch (Throwable e)
            {
            }
            if (smsMessageClass == null)
            {
                try
                {
                    smsMessageClass = Class.forName("android.telephony.gsm.SmsMessage");
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            if (smsMessageClass != null)
            {
                Debug.log(Debug.INFO, "Using " + smsMessageClass + " to read SMS");

                try
                {
                    // All four lookups share one try in this order, so a missing method leaves the
                    // later ones null while earlier ones stay usable.
                    createFromPduMethod = smsMessageClass.getMethod("createFromPdu", byte[].class);
                    getTimestampMillisMethod = smsMessageClass.getMethod("getTimestampMillis");
                    getDisplayMessageBodyMethod = smsMessageClass.getMethod("getDisplayMessageBody");
                    getDisplayOriginatingAddressMethod = smsMessageClass.getMethod("getDisplayOriginatingAddress");
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static Object createFromPdu(byte[] pdu)
    {
        Object msg = null;

        Load();

        if (createFromPduMethod != null)
        {
            try
            {
                // The pdu goes inside an explicit Object[], so invoke receives it as the single
                // byte[] argument of the static method.
                msg = createFromPduMethod.invoke(null, new Object[] { pdu });
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return msg;
    }

    public static long getTimestampMillis(Object msg)
    {
        long ts = 0;

        Load();

        if (getTimestampMillisMethod != null)
        {
            try
            {
                // getTimestampMillis returns a long, which invoke boxes; a null msg makes invoke
                // throw, which is logged and leaves 0.
                ts = (Long)getTimestampMillisMethod.invoke(msg);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return ts;
    }

    public static String getDisplayMessageBody(Object msg)
    {
        String body = null;

        Load();

        if (getDisplayMessageBodyMethod != null)
        {
            try
            {
                body = (String)getDisplayMessageBodyMethod.invoke(msg);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return body;
    }

    public static String getDisplayOriginatingAddress(Object msg)
    {
        String addr = null;

        Load();

        if (getDisplayOriginatingAddressMethod != null)
        {
            try
            {
                // A null message, for example from a failed createFromPdu, makes invoke throw; the
                // exception is logged and null is returned.
                addr = (String)getDisplayOriginatingAddressMethod.invoke(msg);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return addr;
    }
}
