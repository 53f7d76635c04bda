/*
 * Lazily converts one JSON value token, a span of a shared char buffer, into a long, double or
 * string when asked. JsonParser fills _buffer, _start, _end and _type and passes the same instance
 * to every primitive callback, so a value must be read inside that callback. Conversions are
 * cached behind the single _processed flag, which all getters share: once one getter has converted
 * the token, the others return their stored field. String decoding rewrites the buffer in place.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

public class GJsonPrimitive implements GCommon {
    public boolean getBool() {
        return _bool;
    }

    public int getType() {
        return _type;
    }

    /**
     * LONG and DOUBLE tokens fill both _llong and _ddouble and mark the value processed; bool and
     * null types return _llong unchanged.
     */
    public long getLong() {
        if (_processed) {
            return _llong;
        }
        switch (_type) {
            case JsonPrimitiveCore.PRIMITIVE_LONG:
                _processed = true;
                _success = convertToLong();
                break;
            case JsonPrimitiveCore.PRIMITIVE_DOUBLE:
                _processed = true;
                _success = convertToDouble();
                break;
            case JsonPrimitiveCore.PRIMITIVE_STRING:
                // A quoted numeric string such as "17" parses to 17, but _processed stays false,
                // so each call parses it again.
                _success = parseQuotedLong();
                break;
        }
        return _llong;
    }

    /**
     * Any type other than LONG or DOUBLE, strings included, yields NaN and marks the value
     * processed.
     */
    public double getDouble() {
        if (_processed) {
            return _ddouble;
        }
        switch (_type) {
            case JsonPrimitiveCore.PRIMITIVE_LONG:
                _processed = true;
                _success = convertToLong();
                break;
            case JsonPrimitiveCore.PRIMITIVE_DOUBLE:
                _processed = true;
                _success = convertToDouble();
                break;
            default:
                _processed = true;
                _success = true;
                _ddouble = Double.NaN;
                break;
        }
        return _ddouble;
    }

    /**
     * Returns null for non-string types; modifyInputBuffer does not change the result.
     */
    public String getString(boolean modifyInputBuffer) {
        if (JsonPrimitiveCore.PRIMITIVE_STRING != _type) {
            return null;
        }

        if (_processed) {
            return _string;
        }
        _processed = true;
        _success = true;
        // The token span includes both quotes, so pos skips the opening quote and end sits on the
        // closing quote.
        int pos = _start + 1;
        int end = _end - 1;
        // NOTE:  Always copy the string data locally for Java in order to ensure safety.
        // Escapes are decoded in place within the token for either value of modifyInputBuffer.
        {
            _string = null;
            // oit is the write cursor and iit the read cursor; oit never passes iit, because a
            // plain char reads one and writes one, a simple escape reads two and writes one, and a
            // surrogate pair reads twelve and writes two, so unread input is never overwritten.
            int  oit = pos;
            int  iit = pos;
            int  iend = end;
            char c;
            while (iit != iend) {
                c = _buffer[iit++];
                if (c == 0x5C) {
                    // A backslash directly before the closing quote has no escape char to read, so
                    // decoding fails.
                    if (iit == iend) {
                        _success = false;
                        return null;
                    }
                    c = _buffer[iit++];
                    switch (c) {
                        case 0x22:
                            _buffer[oit++] = (char) 0x22;  // double quote
                            break;
                        case 0x2F:
                            _buffer[oit++] = (char) 0x2F; // forward slash
                            break;
                        case 0x5C:
                            _buffer[oit++] = (char) 0x5C;  // backslash
                            break;
                        case 0x62:
                            _buffer[oit++] = (char) 0x08;   // backspace
                            break;
                        case 0x66:
                            _buffer[oit++] = (char) 0x0C;  // feed
                            break;
                        case 0x6E:
                            _buffer[oit++] = (char) 0x0A;  // line feed
                            break;
                        case 0x72:
                            _buffer[oit++] = (char) 0x0D;  // carriage return
                            break;
                        case 0x74:
                            _buffer[oit++] = (char) 0x09;   // tab
                            break;
                        case 0x75:
                            // unicode sequence
                            int code = parseHex4(iit, iend);
                            // iit advances by 4 even when parseHex4 fails, which is harmless
                            // because the -1 case returns at once.
                            iit += 4;
                            if (-1 == code) {
                                _success = false;
                                return null;
                            }
                            if (code >= 0xD800 && code <= 0xDBFF) {
                                if ((iend - iit) < 6) {
                                    _success = false;
                                    return null;
                                }
                                if (_buffer[iit++] != '\\') {
                                    _success = false;
                                    return null;
                                }
                                if (_buffer[iit++] != 'u') {
                                    _success = false;
                                    return null;
                                }
                                int code2 = parseHex4(iit, iend);
                                iit += 4;
                                if (-1 == code2) {
                                    _success = false;
                                    return null;
                                }
                                code = 0x10000 + (((code & 0x3FF) << 10) | (code2 & 0x3FF));
                            }
                            // store as UTF-16
                            if (code > 0xFFFF) {
                                // Splits the code point back into a UTF-16 pair: for 0x1F600,
                                // 0xF600 >> 10 = 0x3D gives 0xD83D and 0xF600 & 0x3FF = 0x200
                                // gives 0xDE00.
                                _buffer[oit++] = (char) (0xD800 + ((code - 0x10000) >> 10));
                                _buffer[oit++] = (char) (0xDC00 + ((code - 0x10000) & 0x3FF));
                            } else {
                                _buffer[oit++] = (char) code;
                            }

                            break;
                        default:
                            // unsupported escape sequence
                            _success = false;
                            return null;
                    }
                } else {
                    _buffer[oit++] = c;
                }
            }
            // Writes 0 at oit, at most the closing quote's index, so the buffer past the decoded
            // text is altered; end is then reset to the decoded length boundary.
            _buffer[oit] = 0;
            end = oit;
        }

        // On failure _string stays null, and since _processed is already true, later calls return
        // that null with _success false.
        if ( _success ) {
            _string = new String( _buffer, pos, end - pos );
        }

        return _string;
    }

    public String ownString(boolean modifyInputBuffer) {
        String value = getString(modifyInputBuffer);
        // Builds a separate String instance from a char copy, so the result is distinct from the
        // cached _string.
        return null == value ? null : new String(value.toCharArray());
    }

    // Private methods
    private int parseHex4(int current, int end) {
        // check if there are enough symbols
        if ((end - current) < 4) {
            return -1;
        }

        // Accumulates base-16 digits, upper or lower case; e.g. "00e9" steps 0, 0, 14, 14*16+9 =
        // 233.
        int result = 0;
        int code;
        for (int i = 0; i < 4; ++i) {
            code = _buffer[current++];
            result *= 16;
            if (code >= 0x30 && code <= 0x39) {
                result += (code - 0x30);
            } else {
                if (code >= 0x61 && code <= 0x66) {
                    result += (code - 0x61 + 10);
                } else if (code >= 0x41 && code <= 0x46) {
                    result += (code - 0x41 + 10);
                } else {
                    return -1;
                }
            }
        }
        return result;
    }

    private static int encodeUtf8(int code, int pos, char[] buffer) {
        // determine count of required symbols
        int symCount = 0;

        // encode utf8
        if (code <= 0x0000007F) {
            // encode as single symbol
            symCount = 1;
            buffer[pos] = (char) code;
        } else if (code <= 0x000007FF) {
            // encode as 2 symbols
            symCount = 2;
            buffer[pos + 1] = (char) (0x80 | (code & 0x3F));
            buffer[pos] = (char) (0xC0 | ((code >> 6) & 0x1F));
        } else if (code <= 0x0000FFFF) {
            // encode as 3 symbols
            symCount = 3;
            buffer[pos + 2] = (char) (0x80 | (code & 0x3F));
            buffer[pos + 1] = (char) (0x80 | ((code >> 6) & 0x3F));
            buffer[pos] = (char) (0xE0 | ((code >> 12) & 0x0F));
        } else if (code <= 0x0010FFFF) {
            // encode as 4 symbols
            symCount = 4;
            buffer[pos + 3] = (char) (0x80 | (code & 0x3F));
            buffer[pos + 2] = (char) (0x80 | ((code >> 6) & 0x3F));
            buffer[pos + 1] = (char) (0x80 | ((code >> 12) & 0x3F));
            buffer[pos] = (char) (0xF0 | ((code >> 18) & 0x07));
        }

        return symCount;
    }

    private boolean convertToLong() {
        // Saves the char at _end and restores it afterwards, so the buffer is unchanged; the
        // String copies only [_start, _end).
        char  temp  = _buffer[_end];
        _buffer[_end] = 0;
        _llong = Helpers.toLong( new String( _buffer, _start, _end-_start ) );
        // Also fills _ddouble so getDouble can serve from the same cache.
        _ddouble = _llong;
        _buffer[_end] = temp;

        return true;
    }

    private boolean convertToDouble() {
        char  temp  = _buffer[_end];
        _buffer[_end] = 0;
        _ddouble = Helpers.toDouble( new String( _buffer, _start, _end-_start ) );
        // The cast truncates toward zero: 2.7 gives 2, and -2.7 gives -2.
        _llong = (long)_ddouble;
        _buffer[_end] = temp;

        return true;
    }

    private boolean parseQuotedLong() {
        // Writes 0 over the closing quote without restoring it, then parses the digits between the
        // quotes: for "17", the length is _end-_start-2 = 2.
        _buffer[_end-1] = 0;
        _llong  = Helpers.toLong( new String( _buffer, _start + 1, _end-_start-2 ) );
        _ddouble = _llong;

        return true;
    }

    /**
     * Same array the tokenizer reads; set by JsonParser.parse.
     */
    public char[] _buffer = null;
    /**
     * [_start, _end) is the token span, including quotes for strings.
     */
    public int    _start = 0;
    public int    _end = 0;
    public int    _type = -1;
    private long   _llong;
    private double _ddouble;
    private String _string = null;
    /**
     * Cleared by JsonParser for each string or number token before the handler sees it.
     */
    public boolean _processed = false;
    /**
     * Becomes false when escape decoding fails; numeric conversions always leave it true.
     */
    public boolean _success = true;
    public boolean _bool = false;
}
