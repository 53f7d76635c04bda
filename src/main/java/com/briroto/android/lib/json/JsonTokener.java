/*
 * Splits a char range into JSON tokens one at a time. init sets the buffer and its [start, end)
 * range. Each readToken skips whitespace, picks a token type from the first char, moves _start
 * past the token, and writes the type and bounds into a single reused JsonToken that getToken
 * returns. Because that token is overwritten by the next call, it must be read before readToken
 * runs again. Comments become tokens of their own, and an exhausted range yields
 * TOKEN_END_OF_STREAM.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

public class JsonTokener implements GCommon
{
	/**
	 * Must run before readToken. The token shares the buffer, so its bounds index into the same
	 * array.
	 */
	public void init(char[] buffer, int start, int end)
	{
		_buffer = buffer;
		_start = start;
		_end = end;
		token._buffer = _buffer;
	}
	
	public boolean readToken()
	{
		boolean result = true;
		
        char ch;

        skipSpaces();

        // The start is recorded after whitespace, so it points at the token's first char, for
        // example the opening quote of a string.
        token._start = _start;
   		
    	ch = nextChar();
    	
    	switch(ch)
    	{
    		case '{':
    			token._type = JsonToken.TOKEN_OBJECT_BEGIN;
    			break;
    		case '}':
    			token._type = JsonToken.TOKEN_OBJECT_END;
    			break;
    		case '[':
    			token._type = JsonToken.TOKEN_ARRAY_BEGIN;
    			break;
    		case ']':
    			token._type = JsonToken.TOKEN_ARRAY_END;
    			break;
    		case ',':
    			// Every comma gets this type, whether it sits in an array or in an object.
    			token._type = JsonToken.TOKEN_ARRAY_SEPARATOR;
    			break;
    		case '"':
    			token._type = JsonToken.TOKEN_STRING;
    			result = readString();
    			break;
    		case '0':
    		case '1':
    		case '2':
    		case '3':
    		case '4':
    		case '5':
    		case '6':
    		case '7':
    		case '8':
    		case '9':
    		case '-':
    			// Numbers start as longs, and readNumber changes the type to double on '.', 'e',
    			// 'E', '+' or '-'. For "-12.5", '-' is consumed here, then "12", then '.' sets
    			// double, and the token spans 5 chars.
    			token._type = JsonToken.TOKEN_LONG;
    			readNumber();
    			break;
    		case ':':
    			token._type = JsonToken.TOKEN_PAIR_SEPARATOR;
    			break;
    		case 't':
    			token._type = JsonToken.TOKEN_TRUE;
    			// The first letter is already consumed, so only the rest of the literal is
    			// compared, for example three chars for "rue".
    			result = matchLiteral(_trueSuffix, 3);
    			break;
    		case 'f':
    			token._type = JsonToken.TOKEN_FALSE;
    			result = matchLiteral(_falseSuffix, 4);
    			break;
    		case 'n':
    			token._type = JsonToken.TOKEN_NULL;
    			result = matchLiteral(_nullSuffix, 3);
    			break;
    		// nextChar returns 0 at the end of the range, and a 0 char inside the buffer is
    		// treated the same way.
    		case 0:
    			token._type = JsonToken.TOKEN_END_OF_STREAM;
    			break;
    		case '/':
    			token._type = JsonToken.TOKEN_COMMENT;
    			result = readComment();
    			break;
    		default:
    			result = false;
    			break;
    	}
    	
    	// On failure the type becomes TOKEN_ERROR, but _start stays wherever scanning stopped.
    	if (!result)
    	{
    		token._type = JsonToken.TOKEN_ERROR;
    	}
    	
    	// The end is exclusive and is the index just past the token.
    	token._end = _start;
    	
		return result;
	}
	
	public JsonToken getToken()
	{
		return token;
	}
	
	/**
	 * Reads without advancing. The range must not be exhausted.
	 */
	public char getCurrentChar()
	{
		return _buffer[_start];
	}

    public void skipSpaces()
    {
    	while (_start != _end)
    	{
    		char ch = _buffer[_start];
    		
    		if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
    		{
    			break;
    		}
    		
    		++_start;
    	}
    }
    
    private char nextChar()
    {
    	// At the end of the range it returns 0 and does not advance.
    	return (_start == _end) ? 0 : _buffer[_start++];
    }
    
    /**
     * The opening quote has already been consumed. A backslash skips the next char, so \" does not
     * end the string. Escapes are left undecoded, and the token bounds include both quotes.
     */
    private boolean readString()
    {
        char ch = 0;

        while (_start != _end)
        {
        	ch = nextChar();
        	
            if (ch == '\\')
            {
            	nextChar();
            }
            else if (ch == '"')
            {
            	break;
            }
        }

        return (ch == '"');
    }
    
    private boolean readComment()
    {
    	boolean result = false;
    	
    	// Assume that the first '/' has been consumed.
    	char ch = nextChar();
    	
    	if (ch == '*')
    	{
    		// We have block comment.
    		result = skipBlockComment();
    	}
    	else if (ch == '/')
    	{
    		// We have line comment
    		result = skipLineComment();
    	}
    	
    	return result;
    }
    
    private boolean skipBlockComment()
    {
    	while (_start != _end)
    	{
    		// Block comments end with '*/' pattern.
    		char ch = nextChar();
    		
			if (ch == '*' && _start != _end && _buffer[_start] == '/')
			{
				break;
			}
    	}

    	return (nextChar() == '/');
    }
    
    private boolean skipLineComment()
    {
    	while (_start != _end)
    	{
    		char ch = nextChar();
    		
			// The line break itself is consumed, and reaching the end of the range also counts as
			// success.
			if (ch == '\r' || ch == '\n')
			{
				break;
			}
    	}

    	return true;
    }
    
    /**
     * True if ch equals any of the listed chars.
     */
    public static boolean within(char ch, char a, char b, char c, char d)
    {
    	return (ch == a) || (ch == b) || (ch == c) || (ch == d);
    }

    public static boolean within(char ch, char a, char b, char c, char d, char e)
    {
    	return (ch == a) || (ch == b) || (ch == c) || (ch == d) || (ch == e);
    }
    
    private void readNumber()
    {
    	while (_start != _end)
    	{
    		char ch = _buffer[_start];
    		
    		if (ch < '0' || ch > '9')
    		{
    			if (within(ch, '.', 'e', 'E', '+', '-'))
    			{
    				token._type = JsonToken.TOKEN_DOUBLE;
    			}
    			else
    			{
    				break;
    			}
    		}

    		++_start;
    	}
    }

    private boolean matchLiteral(String literal, int length)
    {
    	char[] m = literal.toCharArray(); 
        // Fails without consuming anything if fewer than length chars remain. It compares from the
        // last char backwards and advances only on a full match.
        if ((_end - _start) >= length)
        {
        	int l = length;
        	
            while (l-- != 0)
            {
                if (_buffer[_start + l] != m[l])
                    return false;
            }

            _start += length;
            return true;
        }
        return false;
    }

    //---------------------------------------------------------------------
    //
    // Instance data
    //
    //---------------------------------------------------------------------

	private char[]			_buffer;
	/**
	 * _start is the read cursor and _end is the exclusive limit.
	 */
	private int				_start;
	private int				_end;
    private final JsonToken	token = new JsonToken();

	/**
	 * Each suffix leaves out the first letter, which readToken has already matched.
	 */
	private String	_trueSuffix = Helpers.staticString("rue");
	private String	_falseSuffix = Helpers.staticString("alse");
	private String	_nullSuffix = Helpers.staticString("ull");
}
