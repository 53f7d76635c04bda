/*
 * Byte buffer contract implemented by ByteVector: bytes are appended by range, dropped from the
 * front or cleared, read by index or copied out, and decoded to a String with a named charset.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Growable byte buffer.
 */
public interface GByteVector extends GCommon
{
    public int size();
    public byte get(int index);
    public byte getByte(int index);
    public byte[] getBytes();
    public void appendRange(byte[] data, int offset, int length);
    public void removeFront(int count);
    public void clearBytes();
    public String stringEncode(String charset);
    public String stringEncode(String charset, boolean validate);
}
