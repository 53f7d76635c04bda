package com.bosch.myspin.serversdk.resource.bitmaps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.bosch.myspin.serversdk.resource.ResourceLoader;
import com.bosch.myspin.serversdk.utils.Logger;

import java.util.HashMap;

/**
 * This class is used to load bitmap from resources
 */
public class BitmapLoader extends ResourceLoader {

    /**
     * Keyed by resource id; on a hit the stored bitmap is returned without calling into native
     * code or reading display metrics.
     */
    private static HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

    /**
     * Load bitmap from the native library
     *
     * @param resources resources providing the display metrics
     * @param resId bitmap id
     * @return bitmap, or <code>null</code> if it could not be loaded
     */
    public static Bitmap loadBitmap(Resources resources, int resId) {
        Bitmap result = null;
        try {
            if (!bitmapCache.containsKey(resId)) {
                DisplayMetrics metrics = resources.getDisplayMetrics();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                // Declares the source bitmaps as 240 dpi. With inScaled set, decoding scales by
                // densityDpi / 240. For example, a 96 px image on a 160 dpi screen comes out at 64
                // px.
                options.inDensity = 240;
                options.inTargetDensity = metrics.densityDpi;

                result = loadBitmapJNI(resId, options);
            } else {
                result = bitmapCache.get(resId);
            }
        } catch (UnsatisfiedLinkError e) {
            // Only log the error when DVM is executed
            if ("Dalvik".equals(System.getProperty("java.vm.name"))) {
                // Off Dalvik the error is dropped silently, and the method returns null in both
                // cases.
                Logger.logError(Logger.LogComponent.UI, "BitmapLoader/loadBitmap cannot load bitmap: "+resId, e);
            }
        }
        return result;
    }
}
