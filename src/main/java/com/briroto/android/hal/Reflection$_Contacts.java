/*
 * Exposes ContactsContract.Contacts.CONTENT_URI and opens a contact's photo stream, with Load
 * resolving both once by reflection. It looks for two forms of openContactPhotoInputStream. The
 * form with a boolean flag is sought first, and the two-argument form only if the first is not
 * found. The photo method calls whichever form was found and returns null when no stream results.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.net.Uri;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Implements the Android Contacts hooks.
 */
public class Reflection$_Contacts
{
    private static boolean loaded = false;
    private static Class<?> contactsClass = null;
    private static Uri contentUri = null;
    private static Method openContactPhotoInputStreamMethod = null;
    private static Method openContactPhotoInputStreamWithFlagMethod = null;

    private static void Load()
    {
        Method m;
        if (!loaded)
        {
            loaded = true;

            try
            {
                contactsClass = Class.forName("android.provider.ContactsContract$Contacts");
            }
            catch (Throwable e)
            {
            }

            if (null != contactsClass)
            {
                try
                {
                    contentUri = (Uri) contactsClass.getField("CONTENT_URI").get(null);
                }
                catch (Throwable e)
                {
                }

                try
                {
                    m = contactsClass.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class, boolean.class);
                    openContactPhotoInputStreamWithFlagMethod = m;
                }
                catch (Throwable ex)
                {
                }

                // Because of this check, at most one of the two method fields is ever set.
                if (null == openContactPhotoInputStreamWithFlagMethod)
                {
                    try
                    {
                        m = contactsClass.getMethod("openContactPhotoInputStream", ContentResolver.class, Uri.class);
                        openContactPhotoInputStreamMethod = m;
                    }
                    catch (Throwable ex)
                    {
                    }
                }
            }
        }
    }

    /**
     * Null when the Contacts class or its CONTENT_URI field could not be read.
     */
    public static Uri CONTENT_URI()
    {
        Load();
        return contentUri;
    }

    public static InputStream openContactPhotoInputStream(ContentResolver cr, Uri contactUri, boolean preferHighres)
    {
        Load();
        if (null != openContactPhotoInputStreamWithFlagMethod)
        {
            try
            {
                // The method is static, so it is invoked with a null receiver; preferHighres is
                // boxed for invoke.
                return (InputStream) openContactPhotoInputStreamWithFlagMethod.invoke(null, cr, contactUri, preferHighres);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        // Only one method field can be set, so a flagged call that throws does not fall through to
        // the plain form; it reaches return null.
        if (null != openContactPhotoInputStreamMethod)
        {
            try
            {
                return (InputStream) openContactPhotoInputStreamMethod.invoke(null, cr, contactUri);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
        return null;
    }
}
