/*
 * Reaches NFC adapter push callbacks through reflection, so the app can register them on devices
 * whose framework has them. Load() first loads the NfcEvent class via Reflection$_NfcEvent. It
 * then looks up the two callback interfaces, their methods, NfcAdapter and three adapter methods
 * in one try, so one failure leaves all later lookups null. The adapter object from
 * getDefaultAdapter is passed back into the two setters. Each setter wraps the app's
 * reflection-free callback in a handler and installs it as the invocation handler of a dynamic
 * proxy implementing the framework interface.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.content.Context;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_NfcAdapter
{
    // android.nfc.NfcAdapter
    private static boolean  loaded                              = false;
    /**
     * Interface classes used as proxy types; the two method handles declared beside them are
     * package-visible, so other classes in this package can read them.
     */
    private static Class<?> createNdefMessageCallbackClass      = null;
    /* package */ static Method   createNdefMessageMethod               = null;
    private static Class<?> onNdefPushCompleteCallbackClass     = null;
    /* package */ static Method   onNdefPushCompleteMethod              = null;
    private static Class<?> nfcAdapterClass                     = null;
    private static Method   getDefaultAdapterMethod             = null;
    private static Method   setNdefPushMessageCallbackMethod    = null;
    private static Method   setOnNdefPushCompleteCallbackMethod = null;

    public static void Load()
    {
        // one-time load + initialize
        if (!loaded)
        {
            loaded = true;

            Reflection$_NfcEvent.Load();
            // The callback methods take an NfcEvent, so without that class nothing here resolves,
            // and every public method becomes a no-op or returns null.
            if (Reflection$_NfcEvent.nfcEventClass != null)
            {
                try
                {
                    createNdefMessageCallbackClass = Class.forName("android.nfc.NfcAdapter$CreateNdefMessageCallback");
                    createNdefMessageMethod = createNdefMessageCallbackClass.getMethod("createNdefMessage", Reflection$_NfcEvent.nfcEventClass);
                    onNdefPushCompleteCallbackClass = Class.forName("android.nfc.NfcAdapter$OnNdefPushCompleteCallback");
                    onNdefPushCompleteMethod = onNdefPushCompleteCallbackClass.getMethod("onNdefPushComplete", Reflection$_NfcEvent.nfcEventClass);
                    nfcAdapterClass = Class.forName("android.nfc.NfcAdapter");
                    getDefaultAdapterMethod = nfcAdapterClass.getMethod("getDefaultAdapter", Context.class);
                    // Looked up with Activity[] as the last parameter type, which is the reflected
                    // form of the framework's varargs parameter.
                    setNdefPushMessageCallbackMethod = nfcAdapterClass.getMethod("setNdefPushMessageCallback", createNdefMessageCallbackClass, Activity.class, Activity[].class);
                    setOnNdefPushCompleteCallbackMethod = nfcAdapterClass.getMethod("setOnNdefPushCompleteCallback", onNdefPushCompleteCallbackClass, Activity.class, Activity[].class);
                }
                catch (Throwable e)
                {
                    Debug.log(Debug.ERROR, "Failure locating NfcAdapter via reflection");
                }
            }
        }
    }

    public static Object getDefaultAdapter(Context context)
    {
        Load();

        Object obj = null;

        if (null != getDefaultAdapterMethod)
        {
            // graceful fail, log exception
            try
            {
                // Null when the NFC classes are absent or the call throws; passing that null into
                // the setters makes their invoke throw, which is caught and only logged.
                obj = getDefaultAdapterMethod.invoke(null, context);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return obj;
    }

    public static void setNdefPushMessageCallback(
        Object nfcAdapter,
        Reflection$_CreateNdefMessageCallback callback,
        Activity activity,
        Activity... activities)
    {
        Load();

        if ((null != createNdefMessageCallbackClass) && (null != setNdefPushMessageCallbackMethod))
        {
            // proxy instance created using callback object wrapped in Java reflection mechanism
            // graceful fail, log exception
            try
            {
                NdefCreateHandler handler = new NdefCreateHandler(callback);
                // The proxy is defined in the interface's own class loader and implements only
                // that interface, so the adapter receives a genuine callback whose calls land in
                // the handler.
                Object proxy = Proxy.newProxyInstance(
                    createNdefMessageCallbackClass.getClassLoader(),
                    new Class[] { createNdefMessageCallbackClass },
                    handler);

                // activities is already an Activity[], so it is passed as one argument matching
                // the varargs parameter instead of being spread out.
                setNdefPushMessageCallbackMethod.invoke(nfcAdapter, proxy, activity, activities);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }

    public static void setOnNdefPushCompleteCallback(
        Object nfcAdapter,
        Reflection$_OnNdefPushCompleteCallback callback,
        Activity activity,
        Activity... activities)
    {
        Load();

        if ((null != onNdefPushCompleteCallbackClass) && (null != setOnNdefPushCompleteCallbackMethod))
        {
            // proxy instance created using callback object wrapped in Java reflection mechanism
            // graceful fail, log exception
            try
            {
                NdefPushHandler handler = new NdefPushHandler(callback);
                Object proxy = Proxy.newProxyInstance(
                    onNdefPushCompleteCallbackClass.getClassLoader(),
                    new Class[] { onNdefPushCompleteCallbackClass },
                    handler);

                setOnNdefPushCompleteCallbackMethod.invoke(nfcAdapter, proxy, activity, activities);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }
}
