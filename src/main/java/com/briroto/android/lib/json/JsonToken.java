/*
 * Token produced by JsonTokener: a type code and a [_start, _end) span into the shared char
 * buffer, with string spans including both quotes. JsonParser reuses one instance, so its fields
 * change on every readToken.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;

public class JsonToken implements GCommon {
    public static final int TOKEN_END_OF_STREAM     = 1;
    public static final int TOKEN_OBJECT_BEGIN      = 2;
    public static final int TOKEN_OBJECT_END        = 3;
    public static final int TOKEN_ARRAY_BEGIN       = 4;
    public static final int TOKEN_ARRAY_END         = 5;
    public static final int TOKEN_STRING            = 6;
    public static final int TOKEN_LONG              = 7;
    public static final int TOKEN_DOUBLE            = 8;
    public static final int TOKEN_TRUE              = 9;
    public static final int TOKEN_FALSE             = 10;
    public static final int TOKEN_NULL              = 11;
    public static final int TOKEN_ARRAY_SEPARATOR   = 12;
    public static final int TOKEN_PAIR_SEPARATOR    = 13;
    public static final int TOKEN_COMMENT           = 14;
    public static final int TOKEN_ERROR             = 15;

    public char[] _buffer;
    public int    _start;
    public int    _end;
    /**
     * One of the TOKEN_ constants above; the parser uses TOKEN_END_OF_STREAM to stop skipping and
     * TOKEN_COMMENT to skip comments.
     */
    public int    _type;
}
