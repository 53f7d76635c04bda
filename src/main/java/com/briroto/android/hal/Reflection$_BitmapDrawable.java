/*
 * Builds a BitmapDrawable through its (Resources, Bitmap) constructor when that constructor can be
 * found, and otherwise through the constructor that takes only a Bitmap. Load scans the public
 * constructors once and caches the match.
 */
package com.briroto.android.hal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Constructor;

/**
 * Implements the Android BitmapDrawable hooks.
 */
public class Reflection$_BitmapDrawable
{
    private static boolean loaded = false;
    private static Constructor<?> bitmapDrawableConstructor = null;

    /**
     * Unlike the Load methods of the other classes here, this one is public; calling it early only
     * runs the scan sooner.
     */
    public static void Load()
    {
        if (!loaded)
        {
            loaded = true;

            try
            {
                Class<?> cls = BitmapDrawable.class;
                Constructor<?>[] ctors = cls.getConstructors();
                for (Constructor<?> ctor : ctors)
                {
                    Class<?>[] params = ctor.getParameterTypes();
                    // Parameter classes must match exactly and in order, so a constructor with a
                    // subclass or reordered parameters is not chosen.
                    if ((null != params) && (2 == params.length) && (Resources.class.equals(params[0])) && (Bitmap.class.equals(params[1])))
                    {
                        bitmapDrawableConstructor = ctor;
                        break;
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static BitmapDrawable createInstance(Resources resources, Bitmap bitmap)
    {
        Load();
        if (null != bitmapDrawableConstructor)
        {
            try
            {
                return (BitmapDrawable) bitmapDrawableConstructor.newInstance(resources, bitmap);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
        // Reached when the two-argument constructor was not found or newInstance threw.
        return new BitmapDrawable(bitmap);
    }
}
