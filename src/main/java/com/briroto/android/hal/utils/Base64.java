/*
 * Thin layer over android.util.Base64. Encoding always adds NO_WRAP, and URL_SAFE only swaps the
 * alphabet. Decoding first maps '-' and '_' back to '+' and '/', so one call reads either
 * alphabet.
 */
package com.briroto.android.hal.utils;

/**
 * Base64 encoding and decoding without line breaks. The option URL_SAFE (16) uses '-' and '_'
 * in place of '+' and '/'.
 */
public final class Base64
{
    public static final int NO_OPTIONS = 0;
    public static final int URL_SAFE = 16;

    public static String encodeBytes(byte[] data)
    {
        // Encodes the whole array with the standard alphabet.
        return encode(data, data.length, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] data, int options)
    {
        return encode(data, data.length, options);
    }

    /**
     * Encodes the first length bytes.
     */
    public static String encode(byte[] data, int length, int options)
    {
        int flags = android.util.Base64.NO_WRAP;
        if ((options & URL_SAFE) != 0)
        {
            // For example, bytes 0xFB 0xFF encode as "+/8=" in the standard alphabet and as "-_8="
            // with URL_SAFE; the padding stays.
            flags |= android.util.Base64.URL_SAFE;
        }
        return android.util.Base64.encodeToString(data, 0, length, flags);
    }

    /**
     * Accepts both alphabets; null when the text is not Base64.
     */
    public static byte[] decode(String text)
    {
        try
        {
            // text must be non-null; bad padding or bad characters make the platform decoder throw
            // IllegalArgumentException.
            return android.util.Base64.decode(text.replace('-', '+').replace('_', '/'), android.util.Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    private Base64()
    {
    }
}
