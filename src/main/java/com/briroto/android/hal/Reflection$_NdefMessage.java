package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_NdefMessage
{
    // android.nfc.NdefMessage
    private static boolean  loaded                  = false;
    private static Class<?> ndefMessageClass        = null;
    private static Constructor<?> constructor       = null;
    private static Method   getRecordsMethod        = null;

    /**
     * Resolves the class, the one-argument NdefRecord[] constructor and getRecords in one try. The
     * first failure leaves every later member null.
     */
    public static void Load()
    {
        // one-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                ndefMessageClass = Class.forName("android.nfc.NdefMessage");

                // parameter type is array of the NdefRecord class (not object)
                Class<?> objectArrayClass = (Reflection$_NdefRecord.createArray(0).getClass());

                // can't get NdefMessage constructor because array of NdefRecord taken as parameter, not Object
                // so have to search over whole list of constructors instead of using direct lookup
                Constructor<?>[] list = ndefMessageClass.getConstructors();
                int count = list.length;
                for (int i = 0; i < count; ++i)
                {
                    Constructor<?> test = list[i];
                    Class<?>[] params = test.getParameterTypes();
                    // Matches the exact array type, so constructors taking a single NdefRecord or
                    // an Object[] are skipped.
                    if ((params != null) && (1 == params.length) && (objectArrayClass.equals(params[0])))
                    {
                        constructor = test;
                        break;
                    }
                }

                // Reached even when no constructor matched, so constructor can be null while
                // getRecordsMethod is set.
                getRecordsMethod = ndefMessageClass.getMethod("getRecords");
            }
            catch (Throwable e)
            {
                Debug.log(Debug.ERROR, "Failure locating NfcMessage via reflection");
            }
        }
    }

    /**
     * records should be an NdefRecord[], for example from createArray. Its static type is Object,
     * so varargs wraps it as the single argument instead of spreading it. Returns null when
     * unavailable or on failure.
     */
    public static Object createInstance(Object records)
    {
        Load();

        Object message = null;

        if (null != constructor)
        {
            // graceful fail, log exception
            try
            {
                message = constructor.newInstance(records);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return message;
    }

    /**
     * Returns the NdefRecord[] as an Object, or null.
     */
    public static Object getRecords(Object message)
    {
        Load();

        Object array = null;

        if (null != getRecordsMethod)
        {
            // graceful fail, log exception
            try
            {
                array = getRecordsMethod.invoke(message);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return array;
    }
}
