package com.bosch.myspin.serversdk.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * This class is used to load resources from the native library.
 */
public class ResourceLoader {
    /**
     * Load byte array from the library.
     *
     * @param resId Resource ID that should be returned
     * @return The byte array that contains the content of the resource file that is associated with given resource id.
     * If the native method is not available outside of Dalvik, <code>null</code> will be returned.
     * On Dalvik, an {@link UnsatisfiedLinkError} is rethrown.
     */
    public static byte[] loadByteArray(int resId) {
        // Stays null when the native call is unavailable and the VM is not Dalvik, so callers must
        // handle a null result.
        byte[] result = null;

        // An UnsatisfiedLinkError here means the native method could not be linked; it is
        // swallowed only when the VM name is not "Dalvik".
        try {
            result = loadByteArrayJNI(resId);
        } catch (UnsatisfiedLinkError e) {
            // Make sure that the exception will be only thrown when DVM is executed
            if ("Dalvik".equals(System.getProperty("java.vm.name"))) throw e;
        }

        return result;
    }

    /**
     * Load bitmap from resources
     *
     * @param resId Resource ID that should be returned
     * @param options Options used for decoding the bitmap
     * @return Bitmap that is associated with the given id and has the given options.
     */
    public static native Bitmap loadBitmapJNI(int resId, BitmapFactory.Options options);

    /**
     * Native method to load byte array from resources
     *
     * @param resId resource ID that should be returned
     * @return byte array
     */
    public static native byte[] loadByteArrayJNI(int resId);
}
