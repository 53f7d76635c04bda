/*
 * Creates and reads NFC NDEF records through reflection on android.nfc.NdefRecord. Load() looks up
 * the class, its four-argument constructor, the static createApplicationRecord and getPayload, in
 * that order inside one try, so a failure leaves every later lookup null. Each public method calls
 * Load() first and returns null when its member is missing or the call throws.
 * Reflection$_NdefMessage calls createArray(0) only to get the record array class, which it needs
 * to find its own constructor.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_NdefRecord
{
    // android.nfc.NdefRecord
    private static boolean  loaded                      = false;
    private static Class<?> ndefRecordClass             = null;
    private static Constructor<?> constructor           = null;
    private static Method   createApplicationRecordMethod = null;
    private static Method   getPayloadMethod            = null;

    public static void Load()
    {
        // one-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                ndefRecordClass = Class.forName("android.nfc.NdefRecord");

                // search the constructors for the (short, byte[], byte[], byte[]) one
                Constructor<?>[] list = ndefRecordClass.getConstructors();
                int count = list.length;
                // Keeps the first public constructor whose parameters are exactly (short, byte[],
                // byte[], byte[]); if none matches, constructor stays null and createInstance
                // returns null, while the method lookups below still run.
                for (int i = 0; i < count; ++i)
                {
                    Constructor<?> test = list[i];
                    Class<?>[] params = test.getParameterTypes();

                    if ((params != null) && (4 == params.length) &&
                        (short.class.equals(params[0])) && (byte[].class.equals(params[1])) &&
                        (byte[].class.equals(params[2])) && (byte[].class.equals(params[3])))
                    {
                        constructor = test;
                        break;
                    }
                }

                createApplicationRecordMethod = ndefRecordClass.getMethod("createApplicationRecord", String.class);
                getPayloadMethod = ndefRecordClass.getMethod("getPayload");
            }
            catch (Throwable e)
            {
                Debug.log(Debug.ERROR, "Failure locating NfcRecord via reflection");
            }
        }
    }

    public static Object createInstance(short tnf, byte[] type, byte[] id, byte[] payload)
    {
        Load();

        Object record = null;

        if (null != constructor)
        {
            // graceful fail, log exception
            try
            {
                // The short tnf is boxed to Short, and newInstance unboxes it to match the short
                // parameter.
                record = constructor.newInstance(tnf, type, id, payload);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return record;
    }

    public static Object createArray(int count)
    {
        Load();

        Object array = null;

        // getPayload is looked up last, so a non-null value means ndefRecordClass loaded; for
        // count 0 this still returns an empty NdefRecord[], whose class is what callers need.
        if (null != getPayloadMethod)
        {
            array = Array.newInstance(ndefRecordClass, count);
        }

        return array;
    }

    public static Object createApplicationRecord(String type)
    {
        Load();

        Object record = null;

        if (null != createApplicationRecordMethod)
        {
            // graceful fail, log exception
            try
            {
                // Static method, so the receiver is null.
                record = createApplicationRecordMethod.invoke(null, type);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return record;
    }

    public static byte[] getPayload(Object obj)
    {
        Load();

        byte[] payload = null;

        if (null != getPayloadMethod)
        {
            // graceful fail, log exception
            try
            {
                payload = (byte[])getPayloadMethod.invoke(obj);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return payload;
    }
}
