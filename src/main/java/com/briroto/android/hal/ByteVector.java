/*
 * Stores bytes in an array that grows on append and tracks how many leading bytes are valid;
 * reads, front removal and decoding all work on just those bytes, so the capacity past the size is
 * never exposed.
 */
package com.briroto.android.hal;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * GByteVector on a growable byte array.
 */
public class ByteVector implements GByteVector
{
    public ByteVector(int capacity)
    {
        // Capacity is at least 16, so ByteVector(0) starts with a 16-byte array.
        _data = new byte[Math.max(capacity, 16)];
    }

    @Override
    public int size()
    {
        return _size;
    }

    @Override
    public byte get(int index)
    {
        return getByte(index);
    }

    @Override
    public byte getByte(int index)
    {
        // Checked against _size, not the array length, so stale bytes left behind by removeFront
        // or clearBytes cannot be read.
        if ((index < 0) || (index >= _size))
        {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return _data[index];
    }

    /**
     * A copy of the first size() bytes.
     */
    @Override
    public byte[] getBytes()
    {
        return Arrays.copyOf(_data, _size);
    }

    @Override
    public void appendRange(byte[] data, int offset, int length)
    {
        if (_size + length > _data.length)
        {
            // Grows to double the capacity or to the exact need, whichever is larger: with 16
            // slots and size 10, appending 30 bytes gives max(32, 40) = 40.
            _data = Arrays.copyOf(_data, Math.max(_data.length * 2, _size + length));
        }
        System.arraycopy(data, offset, _data, _size, length);
        _size += length;
    }

    @Override
    public void removeFront(int count)
    {
        // The count is clamped to the size: with size 10, removeFront(4) shifts bytes 4..9 down to
        // 0..5 and leaves size 6, while removeFront(20) empties the vector.
        count = Math.min(count, _size);
        System.arraycopy(_data, count, _data, 0, _size - count);
        _size -= count;
    }

    @Override
    public void clearBytes()
    {
        // Keeps the allocated array, so later appends reuse its capacity.
        _size = 0;
    }

    @Override
    public String stringEncode(String charset)
    {
        return stringEncode(charset, false);
    }

    /**
     * With validate set, returns null when the bytes are not valid in the charset; otherwise
     * invalid sequences are replaced.
     */
    @Override
    public String stringEncode(String charset, boolean validate)
    {
        try
        {
            // REPORT makes decode throw on bad input, and the catch turns that into null; an
            // unknown charset name also yields null, even when validate is false.
            CodingErrorAction action = validate ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
            return Charset.forName(charset).newDecoder()
                    .onMalformedInput(action)
                    .onUnmappableCharacter(action)
                    .decode(ByteBuffer.wrap(_data, 0, _size)).toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private byte[] _data;
    private int _size;
}
