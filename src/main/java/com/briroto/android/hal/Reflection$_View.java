package com.briroto.android.hal;

import android.graphics.Paint;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_View
{
    // android.view.View
    private static boolean  loaded              = false;
    private static Method   setLayerTypeMethod  = null;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                setLayerTypeMethod = View.class.getMethod("setLayerType", int.class, Paint.class);
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Does nothing for a null view or when setLayerType is missing. paint is passed through as
     * given and may be null.
     */
    public static void setLayerType(View view, int layerType, Paint paint)
    {
        if (view != null)
        {
            Load();

            if (setLayerTypeMethod != null)
            {
                try
                {
                    setLayerTypeMethod.invoke(view, layerType, paint);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }
}
