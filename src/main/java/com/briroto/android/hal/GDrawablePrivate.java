/*
 * Image contract that adds scaling, compression format and quality, rotation and a raw buffer to
 * GDrawable; compress and decompress report success as booleans, and decompress can be told to
 * fill the bitmap.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * An image held as a bitmap and as a compressed buffer.
 */
public interface GDrawablePrivate extends GDrawable, GCommon
{
    public void setScale(boolean enabled, int mode, int width, int height);
    public void setCompression(int format, int quality);
    public void setRotation(int rotation);
    public void setBuffer(byte[] data, int mode, boolean overwrite);
    public void clearBuffer();
    public byte[] getBuffer();
    public int getLength();
    public boolean compress();
    public boolean decompress(boolean populateBitmap);
}
