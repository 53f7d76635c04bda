/*
 * Converts drawables to and from base64 text for RPC messages. encodeImage compresses and encodes,
 * decodeImage decodes and decompresses, and putImageData writes the encoded text under fixed
 * content headers. Every failure, including thrown exceptions, comes back as null instead of
 * propagating.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.utils.Base64;

class ImageCodec
{
    public static void putImageData(String data, GPrimitive primitive)
    {
        // The content type and encoding are written as fixed strings whatever the drawable held.
        primitive.put(Helpers.staticString("content-type"), Helpers.staticString("image/jpg"));
        primitive.put(Helpers.staticString("content-encoding"), Helpers.staticString("base64"));
        primitive.put(Helpers.staticString("data"), data);
    }

    public static void putImage(GDrawable drawable, GPrimitive primitive)
    {
    }

    public static String encodeImage(GDrawable drawable)
    {
        String contents = null;
        try {
            if (null != drawable) {
                GDrawablePrivate privateDrawable = (GDrawablePrivate)drawable;
                if (privateDrawable.compress()) {
                    int length = privateDrawable.getLength();
                    byte[] data = privateDrawable.getBuffer();
                    // Only the first length bytes are encoded, since the buffer may be larger than
                    // the compressed data; the buffer is released once the string exists.
                    contents = Base64.encode(data, length, 0);
                    privateDrawable.clearBuffer();
                }
            }
        } catch (Exception ignored) {}

        return contents;
    }

    public static GDrawable decodeImage(String contents)
    {
        // A null string returns null without touching Base64; invalid base64 or a failed
        // decompress also yields null.
        if (null == contents) {
            return null;
        }

        GDrawable drawable = null;
        try {
            byte[] data = Base64.decode(contents);

            GDrawablePrivate privateDrawable = (GDrawablePrivate)CoreFactory.createDrawable();
            privateDrawable.setBuffer(data, data.length, true);
            if (privateDrawable.decompress(true)) {
                drawable = privateDrawable;
            }
        } catch (Exception ignored) {}

        return drawable;
    }
}
