/*
 * Event-driven JSON parser: parse() tokenizes the string with JsonTokener and walks one value
 * recursively, calling the top handler on the stack for each object, pair, array and primitive
 * with the current nesting depth. A handler returning false throws JsonParseException, which
 * parse() catches to stop early. Handlers can be pushed and popped during parsing to delegate a
 * subtree, each with its own depth baseline. One JsonToken and one GJsonPrimitive are reused for
 * every token, so their contents are valid only during the current callback.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

public class JsonParser implements GJsonParser {
    public JsonParser() {
        _handlerStack = new GVector<GJsonHandler>(4);
        _depthStack = new GVector<Long>(4);
        _baseDepthStack = new GVector<Long>(4);
        _depth = 0;
        _dataStack = new GVector<GCommon>(4);
        _tokenizer = new JsonTokener();
        // The parser keeps the tokenizer's own token object and reads its fields after each
        // readToken, rather than receiving new tokens.
        _token = _tokenizer.getToken();
        _primitive = new GJsonPrimitive();
    }

    // Public methods
    @Override
    public boolean parse(String data) {
        // check input data
        if (data == null) {
            return false;
        }
        int length = data.length();
        if (length == 0) {
            return false;
        }

        // parse data
        boolean result = true;
        try {
            // toCharArray makes a copy, so in-place string decoding never touches the caller's
            // String; tokenizer and primitive share this array.
            char[] charBuffer = data.toCharArray();
            _tokenizer.init(charBuffer, 0, length);
            _primitive._buffer = charBuffer;

            // parse value
            if (!parseValue()) {
                // if error then stop parser
                return false;
            }
        } catch (JsonParseException ex) {
            // parsing canceled by handler - do nothing
        } catch (Exception ex) {
            // any other failure stops parsing
            result = false;
        }

        // Stays true after a handler cancels; only one top-level value is read, and text after it
        // is not examined.
        return result;
    }

    @Override
    public void pushHandler(GJsonHandler handler) {
        _handlerStack.addElement(handler);
        // Storing the current depth as both saved depth and baseline makes a later pop leave
        // _depth as it is.
        _depthStack.addElement(Long.valueOf(_depth));
        _baseDepthStack.addElement(Long.valueOf(_depth));

        _handler = handler;
    }

    @Override
    public void pushHandler(GJsonHandler handler, int baseDepth) {
        _handlerStack.addElement(handler);
        _depthStack.addElement(Long.valueOf(_depth));
        _baseDepthStack.addElement(Long.valueOf(baseDepth));
        // The new handler counts depth from baseDepth; e.g. at depth 3 with baseDepth 0, the
        // handler's first object is reported at depth 1.
        _depth = baseDepth;

        _handler = handler;
    }

    @Override
    public void popHandler() {
        int count = _handlerStack.size();
        _handlerStack.removeElementAt(count - 1);
        long depth = _depthStack.elementAt(count - 1).longValue();
        long baseDepth = _baseDepthStack.elementAt(count - 1).longValue();
        _depthStack.removeElementAt(count - 1);
        _baseDepthStack.removeElementAt(count - 1);

        // get previous item
        _handler = ((count - 1) > 0) ? _handlerStack.lastElement() : null;
        // Adds the popped handler's progress to the saved depth: saved 3, baseline 0 and current 1
        // give 3 + (1 - 0) = 4.
        _depth = (int) (depth + (_depth - baseDepth));
    }

    @Override
    public void pushData(GCommon data) {
        _dataStack.addElement(data);
    }

    @Override
    public void popData() {
        int count = _dataStack.size();
        _dataStack.removeElementAt(count - 1);
    }

    @Override
    public GCommon topData() {
        return _dataStack.lastElement();
    }

    @Override
    public void clearStack() {
        _handlerStack.removeAllElements();
        _dataStack.removeAllElements();
        _handler = null;
    }

    // Private methods
    private boolean parseValue() throws Exception {
        // On entry, _token is the token before the value; skipComments reads the value's first
        // token, and on return _token is the value's last token, such as its closing bracket.
        boolean result = true;

        // parse any comments if occurred
        skipComments();

        // check value type
        switch (_token._type) {
            case JsonToken.TOKEN_OBJECT_BEGIN:
                result = parseObject();
                break;
            case JsonToken.TOKEN_ARRAY_BEGIN:
                result = parseArray();
                break;
            case JsonToken.TOKEN_STRING:
                setPrimitiveType(JsonPrimitiveCore.PRIMITIVE_STRING);
                primitive(_primitive);
                break;
            case JsonToken.TOKEN_LONG:
                setPrimitiveType(JsonPrimitiveCore.PRIMITIVE_LONG);
                primitive(_primitive);
                break;
            case JsonToken.TOKEN_DOUBLE:
                setPrimitiveType(JsonPrimitiveCore.PRIMITIVE_DOUBLE);
                primitive(_primitive);
                break;
            case JsonToken.TOKEN_TRUE:
                // Bool and null tokens skip setPrimitiveType, so _start, _end and _processed still
                // hold the previous token's values; only _type and _bool are meaningful.
                _primitive._type = JsonPrimitiveCore.PRIMITIVE_BOOL;
                _primitive._bool = true;
                primitive(_primitive);
                break;
            case JsonToken.TOKEN_FALSE:
                _primitive._type = JsonPrimitiveCore.PRIMITIVE_BOOL;
                _primitive._bool = false;
                primitive(_primitive);
                break;
            case JsonToken.TOKEN_NULL:
                _primitive._type = JsonPrimitiveCore.PRIMITIVE_NULL;
                primitive(_primitive);
                break;
            default:
                // syntaxError returns false unless the handler's error callback cancels by
                // returning false.
                result = syntaxError("Syntax error: value, object or array expected.", _token);
        }

        return result;
    }

    private void skipComments() throws Exception {
        // Always reads at least one token before testing for comments.
        do {
            _tokenizer.readToken();
        } while (_token._type == JsonToken.TOKEN_COMMENT);
    }

    private boolean parseObject() throws Exception {
        // prepare object handling
        startObject();
        while (_tokenizer.readToken()) {
            // parse comment
            boolean commentOk = true;
            while (_token._type == JsonToken.TOKEN_COMMENT && commentOk) {
                commentOk = _tokenizer.readToken();
            }
            if (!commentOk) {
                // an invalid/unterminated comment was encountered
                endObject();
                break;
            }

            // K - terminate if end of object
            if (_token._type == JsonToken.TOKEN_OBJECT_END) {
                // Reached for an empty object, and also after a trailing ',' such as {"a":1,},
                // which is therefore accepted.
                endObject();
                return true;
            }

            // V - parse member name
            boolean isString = _token._type == JsonToken.TOKEN_STRING;
            if (!isString) {
                endObject();
                break;
            }
            String name;
            // The name is decoded before parseValue, because parsing the value resets the shared
            // _primitive.
            setPrimitiveType(JsonPrimitiveCore.PRIMITIVE_STRING);
            // Member names are unescaped in place, and a 0 is written after the decoded name in
            // the buffer.
            name = _primitive.getString(true);
            startPair(name);
            // call separator grabber:  ':'
            if (_tokenizer.readToken() == true
                    && _token._type == JsonToken.TOKEN_PAIR_SEPARATOR) {
                // call value parse
                boolean valueParsed = parseValue();
                // if error value happened then stop parsing
                if (!valueParsed) {
                    endPair();
                    endObject();
                    // After a failed value, the remaining tokens are skipped and false is
                    // returned.
                    return skipToDelimiter(JsonToken.TOKEN_OBJECT_END);
                }

                // if next token is end of object terminate function else continue
                boolean tokenResult = _tokenizer.readToken();
                if (tokenResult
                        && (_token._type == JsonToken.TOKEN_OBJECT_END
                        || _token._type == JsonToken.TOKEN_ARRAY_SEPARATOR
                        || _token._type == JsonToken.TOKEN_COMMENT)) {
                    // skip comments
                    boolean commentResult = true;
                    while (_token._type == JsonToken.TOKEN_COMMENT
                            && commentResult) {
                        commentResult = _tokenizer.readToken();
                    }

                    // terminate object parsing
                    if (_token._type == JsonToken.TOKEN_OBJECT_END) {
                        endPair();
                        endObject();
                        return true;
                    }

                    // continue with the next member
                    endPair();
                } else {
                    endPair();
                    endObject();
                    return failAndSkip("Missing ',' or '}' in object declaration",
                            _tokenizer.getToken(), JsonToken.TOKEN_OBJECT_END);
                }
            } else {
                endPair();
                endObject();
                return failAndSkip("Missing ':' after object member name",
                        _tokenizer.getToken(), JsonToken.TOKEN_OBJECT_END);
            }
        }

        // object was not closed before end of stream
        return failAndSkip("Missing '}' or object member name", _tokenizer.getToken(),
                JsonToken.TOKEN_OBJECT_END);
    }

    private boolean parseArray() throws Exception {
        // prepare array handling
        startArray();

        // check if end of array is reached
        _tokenizer.skipSpaces();
        // Peeks the raw char after spaces to catch [] early, because parseValue always reads a
        // token first and would report ']' as a syntax error; readToken then consumes the ']'.
        if (_tokenizer.getCurrentChar() == ']') {
            _tokenizer.readToken();
            endArray();
            return true;
        }

        boolean result;
        do {
            // parse value
            result = parseValue();
            if (!result) {
                endArray();
                return skipToDelimiter(JsonToken.TOKEN_ARRAY_END);
            }

            // Reads the token after the value; comments in this position are skipped.
            result = _tokenizer.readToken();

            // Skip comments
            while (_token._type == JsonToken.TOKEN_COMMENT && result) {
                result = _tokenizer.readToken();
            }

            // analyze array continuation
            boolean noNextElement = (_token._type != JsonToken.TOKEN_ARRAY_SEPARATOR
                    && _token._type != JsonToken.TOKEN_ARRAY_END);

            // if end of array then return true
            if (result && !noNextElement) {
                if (_token._type == JsonToken.TOKEN_ARRAY_END) {
                    break;
                }
            }
            // error, stop parsing
            else {
                endArray();
                return failAndSkip("Missing ',' or ']' in array declaration",
                        _tokenizer.getToken(), JsonToken.TOKEN_ARRAY_END);
            }
        } while (true);

        // end array
        endArray();
        return true;
    }

    private void setPrimitiveType(int type) {
        // Resetting _processed keeps cached conversions from the previous token from being
        // returned.
        _primitive._processed = false;
        _primitive._start = _token._start;
        _primitive._end = _token._end;
        _primitive._type = type;
    }

    private boolean syntaxError(String message, JsonToken token) throws Exception {
        // Helpers.staticString is applied to the message before the handler's error callback
        // receives it.
        error(Helpers.staticString(message));
        return false;
    }

    private boolean failAndSkip(String message, JsonToken token, int terminator) throws Exception {
        // Reports the error, then skips the remaining input; the result is always false.
        syntaxError(message, token);
        return skipToDelimiter(terminator);
    }

    // Reads the remaining tokens up to the end of the stream.
    private boolean skipToDelimiter(int terminator) {
        do {
            _tokenizer.readToken();
        } while (_token._type != JsonToken.TOKEN_END_OF_STREAM &&
                _token._type != JsonToken.TOKEN_END_OF_STREAM);
        // Always false, so every caller reports the enclosing value as failed.
        return false;
    }

    // Helper methods
    public void throwCancellation() throws Exception {
        // Unwinds all recursive frames at once; end callbacks for still-open objects and arrays
        // are not called.
        throw new JsonParseException();
    }

    //  Definitions of API callbacks.
    public boolean startObject() throws Exception {
        // Depth rises before the start callback and falls after the end callback, so both see the
        // same depth; e.g. {"a":[1]} gives startObject 1, startPair 1, startArray 2, primitive 2,
        // endArray 2, endPair 1, endObject 1.
        ++_depth;
        if (!_handler.startObject(_depth)) {
            throwCancellation();
        }
        return true;
    }

    public boolean endObject() throws Exception {
        if (!_handler.endObject(_depth)) {
            throwCancellation();
        }
        --_depth;
        return true;
    }

    public boolean startPair(String name) throws Exception {
        if (!_handler.startPair(_depth, name)) {
            throwCancellation();
        }
        return true;
    }

    public boolean endPair() throws Exception {
        if (!_handler.endPair(_depth)) {
            throwCancellation();
        }
        return true;
    }

    public boolean startArray() throws Exception {
        ++_depth;
        if (!_handler.startArray(_depth)) {
            throwCancellation();
        }
        return true;
    }

    public boolean endArray() throws Exception {
        if (!_handler.endArray(_depth)) {
            throwCancellation();
        }
        --_depth;
        return true;
    }

    public boolean primitive(GJsonPrimitive data) throws Exception {
        if (!_handler.primitive(_depth, data)) {
            throwCancellation();
        }
        return true;
    }

    public boolean error(String text) throws Exception {
        // The only callback that checks for a null handler; the others require a handler to have
        // been pushed before parse.
        if (null != _handler && !_handler.error(text)) {
            throwCancellation();
        }
        return true;
    }

    // Private members
    private JsonTokener _tokenizer;
    /**
     * The tokenizer's own token, updated by each readToken.
     */
    private JsonToken _token;
    /**
     * The handler at the top of _handlerStack, or null when the stack is empty.
     */
    private GJsonHandler _handler;
    private GVector<GJsonHandler> _handlerStack;
    /**
     * _handlerStack, _depthStack and _baseDepthStack are pushed and popped together, so their
     * sizes match.
     */
    private GVector<Long> _depthStack;
    private GVector<Long> _baseDepthStack;
    private int _depth;
    private GVector<GCommon> _dataStack;
    private GJsonPrimitive _primitive;
}
